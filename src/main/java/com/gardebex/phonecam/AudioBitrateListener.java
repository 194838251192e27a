/*
 * Turns a spinner selection into an audio bitrate setting for one remote camera. The selected
 * position indexes rates, and the bitrate at that index goes to MainActivity.sendSettings as
 * {"audioBitrate": n}. currentRate holds the last position sent and is shared, so the creator and
 * this listener agree on which entry is current.
 */
package com.gardebex.phonecam;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import kotlin.jvm.internal.Ref;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioBitrateListener implements AdapterView.OnItemSelectedListener {
    private final Ref.IntRef currentRate;
    private final List<Integer> rates;
    private final String remote;
    private final MainActivity activity;

    AudioBitrateListener(List<Integer> rates, Ref.IntRef currentRate, MainActivity activity, String remote) {
        this.rates = rates;
        this.currentRate = currentRate;
        this.activity = activity;
        this.remote = remote;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            // An empty list would make rates.get throw. A callback for the position already
            // recorded sends nothing, so only a real change reaches the remote.
            if (!rates.isEmpty() && position != currentRate.element) {
                currentRate.element = position;
                activity.sendSettings(remote, new JSONObject().put("audioBitrate", rates.get(position).intValue()));
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    // JSONObject.put declares JSONException; rethrow it unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

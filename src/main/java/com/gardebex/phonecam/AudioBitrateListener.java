package com.gardebex.phonecam;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import kotlin.jvm.internal.Ref;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the selected audio bitrate to the remote camera, but only when the spinner position
 * actually changes.
 */
public final class AudioBitrateListener implements AdapterView.OnItemSelectedListener {
    final /* synthetic */ Ref.IntRef $currentRate;
    final /* synthetic */ List<Integer> $rates;
    final /* synthetic */ String $remote;
    final /* synthetic */ MainActivity this$0;

    AudioBitrateListener(List<Integer> rates, Ref.IntRef currentRate, MainActivity activity, String remote) {
        this.$rates = rates;
        this.$currentRate = currentRate;
        this.this$0 = activity;
        this.$remote = remote;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            // An empty rate list or the current position sends nothing, which includes a selection
            // callback for the position already held. The position must index rates.
            if (!this.$rates.isEmpty() && position != this.$currentRate.element) {
                // The position is recorded before sending, so selecting it again does not resend.
                this.$currentRate.element = position;
                this.this$0.sendSettings(this.$remote, new JSONObject().put("audioBitrate", this.$rates.get(position).intValue()));
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView<?> parent) {
    }

    // JSONObject.put declares JSONException; rethrow it unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

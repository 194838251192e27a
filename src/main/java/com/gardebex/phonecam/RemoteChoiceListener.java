/*
 * Sends a spinner choice to one remote camera as a single setting. The selected position indexes
 * list, and the string there goes through sendSettings under key. currentPosition holds the last
 * position sent and is shared with the creator.
 */
package com.gardebex.phonecam;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import kotlin.jvm.internal.Ref;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteChoiceListener implements AdapterView.OnItemSelectedListener {
    private final Ref.IntRef currentPosition;
    private final String key;
    private final List<String> list;
    private final String remote;
    private final MainActivity activity;

    RemoteChoiceListener(List<String> list, Ref.IntRef currentPosition, MainActivity activity, String remote, String key) {
        this.list = list;
        this.currentPosition = currentPosition;
        this.activity = activity;
        this.remote = remote;
        this.key = key;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            // An empty list would make list.get throw. Reporting the already-recorded position
            // again sends nothing, so only real changes reach the remote.
            if (!list.isEmpty() && position != currentPosition.element) {
                currentPosition.element = position;
                activity.sendSettings(remote, new JSONObject().put(key, list.get(position)));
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

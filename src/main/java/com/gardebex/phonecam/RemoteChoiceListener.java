package com.gardebex.phonecam;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import kotlin.jvm.internal.Ref;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the chosen string under key to the remote camera when the spinner moves to a new position.
 */
public final class RemoteChoiceListener implements AdapterView.OnItemSelectedListener {
    final /* synthetic */ Ref.IntRef $currentPosition;
    final /* synthetic */ String $key;
    final /* synthetic */ List<String> $list;
    final /* synthetic */ String $remote;
    final /* synthetic */ MainActivity this$0;

    RemoteChoiceListener(List<String> list, Ref.IntRef currentPosition, MainActivity activity, String remote, String key) {
        this.$list = list;
        this.$currentPosition = currentPosition;
        this.this$0 = activity;
        this.$remote = remote;
        this.$key = key;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            // An empty list or the already-current position sends nothing, so setting the spinner
            // to its held value makes no request.
            if (!this.$list.isEmpty() && position != this.$currentPosition.element) {
                // The position is recorded first; the string at that position is sent as it
                // stands.
                this.$currentPosition.element = position;
                this.this$0.sendSettings(this.$remote, new JSONObject().put(this.$key, this.$list.get(position)));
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

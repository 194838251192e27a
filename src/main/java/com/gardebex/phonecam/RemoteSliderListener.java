/*
 * Links a slider to one numeric setting on a remote camera. While the user drags, only the caption
 * changes, showing title · format(value), where MainActivity.decodeSlider derives the value from
 * the progress with logarithmic, valid, min and max. When the drag ends, one settings message is
 * sent, so a drag produces a single message rather than one per step.
 */
package com.gardebex.phonecam;

import android.widget.SeekBar;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteSliderListener implements SeekBar.OnSeekBarChangeListener {
    private final TextView caption;
    private final Function1<? super Double, String> format;
    private final String key;
    private final String manual;
    private final double min;
    private final boolean valid;
    private final String remote;
    private final SeekBar seek;
    private final String title;
    private final boolean logarithmic;
    private final MainActivity activity;
    private final double max;

    RemoteSliderListener(TextView caption, String title, Function1<? super Double, String> format, boolean logarithmic, boolean valid, double min, double max, String key, SeekBar seek, String manual, MainActivity activity, String remote) {
        this.caption = caption;
        this.title = title;
        this.format = format;
        this.logarithmic = logarithmic;
        this.valid = valid;
        this.min = min;
        this.max = max;
        this.key = key;
        this.seek = seek;
        this.manual = manual;
        this.activity = activity;
        this.remote = remote;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
        // Progress set from code (fromUser false) leaves the caption unchanged.
        if (fromUser) {
            String formatted = format.invoke(MainActivity.decodeSlider(logarithmic, valid, min, max, value));
            caption.setText(title + " · " + formatted);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        try {
            // The value is decoded from seek's progress, not from the bar argument, using the same
            // mapping as the caption.
            JSONObject value = new JSONObject().put(key, MainActivity.decodeSlider(logarithmic, valid, min, max, seek.getProgress()));
            // When manual names a flag, that flag is set true in the same message.
            if (manual != null) {
                value.put(manual, true);
            }
            // Exposure bias always goes out together with manualExposure false.
            if ("exposureBias".equals(key)) {
                value.put("manualExposure", false);
            }
            activity.sendSettings(remote, value);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // JSONObject.put declares JSONException; rethrow it unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

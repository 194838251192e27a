package com.gardebex.phonecam;

import android.widget.SeekBar;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Slider for one remote setting. The caption follows the drag, but the value is sent only once,
 * when the touch ends.
 */
public final class RemoteSliderListener implements SeekBar.OnSeekBarChangeListener {
    final /* synthetic */ TextView $caption;
    final /* synthetic */ Function1<Double, String> $format;
    final /* synthetic */ String $key;
    final /* synthetic */ String $manual;
    final /* synthetic */ double $min;
    final /* synthetic */ boolean $valid;
    final /* synthetic */ String $remote;
    final /* synthetic */ SeekBar $seek;
    final /* synthetic */ String $title;
    final /* synthetic */ boolean $log;
    final /* synthetic */ MainActivity this$0;
    final /* synthetic */ double $max;

    @SuppressWarnings("unchecked")
    RemoteSliderListener(TextView caption, String title, Function1<? super Double, String> format, boolean logarithmic, boolean valid, double min, double max, String key, SeekBar seek, String manual, MainActivity activity, String remote) {
        this.$caption = caption;
        this.$title = title;
        this.$format = (Function1<Double, String>) format;
        this.$log = logarithmic;
        this.$valid = valid;
        this.$min = min;
        this.$max = max;
        this.$key = key;
        this.$seek = seek;
        this.$manual = manual;
        this.this$0 = activity;
        this.$remote = remote;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
        // Progress changes made by code leave the caption untouched.
        if (fromUser) {
            TextView caption = this.$caption;
            String title = this.$title;
            Function1<Double, String> format = this.$format;
            boolean logarithmic = this.$log;
            boolean valid = this.$valid;
            double min = this.$min;
            double max = this.$max;
            // Decoding uses the same parameters as the send, so the caption shows the value that
            // will be sent.
            String formatted = format.invoke(Double.valueOf(MainActivity.decodeSlider(logarithmic, valid, min, max, value)));
            caption.setText(title + " · " + String.valueOf(formatted));
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStopTrackingTouch(SeekBar bar) {
        try {
            // Reads the bar's progress at release rather than relying on the last callback.
            JSONObject value = new JSONObject().put(this.$key, MainActivity.decodeSlider(this.$log, this.$valid, this.$min, this.$max, this.$seek.getProgress()));
            // When a manual flag key is given, it is set true in the same message.
            if (this.$manual != null) {
                value.put(this.$manual, true);
            }
            // An exposure bias change also sets manualExposure false in the same message.
            if (Intrinsics.areEqual(this.$key, "exposureBias")) {
                value.put("manualExposure", false);
            }
            this.this$0.sendSettings(this.$remote, value);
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

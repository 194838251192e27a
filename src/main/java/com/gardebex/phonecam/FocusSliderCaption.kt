/*
 * Keeps the focus caption in step with the slider on every change and shows the raw progress as a
 * percentage, so 40 reads "FOCUS  40% near".
 */
package com.gardebex.phonecam

import android.widget.SeekBar
import android.widget.TextView

class FocusSliderCaption(private val focusTitle: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar?, value: Int, fromUser: Boolean) {
        focusTitle.text = "FOCUS  $value% near"
    }

    override fun onStartTrackingTouch(bar: SeekBar?) = Unit
    override fun onStopTrackingTouch(bar: SeekBar?) = Unit
}

/*
 * Turns a SeekBar's progress into a color temperature caption in kelvin and rewrites the TextView
 * on every change, whether the user or code moved the bar.
 */
package com.gardebex.phonecam

import android.widget.SeekBar
import android.widget.TextView

class ManualWbCaption(private val caption: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress is an offset from 2500 K, so 3000 shows "5500 K".
        caption.text = "${progress + 2500} K"
    }

    override fun onStartTrackingTouch(bar: SeekBar?) = Unit
    override fun onStopTrackingTouch(bar: SeekBar?) = Unit
}

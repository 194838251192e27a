/*
 * Writes the slider progress as a percentage into a caption on every change, from the user or from
 * code, so 75 reads "75% near".
 */
package com.gardebex.phonecam

import android.widget.SeekBar
import android.widget.TextView

class ManualFocusCaption(private val caption: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
        caption.text = "$progress% near"
    }

    override fun onStartTrackingTouch(bar: SeekBar?) = Unit
    override fun onStopTrackingTouch(bar: SeekBar?) = Unit
}

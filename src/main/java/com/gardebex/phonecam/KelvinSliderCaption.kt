/*
 * Shows the slider as a Kelvin value by adding 2500 to its progress, so progress 3000 reads
 * "KELVIN  5500 K", whether the user or code moved it.
 */
package com.gardebex.phonecam

import android.widget.SeekBar
import android.widget.TextView

class KelvinSliderCaption(private val kelvinTitle: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar?, value: Int, fromUser: Boolean) {
        kelvinTitle.text = "KELVIN  ${value + 2500} K"
    }

    override fun onStartTrackingTouch(bar: SeekBar?) = Unit
    override fun onStopTrackingTouch(bar: SeekBar?) = Unit
}

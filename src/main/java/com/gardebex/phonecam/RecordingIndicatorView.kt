/*
 * Draws a small badge from an indicator state. update() stores the state and the current blink
 * phase and invalidates only when something visible changed. onDraw() then paints the background,
 * dot and label from those two fields, with sizes scaled from dp by density.
 */
package com.gardebex.phonecam

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

/** Rounded recording-status badge with a blinking dot while recording. */
class RecordingIndicatorView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    private var state = RecordingIndicatorState.State.IDLE
    private var dot = true

    fun update(value: RecordingIndicatorState.State, uptimeMs: Long) {
        val nextDot = RecordingIndicatorState.dotOn(uptimeMs)
        // Skip the work when the state is unchanged and either the state is not RECORDING or the
        // blink phase is the same. IDLE and UNKNOWN therefore never redraw on a tick.
        if (value == state && (value != RecordingIndicatorState.State.RECORDING || dot == nextDot)) return
        val stateChanged = value != state
        state = value
        dot = nextDot
        // The description is set only on a state change, not on each blink.
        if (stateChanged) contentDescription = when (value) {
            RecordingIndicatorState.State.RECORDING -> "Camera is recording"
            RecordingIndicatorState.State.UNKNOWN -> "Camera recording status unknown"
            else -> "Camera is not recording"
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // IDLE leaves the view blank.
        if (state == RecordingIndicatorState.State.IDLE) return
        paint.color = Color.argb(235, 12, 17, 24)
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), 5 * density, 5 * density, paint)
        // UNKNOWN always shows a grey dot. RECORDING shows a red dot only during the on phase.
        if (state == RecordingIndicatorState.State.UNKNOWN || dot) {
            paint.color = if (state == RecordingIndicatorState.State.RECORDING) Color.rgb(255, 58, 62) else Color.rgb(163, 174, 185)
            canvas.drawCircle(10 * density, height / 2f, 4 * density, paint)
        }
        paint.color = Color.WHITE
        paint.textSize = 11 * density
        paint.typeface = Typeface.DEFAULT_BOLD
        val label = if (state == RecordingIndicatorState.State.RECORDING) "REC" else "STATUS ?"
        // ascent is negative, so subtracting half of (ascent + descent) lowers the baseline enough
        // to center the text vertically.
        canvas.drawText(label, 20 * density, height / 2f - (paint.ascent() + paint.descent()) / 2, paint)
    }
}

/*
 * When the overlay is visible, update shrinks each frame to 64×24 and stores each column's average
 * brightness. It then invalidates the view, and onDraw plots the result as a 63-segment line over
 * a translucent rounded panel with quarter-height grid lines.
 */
package com.gardebex.phonecam

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class WaveformView(context: Context) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Holds one value in the range 0 to 1 per scaled column; it stays zero until the first update,
     * so the trace starts along the bottom.
     */
    private val luminance = FloatArray(64)
    var visibleOverlay: Boolean = false
        set(value) { field = value; invalidate() }

    fun update(frame: Bitmap?) {
        // While hidden, frames are ignored and the last values are kept.
        if (!visibleOverlay || frame == null) return
        val small = Bitmap.createScaledBitmap(frame, 64, 24, false)
        for (x in 0 until 64) {
            var sum = 0f
            for (y in 0 until 24) {
                val c = small.getPixel(x, y)
                // The weights sum to 1 and the result is divided by 255, so each pixel adds 0 to 1
                // to the sum. An all-white column averages to 1.0 and is drawn at the top.
                sum += (0.2126f * Color.red(c) + 0.7152f * Color.green(c) + 0.0722f * Color.blue(c)) / 255f
            }
            luminance[x] = sum / 24f
        }
        // The scaled bitmap can be the frame itself, and only a separate copy is recycled.
        if (small !== frame) small.recycle()
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        if (!visibleOverlay) return
        p.color = Color.argb(165, 8, 13, 19)
        c.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), 7f, 7f, p)
        p.color = Color.argb(95, 255, 255, 255)
        p.strokeWidth = 1f
        for (i in 1 until 4) c.drawLine(0f, height * i / 4f, width.toFloat(), height * i / 4f, p)
        p.color = Color.rgb(190, 255, 59)
        p.strokeWidth = 1.5f * resources.displayMetrics.density
        for (x in 1 until 64) {
            // Dividing by 63 puts point 0 on the left edge and point 63 on the right edge.
            val x0 = (x - 1) * width / 63f
            val x1 = x * width / 63f
            val y0 = height * (1f - luminance[x - 1])
            val y1 = height * (1f - luminance[x])
            c.drawLine(x0, y0, x1, y1, p)
        }
    }
}

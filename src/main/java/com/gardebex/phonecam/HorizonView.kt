/*
 * Draws a level mark: two horizontal arms with a gap at the center, rotated by -degrees about the
 * view's center, and only while visibleOverlay is set. Both setters invalidate so the view
 * redraws.
 */
package com.gardebex.phonecam

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.abs

class HorizonView(context: Context) : View(context) {
    var degrees = 0f
        set(value) {
            field = value
            invalidate()
        }
    var visibleOverlay = false
        set(value) {
            field = value
            invalidate()
        }
    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    override fun onDraw(c: Canvas) {
        if (!visibleOverlay) return
        val cx = width / 2f
        val cy = height / 2f
        c.save()
        c.rotate(-degrees, cx, cy)
        // The arms turn green within 2 degrees either side: 1.5 or -1.5 is green, and 2.0 is
        // white.
        p.color = if (abs(degrees) < 2f) Color.rgb(190, 255, 59) else Color.WHITE
        p.strokeWidth = resources.displayMetrics.density * 2f
        // The gap is 12 dp and the arms reach 58 dp, so each drawn arm is 46 dp long.
        val gap = resources.displayMetrics.density * 12f
        val arm = resources.displayMetrics.density * 58f
        c.drawLine(cx - arm, cy, cx - gap, cy, p)
        c.drawLine(cx + gap, cy, cx + arm, cy, p)
        c.restore()
    }
}

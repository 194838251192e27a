/*
 * update shrinks each visible frame to an 80×45 grid and marks cells whose brightness is at least
 * 242 of 255. onDraw then strokes red diagonals over the marked cells.
 */
package com.gardebex.phonecam

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class ZebraView(context: Context) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Stored row-major at y * 80 + x, matching the stride of 80 passed to getPixels.
     */
    private val hot = BooleanArray(80 * 45)
    var visibleOverlay: Boolean = false
        set(value) { field = value; invalidate() }

    fun update(frame: Bitmap?) {
        if (!visibleOverlay || frame == null) return
        val small = Bitmap.createScaledBitmap(frame, 80, 45, false)
        // Read all scaled pixels in one call.
        val pixels = IntArray(80 * 45)
        small.getPixels(pixels, 0, 80, 0, 0, 80, 45)
        if (small !== frame) small.recycle()
        for (i in pixels.indices) {
            val v = pixels[i]
            // The integer weights sum to 256, so the result spans 0 to 255. For example, grey
            // (240, 240, 240) gives 240 and is not marked.
            hot[i] = ((Color.red(v) * 77 + Color.green(v) * 150 + Color.blue(v) * 29) / 256) >= 242
        }
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        if (!visibleOverlay) return
        val cw = width / 80f
        val ch = height / 45f
        p.color = Color.argb(175, 255, 69, 84)
        p.strokeWidth = 1.7f * resources.displayMetrics.density
        // Only even rows and columns are tested. Each stroke runs from bottom-left to top-right
        // across a 2×2 cell block.
        for (y in 0 until 45 step 2) for (x in 0 until 80 step 2) {
            if (hot[y * 80 + x])
                c.drawLine(x * cw, y * ch + 2 * ch, x * cw + 2 * cw, y * ch, p)
        }
    }
}

/*
 * An image view that draws its drawable itself, rotated by frameRotationDegrees, scaled to fit and
 * centered, instead of using the view's image matrix.
 */
package com.gardebex.phonecam

import android.content.Context
import android.graphics.Canvas
import android.widget.ImageView
import kotlin.math.min

class PreviewImageView(context: Context) : ImageView(context) {
    var frameRotationDegrees = 0
        set(value) { field = PreviewOrientation.angle(value); invalidate() }

    init {
        scaleType = ScaleType.MATRIX
    }

    override fun onDraw(canvas: Canvas) {
        val image = drawable ?: return
        val sourceWidth = image.intrinsicWidth
        if (sourceWidth <= 0) return
        val sourceHeight = image.intrinsicHeight
        if (sourceHeight <= 0) return
        // These are the dimensions after rotation. A 640x480 frame at 90 degrees takes up 480x640,
        // so a 1080x1920 view scales it by min(2.25, 3) = 2.25.
        val (oriented, orientedHeight) = PreviewOrientation.size(
            sourceWidth, sourceHeight, frameRotationDegrees
        )
        // Fit the rotated frame inside the view, then draw it centered around the origin.
        val scale = min(width / oriented.toFloat(), height / orientedHeight.toFloat())
        canvas.save()
        canvas.translate(width / 2f, height / 2f)
        canvas.rotate(frameRotationDegrees.toFloat())
        canvas.scale(scale, scale)
        // The bounds are centered on the origin so that the rotation and the scale both pivot on
        // the middle of the frame.
        image.setBounds(
            -sourceWidth / 2, -sourceHeight / 2,
            sourceWidth / 2, sourceHeight / 2
        )
        image.draw(canvas)
        canvas.restore()
    }
}

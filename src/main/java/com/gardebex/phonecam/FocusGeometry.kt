/*
 * Maps a touch in a view to normalized coordinates of an image centered and scaled to fit inside
 * it, then undoes a quarter-turn rotation so the point refers to the unrotated image.
 */
package com.gardebex.phonecam

object FocusGeometry {

    data class Point(val x: Double, val y: Double)

    fun fitPoint(
        x: Double,
        y: Double,
        viewWidth: Double,
        viewHeight: Double,
        imageWidth: Double,
        imageHeight: Double,
    ): Point? {
        if (listOf(x, y, viewWidth, viewHeight, imageWidth, imageHeight)
                .any { !it.isFinite() } ||
            viewWidth <= 0 || viewHeight <= 0 || imageWidth <= 0 || imageHeight <= 0
        ) return null
        /**
         * Uniform fit; e.g. a 1000x500 view with a 400x400 image gives scale 1.25, drawn 500x500
         * at left 250, so x=500 maps to 0.5.
         */
        val scale = minOf(viewWidth / imageWidth, viewHeight / imageHeight)
        val drawnWidth = imageWidth * scale
        val drawnHeight = imageHeight * scale
        val left = (viewWidth - drawnWidth) / 2
        val top = (viewHeight - drawnHeight) / 2
        val nx = (x - left) / drawnWidth
        val ny = (y - top) / drawnHeight
        /**
         * Touches in the letterbox bars fall outside 0..1 and give null.
         */
        if (nx < 0 || nx > 1 || ny < 0 || ny > 1) return null
        return Point(nx, ny)
    }

    fun inverseQuarterTurn(
        x: Double,
        y: Double,
        clockwiseDegrees: Int,
    ): Point? {
        if (!x.isFinite() || !y.isFinite() || x !in 0.0..1.0 || y !in 0.0..1.0) return null
        // Normalizes negative or large angles, so -90 acts as 270; non-multiples of 90 give null.
        return when (((clockwiseDegrees % 360) + 360) % 360) {
            0 -> Point(x, y)
            90 -> Point(y, 1 - x)
            180 -> Point(1 - x, 1 - y)
            270 -> Point(1 - y, x)
            else -> null
        }
    }
}

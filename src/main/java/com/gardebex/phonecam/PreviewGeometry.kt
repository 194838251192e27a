/*
 * Picks the caps for preview frame size and the base frame intervals. Selected streams get larger
 * caps and shorter intervals, while hot devices get smaller caps and longer intervals.
 */
package com.gardebex.phonecam

import kotlin.math.min
import kotlin.math.roundToInt

object PreviewGeometry {
    data class Size(val width: Int, val height: Int)

    fun fit(width: Int, height: Int, selected: Boolean, hot: Boolean): Size {
        require(width > 0 && height > 0)
        val longCap = if (selected) if (hot) 960 else 1280 else if (hot) 480 else 640
        val shortCap = if (selected) if (hot) 540 else 720 else if (hot) 360 else 480
        val maxWidth = if (width >= height) longCap else shortCap
        val maxHeight = if (width >= height) shortCap else longCap
        /**
         * The caps follow the frame's orientation, and the scale never exceeds 1, so frames are
         * only ever shrunk. For example, a 1920x1080 frame, selected and not hot, fits 1280x720.
         */
        val scale = min(1.0, min(maxWidth.toDouble() / width, maxHeight.toDouble() / height))
        return Size(
            (width * scale).roundToInt().coerceIn(1, maxWidth),
            (height * scale).roundToInt().coerceIn(1, maxHeight)
        )
    }

    fun intervalMs(selected: Boolean, hot: Boolean): Long =
        if (hot) if (selected) 500L else 250L else if (selected) 200L else 125L
}

/*
 * Normalizes angles into 0..359 (-90 becomes 270) and swaps width and height on quarter turns.
 */
package com.gardebex.phonecam

object PreviewOrientation {
    fun angle(degrees: Int) = ((degrees % 360) + 360) % 360
    fun size(width: Int, height: Int, degrees: Int) =
        if (angle(degrees) % 180 == 0) width to height else height to width
}

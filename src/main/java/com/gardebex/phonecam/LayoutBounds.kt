/*
 * Immutable value holding a size, a gravity and four edge coordinates.
 */
package com.gardebex.phonecam

data class LayoutBounds(val width: Int, val height: Int, val gravity: Int, val left: Int, val top: Int, val right: Int, val bottom: Int)

/*
 * Maps taps on the preview to focus requests at the touch point: a single tap calls focusPreview
 * with false, and a long press calls it with true.
 */
package com.gardebex.phonecam

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.jvm.internal.Ref

class FocusGestureListener(private val multiplePointers: Ref.BooleanRef, private val moved: Ref.BooleanRef, private val activity: MainActivity) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(event: MotionEvent): Boolean {
        return true
    }

    override fun onSingleTapUp(event: MotionEvent): Boolean {
        // Focus is skipped while either shared flag, multiplePointers or moved, is set.
        if (!multiplePointers.element && !moved.element) {
            activity.focusPreview(event.x, event.y, false)
        }
        return true
    }

    override fun onLongPress(event: MotionEvent) {
        if (!multiplePointers.element && !moved.element) {
            activity.focusPreview(event.x, event.y, true)
        }
    }
}

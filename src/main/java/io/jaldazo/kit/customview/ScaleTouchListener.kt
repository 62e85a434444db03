/*
 * Shrinks a touched view to 90% on press and restores full size on release or cancel.
 */
package io.jaldazo.kit.customview

import android.view.MotionEvent
import android.view.View

internal object ScaleTouchListener : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                view.scaleX = 0.9f
                view.scaleY = 0.9f
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                view.scaleX = 1f
                view.scaleY = 1f
            }
        }

        // Returning false leaves the event unconsumed, so the view still handles its own clicks.
        return false
    }
}

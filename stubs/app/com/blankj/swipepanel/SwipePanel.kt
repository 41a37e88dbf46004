// Stand-in for the SwipePanel library (com.blankj.swipepanel), which no reachable registry serves.
// Only what BaseActivity.addSwipeBack calls: it wraps a view, and a drag from the left edge wider
// than a third of the panel reports a full swipe (direction LEFT) to its listener.
package com.blankj.swipepanel

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class SwipePanel(context: Context) : FrameLayout(context) {

    fun interface OnFullSwipeListener {
        fun onFullSwipe(direction: Int)
    }

    private var edgeSize = 0
    private var startX = -1f
    private var listener: OnFullSwipeListener? = null
    private val indicator = View(context)

    fun setLeftEdgeSize(size: Int) {
        edgeSize = size
    }

    fun setLeftSwipeColor(color: Int) {
        indicator.background = ColorDrawable(color)
    }

    fun setLeftDrawable(resId: Int) {
        indicator.foreground = context.getDrawable(resId)
    }

    fun wrapView(view: View) {
        val parent = view.parent as ViewGroup
        val index = parent.indexOfChild(view)
        parent.removeView(view)
        addView(view)
        addView(indicator, LayoutParams(0, LayoutParams.MATCH_PARENT))
        parent.addView(this, index, view.layoutParams)
    }

    fun setOnFullSwipeListener(listener: OnFullSwipeListener) {
        this.listener = listener
    }

    fun close(direction: Int) {
        startX = -1f
        indicator.layoutParams = indicator.layoutParams.apply { width = 0 }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        ev.action == MotionEvent.ACTION_DOWN && ev.x <= edgeSize

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> startX = event.x
            MotionEvent.ACTION_MOVE -> if (startX >= 0) {
                indicator.layoutParams = indicator.layoutParams.apply { width = (event.x - startX).toInt().coerceAtLeast(0) }
            }
            MotionEvent.ACTION_UP -> if (startX >= 0) {
                if (event.x - startX > width / 3f) listener?.onFullSwipe(LEFT) else close(LEFT)
            }
        }
        return true
    }

    companion object {
        const val LEFT = 0
    }
}

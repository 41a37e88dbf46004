// Stand-in for the SegmentedButton library's group (com.addisonelliott.segmentedbutton), which no
// reachable registry serves. Written from WebViewFragment's calls: a row of SegmentedButtons that
// selects one, draws the selected background behind it and reports a tapped position.
package com.addisonelliott.segmentedbutton

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class SegmentedButtonGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    fun interface OnPositionChangedListener {
        fun onPositionChanged(position: Int)
    }

    private var listener: OnPositionChangedListener? = null
    private var selectedBackground: Drawable? = null
    private var position = 0

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        child.setOnClickListener {
            setPosition(indexOfChild(child), true)
            listener?.onPositionChanged(position)
        }
    }

    fun setOnPositionChangedListener(listener: OnPositionChangedListener?) {
        this.listener = listener
    }

    fun setPosition(position: Int, animate: Boolean) {
        this.position = position
        for (i in 0 until childCount) {
            getChildAt(i).background = if (i == position) selectedBackground?.constantState?.newDrawable() else null
        }
    }

    fun setSelectedBackground(drawable: Drawable?) {
        selectedBackground = drawable
        setPosition(position, false)
    }
}

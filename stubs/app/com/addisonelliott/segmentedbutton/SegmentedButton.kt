// Stand-in for the SegmentedButton library's button (see SegmentedButtonGroup.kt): one segment
// showing the drawable it is given.
package com.addisonelliott.segmentedbutton

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

class SegmentedButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageView(context, attrs) {

    init {
        scaleType = ScaleType.CENTER
    }

    fun setDrawable(drawable: Drawable?) {
        setImageDrawable(drawable)
    }
}

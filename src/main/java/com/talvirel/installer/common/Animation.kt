/*
 * Converts between dp and pixels and runs simple view animations of width, alpha and vertical
 * offset.
 */
package com.talvirel.installer.common

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.res.Resources
import android.util.TypedValue
import android.view.View

fun unitDp(value: Float, resources: Resources): Float
{
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
}

fun getDp(dp: Int): Int
{
    // Pixels to dp with the system display density, truncated: 300 px at density 2.0 gives 150.
    return (dp / Resources.getSystem().displayMetrics.density).toInt()
}

fun getPx(px: Int): Int
{
    return (px * Resources.getSystem().displayMetrics.density).toInt()
}

/**
 * Dp to pixels as an extension, like getPx: 96.dp at density 2.0 gives 192.
 */
val Int.dp: Int
    @JvmName("dpToPx")
    get() = getPx(this)

fun animResize(view: View, endSize: Float, duration: Long, startSize: Float = -1f)
{
    val resources = view.context.resources

    // A start size of -1 means the view's current width: the post waits for layout, converts the
    // width to dp and calls again with it.
    if (startSize == -1f) {
        view.post {
            animResize(view, endSize, duration, getDp(view.width).toFloat())
        }
        return
    }
    // Both sizes are dp converted to pixels, and each frame sets the layout width: 150 to 200 dp
    // at density 2.0 animates 300 to 400 px.
    val animator: ValueAnimator = ObjectAnimator.ofInt(unitDp(startSize, resources).toInt(), unitDp(endSize, resources).toInt())
    animator.addUpdateListener {
        val value = animator.animatedValue as Int
        val layoutParams = view.layoutParams
        layoutParams.width = value
        view.layoutParams = layoutParams
    }
    animator.duration = duration
    animator.start()
}

fun animAlpha(view: View, duration: Long, toAlpha: Boolean = true)
{
    // toAlpha true fades the view to 0, false fades it to 1.
    view.animate()
        .alpha(if (!toAlpha) 1f else 0f)
        .setDuration(duration)
        .setListener(null)
}

fun animMoveY(view: View, value: Float, duration: Long = 0)
{
    view.animate()
        .translationY(value)
        .setDuration(duration)
        .setListener(null)
}

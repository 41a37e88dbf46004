/*
 * Shows a splash screen that ignores clicks, waits three seconds, fades its view out over one
 * second, then removes itself from the fragment manager 1.25 seconds after the fade starts.
 * Nothing happens if the view is gone when the delay ends.
 */
package com.talvirel.installer.ui.web

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.talvirel.installer.R
import com.talvirel.installer.common.animAlpha
import com.talvirel.installer.common.extentions.baseActivity

class SplashFragment : Fragment(R.layout.fragment_splash) {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.isClickable = false
        Handler(Looper.myLooper()!!).postDelayed({
            view?.let {
                animAlpha(it, durationAnimationAlpha)
                removeFragment()
            }
        }, delayToAnimate)
    }

    private fun removeFragment(){
        baseActivity.uiHandler.postDelayed({
            try {
                // The catch silently skips removal when the transaction cannot be committed.
                fragmentManager?.beginTransaction()?.remove(this)?.commit()
            } catch (e: Exception) {
            }
        }, 1250L)
    }

    companion object {
        const val delayToAnimate = 3000L
        const val durationAnimationAlpha = 1000L

        /**
         * One shared instance, created on first access.
         */
        val instance: SplashFragment by lazy { SplashFragment() }
        const val TAG = "splash"
    }
}

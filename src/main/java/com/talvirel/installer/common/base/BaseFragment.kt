/*
 * Base fragment that passes its layout id to Fragment and, once its activity is created, starts
 * Mobile Ads with an empty completion callback.
 */
package com.talvirel.installer.common.base

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.MobileAds

open class BaseFragment(val contentLayoutId: Int = 0) : Fragment(contentLayoutId) {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        MobileAds.initialize(requireContext()) { }
    }
}

/*
 * Fragment versions of the Activity helpers. Each goes through requireActivity, so it throws when
 * the fragment is detached, and baseActivity also casts to BaseActivity.
 */
package com.talvirel.installer.common.extentions

import androidx.fragment.app.Fragment

import com.talvirel.installer.App
import com.talvirel.installer.common.base.BaseActivity

val Fragment.app
    get() = requireActivity().application as App

fun Fragment.showCustomToast(resId: Int) = requireActivity().showCustomToast(resId)
fun Fragment.showCustomToast(string: String) = requireActivity().showCustomToast(string)
val Fragment.baseActivity: BaseActivity
    get() {
        return requireActivity() as BaseActivity
    }

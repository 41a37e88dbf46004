/*
 * Declares a single back-press hook that returns a Boolean.
 */
package com.talvirel.installer.common.web

interface IOnBackPressed {
    fun onBackPressed(): Boolean
}

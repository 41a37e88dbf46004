/*
 * Declares a fragment with no layout or behaviour of its own.
 */
package com.talvirel.installer.ui.files

import androidx.fragment.app.Fragment

class AppInfoFragment : Fragment() {
}

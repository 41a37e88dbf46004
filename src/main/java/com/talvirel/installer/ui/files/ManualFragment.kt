/*
 * Fragment that only inflates the file manager layout and adds no behaviour of its own.
 */
package com.talvirel.installer.ui.files

import com.talvirel.installer.R
import com.talvirel.installer.common.base.BaseFragment

class ManualFragment : BaseFragment(R.layout.fragment_file_manager)

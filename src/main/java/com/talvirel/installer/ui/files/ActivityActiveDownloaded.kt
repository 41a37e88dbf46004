/*
 * Hosts the downloads list: on creation it puts a DownloadsListFragment into R.id.root, and
 * leaving by back press skips the exit animation.
 */
package com.talvirel.installer.ui.files

import android.os.Bundle
import com.talvirel.installer.R
import com.talvirel.installer.common.TypeSort
import com.talvirel.installer.common.base.BaseActivity

class ActivityActiveDownloaded : BaseActivity(R.layout.activity_active_downloaded) {

    companion object {
        /**
         * A sort choice held on the companion object, so every instance shares it; it starts at
         * NAME.
         */
        var current: TypeSort = TypeSort.NAME
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fm.beginTransaction()
            .replace(R.id.root, DownloadsListFragment(), "DOWNLOADED")
            .commit()
    }

    override fun onBackPressed() {
        super.onBackPressed()

        overridePendingTransition(0, 0)
    }
}

/*
 * Shows the app and cache list: onCreate places an AllAppsListFragment in R.id.root, sets up a
 * white-titled toolbar as the action bar and sends its up arrow to onBackPressed. The
 * menu_file_manager menu is inflated into the options menu.
 */
package com.talvirel.installer.ui.files

import android.os.Bundle
import android.view.Menu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.talvirel.installer.R
import com.talvirel.installer.common.TypeSort
import com.talvirel.installer.common.base.BaseActivity

class FileManagerActivity : BaseActivity(R.layout.activity_file_manager) {

    companion object {
        /**
         * A companion sort choice, shared by all instances and starting at NAME.
         */
        var current: TypeSort = TypeSort.NAME
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fm.beginTransaction()
            .replace(R.id.root, AllAppsListFragment(), "APPS")
            .commit()

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.list_of_applications_and_cache)
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(ContextCompat.getColor(this, android.R.color.white))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }



    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The title is blanked after super.onBackPressed, and passing 0, 0 turns off the exit
        // animation.
        supportActionBar?.title = ""
        overridePendingTransition(0, 0)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_file_manager, menu)

        // Returning true makes the inflated menu display.
        return true
    }
}

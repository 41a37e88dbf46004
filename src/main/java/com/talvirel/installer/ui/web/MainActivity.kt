/*
 * Hosts the app's screens in the single R.id.root container: on start it may open the intro
 * slides, shows the web view screen and configures the download library. Back presses and activity
 * results go to whichever fragment sits in R.id.root, except that a set WebViewFragment.backCaller
 * gets back presses first. Search and view intents can be turned into a query that opens
 * SearchFragment with its text.
 */
package com.talvirel.installer.ui.web

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.liulishuo.filedownloader.FileDownloader
import com.pixplicity.easyprefs.library.Prefs
import com.talvirel.installer.SlideActivity
import com.talvirel.installer.R
import com.talvirel.installer.common.Activity
import com.talvirel.installer.common.base.BaseActivity
import com.talvirel.installer.common.extentions.fragmentTransaction
import com.talvirel.installer.common.web.IOnBackPressed

class MainActivity : BaseActivity(R.layout.activity_empty_screen) {
    /**
     * Returns true when the back press was consumed; onBackPressed falls back to the default
     * handling only when this returns false.
     */
    interface WebBack {
        fun webBack(): Boolean
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intro opens on every start until the "intro" preference equals "ok", and the web
        // view screen is still shown beneath it.
        if (Prefs.getString("intro", "") != "ok") startActivity(Intent(this, SlideActivity::class.java))
        navigateToScreen(Activity.Web.Fragment.WEB_VIEW)
        // Every download gets one connection, and at most five network threads run at the same
        // time.
        FileDownloader.setupOnApplicationOnCreate(this@MainActivity.application)
            .connectionCountAdapter { _, _, _, _ -> 1 }
            .maxNetworkThreadCount(5)
            .commit()

    }

    /**
     * Only a first start with a non-null query stores the text in SearchFragment.testSearch and
     * swaps in a new SearchFragment tagged "search"; the query is returned either way.
     */
    private fun initSearch(firstStart: Boolean): String? {
        val query = getQuery(intent)


        if (query != null && firstStart) {
            SearchFragment.testSearch = query
            fragmentTransaction

                .replace(
                    R.id.root,
                    SearchFragment(),
                    "search"
                )

                .commit()
        }
        return query
    }

    private fun getQuery(intent: Intent): String? {
        if (intent.scheme != null && (intent.scheme == "market"
                    || intent.scheme == "http"
                    || intent.scheme == "https")
        ) {
            val uri = intent.data
            return uri!!.getQueryParameter("q")
        } else if (actionIs(
                intent,
                Intent.ACTION_SEARCH
            )
        ) {
            return intent.getStringExtra(
                SearchManager.QUERY
            )
        } else if (actionIs(
                intent,
                Intent.ACTION_VIEW
            )
        ) {
            return intent.dataString
        }
        return null
    }

    private fun actionIs(intent: Intent?, action: String): Boolean {
        return intent != null && intent.action != null && intent.action == action
    }

    override fun onBackPressed() {
        if (WebViewFragment.backCaller == null) {
            val topFragment: Fragment? = supportFragmentManager.findFragmentById(R.id.root)
            // A top fragment that does not implement IOnBackPressed, or that returns false, leaves
            // the press to the default handling.
            if (topFragment !is IOnBackPressed || !topFragment.onBackPressed()) {
                super.onBackPressed()
            }
        } else {
            if (!WebViewFragment.backCaller!!.webBack()) {
                super.onBackPressed()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val topFragment: Fragment? = supportFragmentManager.findFragmentById(R.id.root)
        // Results are passed on to the fragment in R.id.root, so one must be present when a result
        // arrives.
        topFragment!!.onActivityResult(requestCode, resultCode, data)
    }
}

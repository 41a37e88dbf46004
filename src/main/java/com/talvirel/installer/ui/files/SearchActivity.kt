/*
 * Shows live search suggestions and returns a chosen address to the caller as a "url" extra with
 * RESULT_OK. Each change of the search text calls getAppList, which fetches JSON suggestions on a
 * new thread, parses them with Gson and posts the list to the main thread, where lastQuery filters
 * out stale answers. Submitting the text or tapping a suggestion builds the result intent and
 * finishes the activity. The "psp" preference chooses the os parameter of each request, and
 * leaving the screen by pause or back resets it to "null".
 */
package com.talvirel.installer.ui.files

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.talvirel.installer.R
import com.talvirel.installer.common.base.BaseActivity
import com.talvirel.installer.net.model.app.Application
import com.talvirel.installer.net.model.app.Suggestions
import com.talvirel.installer.ui.web.MainActivity
import com.talvirel.installer.ui.web.adapter.SearchListAdapter
import com.pixplicity.easyprefs.library.Prefs
import java.net.URL
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Scanner

class SearchActivity : BaseActivity(R.layout.activity_search),SearchListAdapter.OnNoteListener {

    /**
     * The adapter is built from this same list, so onNoteClick can index it with the adapter
     * position; only an answer to the newest query replaces it.
     */
    var suggestions: List<Suggestions> = ArrayList()
    /**
     * Handler on the main looper; network threads post their results through it, so views and
     * lastQuery are only touched on the UI thread.
     */
    val handlerToUi = Handler(Looper.getMainLooper())
    var TAG: String = "SearchActivity"
    /**
     * Read from resources in onCreate; "suggest/" and "search/" are appended to it with no
     * separator of their own.
     */
    var urlTalviRelHost=""
    /** The text of the newest request; answers to older ones are dropped. */
    var lastQuery = ""

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        urlTalviRelHost=getString(R.string.link_talvirel)
        findViewById<SearchView>(R.id.searchView).setActivated(true)
        findViewById<SearchView>(R.id.searchView).onActionViewExpanded()
        // Fills the list with suggestions for "a" before the user types anything.
        getAppList("a")
        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                val intent = Intent(this@SearchActivity, MainActivity::class.java)
                // The query goes into the path as typed, without the URL encoding used for
                // suggestion requests.
                intent.putExtra("url", urlTalviRelHost + "search/" + query)
                setResult(RESULT_OK, intent)
                finish()
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // An emptied field falls back to the same "a" query used on start instead of
                // requesting an empty query.
                if(newText.length==0)
                    getAppList("a")
                else
                getAppList(newText)
                return false
            }
        })
    }


    private fun getAppList(textSearch: String) {
        // Every call starts its own thread; only the answer to the newest request is shown.
        lastQuery = textSearch
        object : Thread() {
            override fun run() {
                try {
                    Log.d(TAG, "prefs1: " + Prefs.getString("psp",""))
                    // psp holds "null" after this screen was paused or left by back; any value
                    // containing "null" selects os=2, anything else os=6.
                    val system=Prefs.getString("psp","")

                    // Encoding keeps the typed text as one query parameter; for example "a b"
                    // becomes "a+b".
                    val query = URLEncoder.encode(textSearch, "UTF-8")
                    val url = if(system.contains("null")) {
                        URL(urlTalviRelHost + "suggest/?os=2&query=" + query)
                    } else {
                        URL(urlTalviRelHost + "suggest/?os=6&query=" + query)
                    }
                    // Lines are concatenated without newlines, which the JSON parser does not
                    // need.
                    val sc = Scanner(url.openStream())
                    var inline = ""
                    sc.use {
                        while (sc.hasNext()) {
                            inline += sc.nextLine()
                        }
                    }
                    val gson = Gson()
                    // Any network, parse or null failure here lands in the catch and nothing is
                    // posted, so the list keeps its previous content.
                    val application = gson.fromJson(inline, Application::class.java)
                    Log.i("TAG", "test = " + application.query)
                    val activity = this@SearchActivity
                    handlerToUi.post {
                        // Example: typing "ab" quickly starts requests for "a" and "ab"; if "a"
                        // answers last, textSearch is "a" but lastQuery is "ab", so that answer is
                        // ignored.
                        if (textSearch != lastQuery) return@post
                        suggestions = application.suggestions
                        // The layout manager and a new adapter are set on every accepted answer
                        // rather than updating the existing adapter.
                        findViewById<RecyclerView>(R.id.list)
                            .setLayoutManager(LinearLayoutManager(activity))
                        findViewById<RecyclerView>(R.id.list).setAdapter(
                            SearchListAdapter(
                                suggestions,
                                activity
                            )
                        )
                        // The spinner is hidden after the first accepted answer and is not shown
                        // again by later queries.
                        findViewById<ProgressBar>(R.id.loading).setVisibility(View.GONE)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    override fun onPause() {
        super.onPause()
        // Resetting psp makes later suggestion requests use os=2 until something else stores a
        // different value.
        Prefs.putString("psp","null")
    }

    override fun onStop() {
        super.onStop()

    }

    override fun onNoteClick(position: Int) {
        val intent = Intent(this, MainActivity::class.java)
        // The suggestion's data.url is appended to a different string resource than
        // urlTalviRelHost.
        intent.putExtra("url", getString(R.string.talvirel_without_slesh_ru) + suggestions[position].data.url)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Prefs.putString("psp","null")
        // Zero animation resources make the activity close without a transition.
        overridePendingTransition(0, 0)
    }

}

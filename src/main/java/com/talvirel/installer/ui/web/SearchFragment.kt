/*
 * Shows a search box whose text is sent to the catalogue's suggest endpoint on a background
 * thread, and lists the suggestions returned. Each change of text starts a new request; answers
 * are applied on the main thread only if they still match lastQuery and the view exists. Tapping a
 * suggestion opens the web view screen at that entry's catalogue URL.
 */
package com.talvirel.installer.ui.web

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.talvirel.installer.R
import com.talvirel.installer.common.Activity
import com.talvirel.installer.common.extentions.baseActivity
import com.talvirel.installer.net.model.app.Application
import com.talvirel.installer.net.model.app.Suggestions
import com.talvirel.installer.ui.web.adapter.SearchListAdapter
import com.pixplicity.easyprefs.library.Prefs
import java.net.URL
import java.net.URLEncoder
import java.util.Scanner

class SearchFragment : Fragment(R.layout.fragment_search), SearchListAdapter.OnNoteListener {
    /**
     * Holds the list from the latest accepted answer; onNoteClick indexes into it by position.
     */
    var suggestions: List<Suggestions> = ArrayList()
    /**
     * Set from R.string.link_talvirel in onActivityCreated and used as the prefix of every suggest
     * request.
     */
    var urlTalviRelHost = ""
    /** The text of the newest request; answers to older ones are dropped. */
    var lastQuery = ""
    val handlerToUi = Handler(Looper.getMainLooper())
    /**
     * The search view is expanded at once, and an initial list for "a" is loaded before any text
     * is typed.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)



        urlTalviRelHost = this.getString(R.string.link_talvirel)


        requireView().findViewById<SearchView>(R.id.searchView).isActivated = true
        requireView().findViewById<SearchView>(R.id.searchView).onActionViewExpanded()

        getAppList("a")
        requireView().findViewById<SearchView>(R.id.searchView)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    // Returning false lets the SearchView apply its default submit handling.
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {

                    // Clearing the text loads the "a" list again rather than leaving the list
                    // empty.
                    if (newText.isEmpty()) {
                        getAppList("a")
                    } else {
                        getAppList(newText)
                    }
                    return false
                }

            })

    }

    /**
     * Each call starts its own thread, so several requests can be in flight; lastQuery decides
     * which answer is applied.
     */
    private fun getAppList(textSearch: String) {
        lastQuery = textSearch
        object : Thread() {

            override fun run() {
                try {


                    // A non-empty "psp" preference selects os=3, otherwise os=2; onPause clears
                    // this preference.
                    val psp = Prefs.getString("psp", "")
                    val query = URLEncoder.encode(textSearch, "UTF-8")
                    val url:URL = if (psp.isNotEmpty() ) {
                        URL(urlTalviRelHost+"suggest/?os=3&query=$query")
                    } else{
                        URL(urlTalviRelHost+"suggest/?os=2&query=$query")
                    }

                    // Lines are joined without separators, which keeps a JSON body intact; a
                    // network or parse error only prints the stack trace and leaves the list
                    // unchanged.
                    val scanner = Scanner(url.openStream())
                    var response = ""
                    scanner.use {
                        while (scanner.hasNext()) {
                            response += scanner.nextLine()
                        }
                    }
                    val gson = Gson()
                    val gsonModel = gson.fromJson(response, Application::class.java)
                    Log.i("TAG", "test = " + gsonModel.query)
                    handlerToUi.post {
                        // The screen may be gone by the time the answer comes.
                        if (view == null || textSearch != lastQuery) return@post
                        suggestions = gsonModel.suggestions
                        val mRecyclerView = requireView().findViewById<RecyclerView>(R.id.list)
                        mRecyclerView.layoutManager = LinearLayoutManager(context)
                        // A new adapter and layout manager are set on every accepted answer, and
                        // the loading indicator is hidden.
                        mRecyclerView.adapter = (SearchListAdapter(suggestions, this@SearchFragment))
                        requireView().findViewById<ProgressBar>(R.id.loading).visibility =
                            View.GONE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    override fun onPause() {
        super.onPause()
        Log.d("SearchFragment", "onPause: fragment")
        Prefs.putString("psp", "")
    }

    companion object {
        /**
         * Written by MainActivity when a query arrives on first start.
         */
        var testSearch: String = ""
    }


    /**
     * Shows the full URL as a toast, then passes it under the key "url" when opening the web view
     * screen.
     */
    override fun onNoteClick(position: Int) {
        Toast.makeText(
            requireContext(),
            "https://catalog.example" + suggestions[position].data.url,
            Toast.LENGTH_SHORT
        ).show()


        val bundle = Bundle()
        bundle.putString("url", "https://catalog.example" + suggestions[position].data.url)

        baseActivity
            .navigateToScreen(Activity.Web.Fragment.WEB_VIEW, bundle)
    }
}

/*
 * Covers SearchActivity as opened from the catalogue. Typing asks CatalogServer for suggestions,
 * with an os parameter chosen by the psp preference. Tapping a suggestion returns its page URL,
 * which MainActivity loads once the result is delivered. A submitted query returns the search page
 * URL even when the server is gone.
 */
package com.talvirel.installer

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.pixplicity.easyprefs.library.Prefs
import com.talvirel.installer.stubs.CatalogServer
import com.talvirel.installer.ui.files.SearchActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private lateinit var server: CatalogServer

    @Before fun setUp() { server = Host.start() }
    @After fun tearDown() = CatalogServer.uninstall()

    /**
     * Reads only the children that are laid out, one title per child.
     */
    private fun titles(list: RecyclerView) = (0 until list.childCount).map {
        list.getChildAt(it).findViewById<android.widget.TextView>(R.id.text).text.toString()
    }

    /**
     * The search item starts SearchActivity for a result with request code 200. The intent is
     * returned so the test can build that activity itself and later deliver its result to main.
     */
    private fun openSearch(): Pair<com.talvirel.installer.ui.web.MainActivity, Intent> {
        val main = Host.launchPastSplash()
        main.findViewById<View>(R.id.search_item).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(200, started.requestCode)
        return main to started.intent
    }

    @Test
    fun suggestionsListedAndChosenPageLoadsInCatalogue() {
        val (main, searchIntent) = openSearch()
        val search = Robolectric.buildActivity(SearchActivity::class.java, searchIntent).setup().get()
        val list = search.findViewById<RecyclerView>(R.id.list)
        // "psp" is unset, so the PSP catalogue (os=6) answers for "a".
        Host.waitFor("suggestions for a") { list.adapter?.itemCount == 1 }
        Host.idle()
        assertEquals(listOf("Astro Kart"), titles(list))
        // The suggestion request carries os=6 and the query.
        assertTrue(server.requests.contains("/suggest/?os=6&query=a"))
        Host.waitFor("icon") { server.requests.contains("/img/icon.png") }

        Prefs.putString("psp", "null")
        // submit is false, so only suggestions are requested and the activity stays open.
        search.findViewById<SearchView>(R.id.searchView).setQuery("dark castle", false)
        Host.waitFor("suggestions for dark castle") { server.requests.contains("/suggest/?os=2&query=dark+castle") }
        Host.waitFor("list for dark castle") { list.adapter?.itemCount == 1 && titles(list) == listOf("Dark Castle") }

        // Tapping a suggestion sets RESULT_OK with the game's page URL as the result.
        list.getChildAt(0).findViewById<View>(R.id.item_container).performClick()
        val result = shadowOf(search).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        assertEquals("https://catalog.example/android/igry/dark-castle/", result.getStringExtra("url"))

        // Delivering that result to MainActivity makes its WebView load the URL.
        shadowOf(main).receiveResult(searchIntent, Activity.RESULT_OK, result)
        assertEquals("https://catalog.example/android/igry/dark-castle/",
            shadowOf(main.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun submitReturnsSearchPageEvenWithServerDown() {
        val (main, searchIntent) = openSearch()
        // The server is removed before SearchActivity starts, so no suggestions arrive and the
        // loading view stays visible.
        CatalogServer.uninstall()
        val search = Robolectric.buildActivity(SearchActivity::class.java, searchIntent).setup().get()
        Host.idle(300)
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.loading).visibility)

        // Submitting finishes the activity at once with the search page URL built from the query.
        search.findViewById<SearchView>(R.id.searchView).setQuery("racer", true)
        assertTrue(search.isFinishing)
        val result = shadowOf(search).resultIntent
        shadowOf(main).receiveResult(searchIntent, Activity.RESULT_OK, result)
        assertEquals("https://catalog.example/search/racer",
            shadowOf(main.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}

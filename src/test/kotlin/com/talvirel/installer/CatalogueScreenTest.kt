package com.talvirel.installer

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup
import com.google.android.material.navigation.NavigationView
import com.jakewharton.processphoenix.ProcessPhoenix
import com.pixplicity.easyprefs.library.Prefs
import com.talvirel.installer.stubs.CatalogServer
import com.talvirel.installer.ui.files.ActivityActiveDownloaded
import com.talvirel.installer.ui.files.FileManagerActivity
import com.talvirel.installer.ui.web.MainActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CatalogueScreenTest {
    @Before fun setUp() { Host.start() }
    @After fun tearDown() = CatalogServer.uninstall()

    private fun url(main: MainActivity) = shadowOf(main.findViewById<WebView>(R.id.webview)).lastLoadedUrl

    private fun startedClasses(activity: android.app.Activity): List<String?> =
        generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className ?: it.action }.toList()

    @Test
    fun introShownUntilSkippedOrDone() {
        assertTrue(startedClasses(Host.launch().get()).contains(SlideActivity::class.java.name))
        val slides = Robolectric.buildActivity(SlideActivity::class.java).setup().get()
        slides.window.decorView.findViewWithText("Далее").performClick()
        slides.window.decorView.findViewWithText("Готово").performClick()
        assertTrue(slides.isFinishing)
        assertEquals("ok", Prefs.getString("intro", ""))
        assertFalse(startedClasses(Host.launch().get()).contains(SlideActivity::class.java.name))

        Prefs.putString("intro", "")
        val again = Robolectric.buildActivity(SlideActivity::class.java).setup().get()
        again.window.decorView.findViewWithText("Пропустить").performClick()
        assertTrue(again.isFinishing)
        assertEquals("ok", Prefs.getString("intro", ""))
    }

    private fun View.findViewWithText(text: String): View =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first { it.isShown }

    @Test
    fun drawerItemsLoadSectionsAndOpenScreens() {
        val main = Host.launchPastSplash()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        val states = mutableListOf<Int>()
        drawer.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerStateChanged(newState: Int) { states.add(newState) }
        })
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().first().performClick()
        assertEquals(listOf(DrawerLayout.STATE_SETTLING), states)

        val menu = main.findViewById<NavigationView>(R.id.nvView).menu
        val sections = mapOf(
            R.id.android_item to "https://catalog.example/android/igry/", R.id.apple_item to "https://catalog.example/ios/igry/",
            R.id.ps_item to "https://catalog.example/ps/igry/", R.id.psp_item to "https://catalog.example/psp/igry/",
            R.id.gadgets_item to "https://gadgets-news.example/devices", R.id.news_item to "https://gadgets-news.example/"
        )
        for ((id, expected) in sections) {
            menu.performIdentifierAction(id, 0)
            assertEquals(expected, url(main))
            assertEquals(if (id == R.id.psp_item) "psp" else "null", Prefs.getString("psp", ""))
        }
        startedClasses(main)
        menu.performIdentifierAction(R.id.downloadable_item, 0)
        assertEquals(ActivityActiveDownloaded::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        menu.performIdentifierAction(R.id.load_item, 0)
        assertEquals(FileManagerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun themeButtonsStoreThemeRecolourAndAreRestored() {
        val main = Host.launchPastSplash()
        val group = main.findViewById<SegmentedButtonGroup>(R.id.buttonGroup_rounded)
        assertTrue(group.getChildAt(1).background != null && group.getChildAt(2).background == null)
        group.getChildAt(2).performClick()
        assertEquals("darkThemes", Prefs.getString("theme", ""))
        assertEquals("javascript:document.getElementById('darkTheme').click()", url(main))
        val dark = main.getColor(R.color.bg_app)
        assertEquals(dark, (main.findViewById<Toolbar>(R.id.toolbar).background as android.graphics.drawable.ColorDrawable).color)
        assertEquals(dark, (main.findViewById<LinearLayout>(R.id.lin_color).background as android.graphics.drawable.ColorDrawable).color)
        assertEquals(main.getColor(android.R.color.white), main.findViewById<android.widget.TextView>(R.id.txt_profile).currentTextColor)

        group.getChildAt(0).performClick()
        assertEquals("lightTheme", Prefs.getString("theme", ""))
        assertEquals(main.getColor(R.color.txt_color), main.findViewById<android.widget.TextView>(R.id.txt_profile).currentTextColor)

        group.getChildAt(2).performClick()
        val next = Host.launch().get()
        assertTrue(next.findViewById<SegmentedButtonGroup>(R.id.buttonGroup_rounded).getChildAt(2).background != null)
        assertEquals(dark, (next.findViewById<Toolbar>(R.id.toolbar).background as android.graphics.drawable.ColorDrawable).color)
    }

    @Test
    fun accountBarPopupRowsAndIconsLoadTheirPages() {
        Prefs.putString("user", "visible")
        val main = Host.launchPastSplash()
        val popup = main.findViewById<View>(R.id.lin_click)
        val rows = mapOf(
            R.id.txt_profile to "my/profile/", R.id.txt_msg to "my/messages/", R.id.txt_notify to "my/notifications/",
            R.id.txt_favorites to "my/favorites/", R.id.txt_setting to "my/settings/", R.id.txt_promo to "my/promocodes/",
            R.id.txt_myapp to "my/apps/"
        )
        for ((id, page) in rows) {
            main.findViewById<View>(R.id.img_person).performClick()
            assertEquals(View.VISIBLE, popup.visibility)
            main.findViewById<View>(id).performClick()
            assertEquals("https://catalog.example/$page", url(main))
            assertEquals(View.GONE, popup.visibility)
        }
        main.findViewById<View>(R.id.img_person).performClick()
        main.findViewById<View>(R.id.img_person).performClick()
        assertEquals(View.GONE, popup.visibility)

        main.findViewById<View>(R.id.img_bell).performClick()
        assertEquals("https://catalog.example/my/notifications/", url(main))
        main.findViewById<View>(R.id.img_envelopment).performClick()
        assertEquals("https://catalog.example/my/messages/", url(main))
        main.findViewById<View>(R.id.start_item).performClick()
        assertEquals("https://catalog.example/", url(main))
        assertEquals("null", Prefs.getString("psp", ""))
    }

    @Test
    fun backGoesThroughHistoryThenNeedsSecondPressWithinTwoSeconds() {
        val main = Host.launchPastSplash()
        val web = main.findViewById<WebView>(R.id.webview)
        shadowOf(web).pushEntryToHistory("https://catalog.example/")
        shadowOf(web).pushEntryToHistory("https://catalog.example/android/igry/")
        main.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(main.isFinishing)

        main.onBackPressed()
        assertEquals(main.getString(R.string.press_again_to_exit_work), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        Host.idle(2500)
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)

        val next = Host.launch().get()
        startedClasses(next)
        next.navigateToScreen(com.talvirel.installer.common.Activity.Files.Fragment.DOWNLOADS)
        val downloads = Robolectric.buildActivity(ActivityActiveDownloaded::class.java, shadowOf(next).nextStartedActivity).setup().get()
        downloads.onBackPressed()
        assertTrue(downloads.isFinishing)
    }

    @Test
    fun pageFileInputGetsPickedUriOrNull() {
        val main = Host.launchPastSplash()
        val web = main.findViewById<WebView>(R.id.webview)
        val answers = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        startedClasses(main)
        val picked = Uri.parse("content://media/external/images/7")
        for (result in listOf(Intent().setData(picked), null)) {
            assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { answers.add(it) }, params))
            val chooser = shadowOf(main).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
            shadowOf(main).receiveResult(chooser.intent, if (result == null) 0 else -1, result)
        }
        assertArrayEquals(arrayOf(picked), answers[0])
        assertNull(answers[1])
        // With no app to pick a file, the page is answered with none at once.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { answers.add(it) }, params))
        assertEquals(3, answers.size)
        assertNull(answers[2])
    }

    @Test
    fun permissionScreensFollowInTurnAndUnknownSourcesRestarts() {
        val app = RuntimeEnvironment.getApplication()
        val appOps = shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val main = Host.launch().get()
        val started = generateSequence { shadowOf(main).nextStartedActivityForResult }.toList()
        assertTrue(started.any { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" })
        val allFiles = started.first { it.requestCode == 2296 }
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", allFiles.intent.action)

        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(main).receiveResult(allFiles.intent, 0, null)
        val unknown = generateSequence { shadowOf(main).nextStartedActivityForResult }.first { it.requestCode == 1234 }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, unknown.intent.action)
        assertEquals("Разрешение получено", ShadowToast.getTextOfLatestToast())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(main).receiveResult(unknown.intent, 0, null)
        assertEquals(ProcessPhoenix::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}

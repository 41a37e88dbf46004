/*
 * Hosts the main browsing screen: a WebView that shows pages under urlTalviRelHost, set inside a
 * drawer layout with a toolbar, an account popup, a theme switcher in the navigation header and
 * the btn_to_installer button, whose position is restored from SharedPreferences.
 * onActivityCreated wires the views, restores the stored theme and loads the first URL, then calls
 * initWebView to set WebView settings, the download listener that queues WorkManager jobs, and the
 * HTMLOUT bridge that copies the page's user header into the toolbar icons. Login state, theme and
 * section flags live in the Prefs keys "logout", "user", "signout", "theme" and "psp", which page
 * callbacks write and startup reads. The companion's dwnsCounter is a download count shared by the
 * download listener, downloadFiles, the update installer and the status views. A background check
 * of a JSON endpoint can show an update banner whose apply button downloads and opens an APK.
 */
package com.talvirel.installer.ui.web

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.addisonelliott.segmentedbutton.SegmentedButton
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup
import com.bumptech.glide.Glide
import com.google.android.material.navigation.NavigationView
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.talvirel.installer.App
import com.talvirel.installer.BadgeDrawerArrowDrawable
import com.talvirel.installer.R
import com.talvirel.installer.common.Activity
import com.talvirel.installer.common.animResize
import com.talvirel.installer.common.extentions.color
import com.talvirel.installer.common.extentions.app
import com.talvirel.installer.common.extentions.baseActivity
import com.talvirel.installer.common.web.IUploadMsg
import com.talvirel.installer.common.web.MyWebChromeClient
import com.talvirel.installer.common.web.TalviRelWebClient
import com.talvirel.installer.ui.db.DownloadItem
import com.talvirel.installer.ui.files.workmanager.WorkManagerDownloadFiles
import com.pixplicity.easyprefs.library.Prefs

import java.io.File
import java.net.URL
import java.util.Scanner

import org.json.JSONObject
import org.jsoup.Jsoup

class WebViewFragment : Fragment(R.layout.fragment_webview), MainActivity.WebBack,
    IUploadMsg,
    NavigationView.OnNavigationItemSelectedListener {

    companion object {
        /**
         * Static hook that onActivityCreated sets to this instance, so code outside the fragment
         * can reach webBack through the MainActivity.WebBack interface. Because it lives in the
         * companion, it keeps pointing at the most recently created fragment until another one
         * replaces it.
         */
        var backCaller: MainActivity.WebBack? = null
        const val TAG = "WebViewFragment"
        private const val CLICK_ACTION_THRESHOLD = 200
        /**
         * Request code that onActivityResult matches to decide whether a returned intent is a
         * file-chooser answer for uploadMessage.
         */
        const val REQUEST_SELECT_FILE = 100
        /**
         * Number of active or queued downloads, shown in the toolbar badge and in the perc and
         * txt_count views by downloadStatus. It is static, so every instance sees the same value.
         * The download listener increments it, a finished or failed WorkManager job resets it to 0
         * or to the number of rows in the database, and the update installer adds and removes one.
         */
        var dwnsCounter = 0

        fun getFileName(url: String, cd: String? = null): String {
            Log.i("TAG", "com.talvirel.installer.net.model.getUrl " + url)
            val trimmedUrl = if (url.last() == '/') url.dropLast(1) else url
            return URLUtil.guessFileName(
                trimmedUrl,
                cd,
                MimeTypeMap.getFileExtensionFromUrl(trimmedUrl)
            )
        }
    }

    private var mDrawer: DrawerLayout? = null
    private var drawerToggle: ActionBarDrawerToggle? = null

    var TAG = "WebViewFragment"

    /**
     * Callback from the WebView file chooser that is still waiting for an answer. setUploadMsg
     * stores it, and onActivityResult answers it exactly once, with the picked Uri or with null,
     * and then clears it.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null

    /**
     * Navigation-drawer menu item for R.id.load_item, looked up in onActivityCreated. Selecting
     * that item opens the downloaded-apps screen in onNavigationItemSelected.
     */
    var downloadItem: MenuItem? = null

    var downloadItemCount: MenuItem? = null

    var user: Boolean? = null

    private var badgeDrawable: BadgeDrawerArrowDrawable? = null

    var bottom: Int = 0

    var right: Int = 0

    var top: Int = 0

    var left: Int = 0

    /**
     * Process-wide CookieManager, set to accept cookies in initWebView. The page callbacks flush
     * it on each page start, resource load and page finish so that login cookies are persisted.
     */
    var manager: CookieManager? = null

    /**
     * Default user-agent string, read in onActivityCreated from a throwaway WebView before
     * initWebView strips the WebView marker and appends its own tag to the real WebView's agent.
     */
    var userAgent = ""

    /**
     * Base site URL from R.string.link_talvirel. Pages are built by plain concatenation such as
     * urlTalviRelHost + "my/profile/", so the resource value needs its trailing slash for these
     * paths to join correctly.
     */
    var urlTalviRelHost: String = ""

    /**
     * Runs after the view exists, so every requireView() call here is valid. The order is: start
     * the update check, set the toolbar icons from the stored login state, install the action bar
     * and drawer toggle, bind the click listeners, restore the theme, load the first URL and
     * finally configure the WebView in initWebView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        urlTalviRelHost = getString(R.string.link_talvirel)
        updateCheck()

        // "logout" defaults to "visible", so on a first run the sign-in icon is shown. processHTML
        // writes "gone" once an avatar is found, and a visit to the logout URL writes "visible"
        // again.
        if (Prefs.getString("logout", "visible") == "visible") {
            this@WebViewFragment.requireView().findViewById<ImageView>(R.id.sign_item)
                .visibility = View.VISIBLE
        } else {
            this@WebViewFragment.requireView().findViewById<ImageView>(R.id.sign_item)
                .visibility = View.GONE
        }
        // "user" is written as "visible" by processHTML when the page header has an avatar, and as
        // "gone" on logout. Any other value, including the empty default, shows the signed-out
        // layout with the badge counters hidden.
        if (Prefs.getString("user", "") == "visible") {
            this@WebViewFragment.requireView().findViewById<ImageView>(R.id.img_person)
                .visibility = View.VISIBLE
            this@WebViewFragment.requireView().findViewById<ImageView>(R.id.img_bell).visibility =
                View.VISIBLE
            this@WebViewFragment.requireView()
                .findViewById<ImageView>(R.id.img_envelopment).visibility = View.VISIBLE
        } else {
            this@WebViewFragment.requireView().findViewById<ImageView>(R.id.img_person)
                .visibility = View.GONE
            this@WebViewFragment.requireView().findViewById<ImageView>(R.id.img_bell).visibility =
                View.INVISIBLE
            this@WebViewFragment.requireView()
                .findViewById<ImageView>(R.id.img_envelopment).visibility = View.INVISIBLE
            this@WebViewFragment.requireView()
                .findViewById<TextView>(R.id.txt_message_count).visibility = View.INVISIBLE
            this@WebViewFragment.requireView()
                .findViewById<TextView>(R.id.txt_notify_count).visibility = View.INVISIBLE
        }
        // A temporary WebView is created only to read the platform's default user agent, before
        // initWebView changes the agent on the visible WebView.
        val webSettings: WebSettings = WebView(requireContext()).getSettings()
        this.userAgent = webSettings.userAgentString

        backCaller = this
        // Six seconds after creation the installer button is restyled and moved to its saved
        // position. Any exception, for example because the view is gone by then, is ignored.
        baseActivity.uiHandler.postDelayed(Runnable {
            try {
                animationLoaderButton()
            } catch (_: Exception) {
            }
        }, 6000)
        // Adds the shared SplashFragment over R.id.root only if it is not already added, so
        // recreating this fragment does not stack a second splash. Failures of the transaction are
        // ignored.
        try {
            if (!SplashFragment.instance.isAdded) parentFragmentManager.beginTransaction()
                .add(R.id.root, SplashFragment.instance, SplashFragment.TAG).commit()
        } catch (e: Exception) {
        }

        (activity as AppCompatActivity).setSupportActionBar(this@WebViewFragment.requireView()
            .findViewById(R.id.toolbar))
        (this.requireActivity().actionBar)?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
        // isDrawerIndicatorEnabled and syncState make the toolbar show the drawer icon in the
        // drawer's current open or closed state. Registering the toggle as a drawer listener keeps
        // that icon in step as the drawer moves.
        drawerToggle = setupDrawerToggle()
        drawerToggle!!.isDrawerIndicatorEnabled = true;
        drawerToggle!!.syncState()
        this@WebViewFragment.requireView().findViewById<DrawerLayout>(R.id.drawer_layout)
            .addDrawerListener(drawerToggle!!)

        setNavigationViewListener()
        // Badge icon that downloadStatus installs as the toggle's arrow drawable once dwnsCounter
        // is non-zero. Until then the toggle keeps its default icon.
        badgeDrawable = BadgeDrawerArrowDrawable(requireContext())
        // Tapping the navigation icon first hides the account popup lin_click if it is showing, so
        // that the popup and the drawer are never open together, and then opens the drawer from
        // the left.
        this.requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            if (this@WebViewFragment.requireView().findViewById<FrameLayout>(R.id.lin_click)
                    .isShown
            ) {
                this@WebViewFragment.requireView().findViewById<FrameLayout>(R.id.lin_click).visibility =
                    View.GONE
            }
            this@WebViewFragment.requireView().findViewById<DrawerLayout>(R.id.drawer_layout)
                .openDrawer(Gravity.LEFT)
        }


        // The fragment argument "url" is the third choice for the first page, used only when
        // neither the activity intent's "URL" extra nor its data is an http or https address.
        val extras = arguments
        val extraName = extras?.getString("url")

        this@WebViewFragment.requireView().findViewById<ImageView>(R.id.search_item)
            .setOnClickListener {
                if (this@WebViewFragment.requireView().findViewById<FrameLayout>(R.id.lin_click)
                        .isShown
                ) {
                    this@WebViewFragment.requireView().findViewById<FrameLayout>(R.id.lin_click).visibility =
                        View.GONE
                }

                baseActivity
                    .navigateToScreen(Activity.Web.Fragment.SEARCH)
            }

        // Any touch on the page closes the account popup. The listener returns false, so the
        // WebView still receives the event for scrolling and clicks.
        this@WebViewFragment.requireView().findViewById<WebView>(R.id.webview)
            .setOnTouchListener { v, event ->
                if (this@WebViewFragment.requireView().findViewById<FrameLayout>(R.id.lin_click)
                        .isShown
                ) {
                    this@WebViewFragment.requireView().findViewById<FrameLayout>(R.id.lin_click).visibility =
                        View.GONE
                }
                false
            }

        // The avatar icon toggles the account popup. Each popup entry below loads one account page
        // under urlTalviRelHost and then hides the popup.
        this@WebViewFragment.requireView().findViewById<ImageView>(R.id.img_person)
            .setOnClickListener {
                if (this@WebViewFragment.requireView().findViewById<FrameLayout>(R.id.lin_click)
                        .isShown
                ) {
                    this@WebViewFragment.requireView().findViewById<FrameLayout>(R.id.lin_click).visibility =
                        View.GONE
                } else {
                    this@WebViewFragment.requireView().findViewById<FrameLayout>(R.id.lin_click).visibility =
                        View.VISIBLE
                }
            }
        this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_profile)
            .setOnClickListener {
                val webview: WebView? = this@WebViewFragment.requireView()
                    .findViewById(R.id.webview)
                webview?.loadUrl("${urlTalviRelHost}my/profile/")
                this@WebViewFragment.requireView().findViewById<FrameLayout>(R.id.lin_click).visibility =
                    View.GONE
            }
        this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_msg)
            .setOnClickListener {
                val webview: WebView? = this@WebViewFragment.requireView()
                    .findViewById(R.id.webview)
                webview?.loadUrl("${urlTalviRelHost}my/messages/")
                this@WebViewFragment.requireView().findViewById<FrameLayout>(R.id.lin_click).visibility =
                    View.GONE
            }
        this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_notify)
            .setOnClickListener {
                val webview: WebView? = this@WebViewFragment.requireView()
                    .findViewById(R.id.webview)
                webview?.loadUrl("${urlTalviRelHost}my/notifications/")
                this@WebViewFragment.requireView().findViewById<FrameLayout>(R.id.lin_click).visibility =
                    View.GONE
            }
        this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_favorites)
            .setOnClickListener {
                val webview: WebView? = this@WebViewFragment.requireView()
                    .findViewById(R.id.webview)
                webview?.loadUrl("${urlTalviRelHost}my/favorites/")
                this@WebViewFragment.requireView().findViewById<FrameLayout>(R.id.lin_click).visibility =
                    View.GONE
            }
        this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_setting)
            .setOnClickListener {
                val webview: WebView? = this@WebViewFragment.requireView()
                    .findViewById(R.id.webview)
                webview?.loadUrl("${urlTalviRelHost}my/settings/")
                this@WebViewFragment.requireView().findViewById<FrameLayout>(R.id.lin_click).visibility =
                    View.GONE
            }
        this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_promo)
            .setOnClickListener {
                val webview: WebView? = this@WebViewFragment.requireView()
                    .findViewById(R.id.webview)
                webview?.loadUrl("${urlTalviRelHost}my/promocodes/")
                this@WebViewFragment.requireView().findViewById<FrameLayout>(R.id.lin_click).visibility =
                    View.GONE
            }
        this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_myapp).setOnClickListener {
            val webview: WebView? = this@WebViewFragment.requireView().findViewById(R.id.webview)
            webview?.loadUrl("${urlTalviRelHost}my/apps/")
            this@WebViewFragment.requireView().findViewById<FrameLayout>(R.id.lin_click).visibility =
                View.GONE
        }



        // The home icon clears the "psp" section flag before it loads the site root, matching
        // onPageStarted, which sets "null" for any URL outside /psp/igry/.
        this@WebViewFragment.requireView().findViewById<ImageView>(R.id.start_item)
            .setOnClickListener {
                Prefs.putString("psp", "null")
                val webview: WebView? = this@WebViewFragment.requireView()
                    .findViewById(R.id.webview)
                webview?.loadUrl("${urlTalviRelHost}")
            }
        // Opening the login page sets "signout" to "no". processHTML only updates the avatar and
        // counters while "signout" holds that value, and a visit to the logout URL sets it to "ok"
        // again.
        this@WebViewFragment.requireView().findViewById<ImageView>(R.id.sign_item)
            .setOnClickListener {
                val webview: WebView? = this@WebViewFragment.requireView()
                    .findViewById(R.id.webview)
                webview?.loadUrl("${urlTalviRelHost}login/")
                Prefs.putString("signout", "no")
            }
        this@WebViewFragment.requireView().findViewById<ImageView>(R.id.img_bell)
            .setOnClickListener {
                val webview: WebView? = this@WebViewFragment.requireView()
                    .findViewById(R.id.webview)
                webview?.loadUrl("${urlTalviRelHost}my/notifications/")
            }
        this@WebViewFragment.requireView().findViewById<ImageView>(R.id.img_envelopment)
            .setOnClickListener {
                val webview: WebView? = this@WebViewFragment.requireView()
                    .findViewById(R.id.webview)
                webview?.loadUrl("${urlTalviRelHost}my/messages/")
            }

        // The NavigationView belongs to the activity layout, so it is looked up through
        // requireActivity() and not through this fragment's view.
        var nvView = requireActivity().findViewById<NavigationView>(R.id.nvView)
        val menu = nvView.menu
        downloadItem = menu.findItem(R.id.load_item)

        // The header's segmented group has three positions: 0 for light, 1 for system and 2 for
        // dark. Each one is stored under "theme", clicked on the page through JavaScript on an
        // element with the matching id, and applied to the native views.
        val headerView: View = nvView.getHeaderView(0)
        val buttonGroupRounded: SegmentedButtonGroup =
            headerView.findViewById(R.id.buttonGroup_rounded)
        val constraintLayout: ConstraintLayout = headerView.findViewById(R.id.constraintLayout)
        val btnOne: SegmentedButton = headerView.findViewById(R.id.one_image)
        val btnTwo: SegmentedButton = headerView.findViewById(R.id.two_image)
        val btnThree: SegmentedButton = headerView.findViewById(R.id.three_image)

        // On each user change of position, the choice is saved, the matching element on the loaded
        // page is clicked through JavaScript, and the header, toolbar, popup texts and divider
        // views are recoloured. Positions 0 and 1 give the same native colours and differ only in
        // the stored value and in the element that is clicked.
        buttonGroupRounded.setOnPositionChangedListener { position ->

            if (position == 0) {
                Log.d(TAG, "onActivityCreated 1")
                Prefs.putString("theme", "lightTheme")
                this@WebViewFragment.requireView().findViewById<WebView>(R.id.webview)
                    .loadUrl("javascript:document.getElementById('lightTheme').click()")
                constraintLayout.background =
                    this.requireActivity().getDrawable(R.drawable.ripple_white)
                btnOne.setDrawable(this.requireActivity().getDrawable(R.drawable.ic_icon_theme_sun_black))
                btnTwo.setDrawable(this.requireActivity().getDrawable(R.drawable.ic_baseline_settings_black))
                btnThree.setDrawable(this.requireActivity().getDrawable(R.drawable.ic_icon_theme_moon_black))
                buttonGroupRounded.setSelectedBackground(
                    this.requireActivity().getDrawable(
                        android.R.color.white
                    )
                )
                var toolbar: Toolbar =
                    this@WebViewFragment.requireView().findViewById(R.id.toolbar)
                toolbar.setBackgroundColor(
                    this.requireActivity().color(R.color.bg_app_two)
                )
                var linColor: LinearLayout =
                    this@WebViewFragment.requireView().findViewById(R.id.lin_color)
                linColor.setBackgroundColor(
                    this.requireActivity().color(R.color.color_lin_grey)
                )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_profile)
                    .setTextColor(
                        this.requireActivity().color(R.color.txt_color)
                    )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_msg)
                    .setTextColor(
                        this.requireActivity().color(R.color.txt_color)
                    )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_notify)
                    .setTextColor(
                        this.requireActivity().color(R.color.txt_color)
                    )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_favorites)
                    .setTextColor(
                        this.requireActivity().color(R.color.txt_color)
                    )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_setting)
                    .setTextColor(
                        this.requireActivity().color(R.color.txt_color)
                    )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_promo)
                    .setTextColor(
                        this.requireActivity().color(R.color.txt_color)
                    )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_myapp)
                    .setTextColor(
                        this.requireActivity().color(R.color.txt_color)
                    )

                this@WebViewFragment.requireView().findViewById<View>(R.id.view_one)
                    .setBackgroundColor(
                        this.requireActivity().color(R.color.line_color)
                    )
                this@WebViewFragment.requireView().findViewById<View>(R.id.view_two)
                    .setBackgroundColor(
                        this.requireActivity().color(R.color.line_color)
                    )
                this@WebViewFragment.requireView().findViewById<View>(R.id.view_three)
                    .setBackgroundColor(
                        this.requireActivity().color(R.color.line_color)
                    )
                this@WebViewFragment.requireView().findViewById<View>(R.id.view_four)
                    .setBackgroundColor(
                        this.requireActivity().color(R.color.line_color)
                    )
                this@WebViewFragment.requireView().findViewById<View>(R.id.view_five)
                    .setBackgroundColor(
                        this.requireActivity().color(R.color.line_color)
                    )
                this@WebViewFragment.requireView().findViewById<View>(R.id.view_six)
                    .setBackgroundColor(
                        this.requireActivity().color(R.color.line_color)
                    )
            }
            if (position == 1) {
                Prefs.putString("theme", "sysTheme")
                this@WebViewFragment.requireView().findViewById<WebView>(R.id.webview)
                    .loadUrl("javascript:document.getElementById('sysTheme').click()")
                constraintLayout.background =
                    this.requireActivity().getDrawable(R.drawable.ripple_white)
                btnOne.setDrawable(this.requireActivity().getDrawable(R.drawable.ic_icon_theme_sun_black))
                btnTwo.setDrawable(this.requireActivity().getDrawable(R.drawable.ic_baseline_settings_black))
                btnThree.setDrawable(this.requireActivity().getDrawable(R.drawable.ic_icon_theme_moon_black))
                buttonGroupRounded.setSelectedBackground(
                    this.requireActivity().getDrawable(
                        android.R.color.white
                    )
                )
                var toolbar: Toolbar =
                    this@WebViewFragment.requireView().findViewById(R.id.toolbar)
                toolbar.setBackgroundColor(
                    this.requireActivity().color(R.color.bg_app_two)
                )
                var linColor: LinearLayout =
                    this@WebViewFragment.requireView().findViewById(R.id.lin_color)
                linColor.setBackgroundColor(
                    this.requireActivity().color(R.color.color_lin_grey)
                )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_profile)
                    .setTextColor(
                        this.requireActivity().color(R.color.txt_color)
                    )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_msg)
                    .setTextColor(
                        this.requireActivity().color(R.color.txt_color)
                    )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_notify)
                    .setTextColor(
                        this.requireActivity().color(R.color.txt_color)
                    )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_favorites)
                    .setTextColor(
                        this.requireActivity().color(R.color.txt_color)
                    )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_setting)
                    .setTextColor(
                        this.requireActivity().color(R.color.txt_color)
                    )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_promo)
                    .setTextColor(
                        this.requireActivity().color(R.color.txt_color)
                    )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_myapp)
                    .setTextColor(
                        this.requireActivity().color(R.color.txt_color)
                    )

                this@WebViewFragment.requireView().findViewById<View>(R.id.view_one)
                    .setBackgroundColor(
                        this.requireActivity().color(R.color.line_color)
                    )
                this@WebViewFragment.requireView().findViewById<View>(R.id.view_two)
                    .setBackgroundColor(
                        this.requireActivity().color(R.color.line_color)
                    )
                this@WebViewFragment.requireView().findViewById<View>(R.id.view_three)
                    .setBackgroundColor(
                        this.requireActivity().color(R.color.line_color)
                    )
                this@WebViewFragment.requireView().findViewById<View>(R.id.view_four)
                    .setBackgroundColor(
                        this.requireActivity().color(R.color.line_color)
                    )
                this@WebViewFragment.requireView().findViewById<View>(R.id.view_five)
                    .setBackgroundColor(
                        this.requireActivity().color(R.color.line_color)
                    )
                this@WebViewFragment.requireView().findViewById<View>(R.id.view_six)
                    .setBackgroundColor(
                        this.requireActivity().color(R.color.line_color)
                    )
            }
            // The stored value for dark is "darkThemes", while the page element that is clicked
            // has the id 'darkTheme'. The restore branch below compares against the stored
            // spelling.
            if (position == 2) {
                Prefs.putString("theme", "darkThemes")
                this@WebViewFragment.requireView().findViewById<WebView>(R.id.webview)
                    .loadUrl("javascript:document.getElementById('darkTheme').click()")
                constraintLayout.background = this.requireActivity().getDrawable(R.drawable.ripple)
                btnOne.setDrawable(this.requireActivity().getDrawable(R.drawable.ic_icon_theme_sun_white))
                btnTwo.setDrawable(this.requireActivity().getDrawable(R.drawable.ic_baseline_settings))
                btnThree.setDrawable(this.requireActivity().getDrawable(R.drawable.ic_icon_theme_moon_white))
                buttonGroupRounded.setSelectedBackground(
                    this.requireActivity().getDrawable(R.color.greyDark)
                )
                var toolbar: Toolbar =
                    this@WebViewFragment.requireView().findViewById(R.id.toolbar)
                toolbar.setBackgroundColor(
                    this.requireActivity().color(R.color.bg_app)
                )
                var linColor: LinearLayout =
                    this@WebViewFragment.requireView().findViewById(R.id.lin_color)
                linColor.setBackgroundColor(
                    this.requireActivity().color(R.color.bg_app)
                )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_profile)
                    .setTextColor(
                        this.requireActivity().color(android.R.color.white)
                    )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_msg)
                    .setTextColor(
                        this.requireActivity().color(android.R.color.white)
                    )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_notify)
                    .setTextColor(
                        this.requireActivity().color(android.R.color.white)
                    )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_favorites)
                    .setTextColor(
                        this.requireActivity().color(android.R.color.white)
                    )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_setting)
                    .setTextColor(
                        this.requireActivity().color(android.R.color.white)
                    )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_promo)
                    .setTextColor(
                        this.requireActivity().color(android.R.color.white)
                    )
                this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_myapp)
                    .setTextColor(
                        this.requireActivity().color(android.R.color.white)
                    )

                this@WebViewFragment.requireView().findViewById<View>(R.id.view_one)
                    .setBackgroundColor(
                        this.requireActivity().color(android.R.color.black)
                    )
                this@WebViewFragment.requireView().findViewById<View>(R.id.view_two)
                    .setBackgroundColor(
                        this.requireActivity().color(android.R.color.black)
                    )
                this@WebViewFragment.requireView().findViewById<View>(R.id.view_three)
                    .setBackgroundColor(
                        this.requireActivity().color(android.R.color.black)
                    )
                this@WebViewFragment.requireView().findViewById<View>(R.id.view_four)
                    .setBackgroundColor(
                        this.requireActivity().color(android.R.color.black)
                    )
                this@WebViewFragment.requireView().findViewById<View>(R.id.view_five)
                    .setBackgroundColor(
                        this.requireActivity().color(android.R.color.black)
                    )
                this@WebViewFragment.requireView().findViewById<View>(R.id.view_six)
                    .setBackgroundColor(
                        this.requireActivity().color(android.R.color.black)
                    )
            }
        }

        // Restores the saved theme at startup with the same recolouring as the listener, and moves
        // the segmented group with setPosition(…, false). Here the light and system branches paint
        // the dividers with color_lin_grey, where the listener uses line_color.
        if (Prefs.getString("theme", "") == "lightTheme") {
            Log.d(TAG, "onActivityCreated 4")
            this@WebViewFragment.requireView().findViewById<WebView>(R.id.webview)
                .loadUrl("javascript:document.getElementById('lightTheme').click()")
            constraintLayout.background =
                this.requireActivity().getDrawable(R.drawable.ripple_white)
            btnOne.setDrawable(this.requireActivity().getDrawable(R.drawable.ic_icon_theme_sun_black))
            btnTwo.setDrawable(this.requireActivity().getDrawable(R.drawable.ic_baseline_settings_black))
            btnThree.setDrawable(this.requireActivity().getDrawable(R.drawable.ic_icon_theme_moon_black))
            buttonGroupRounded.setSelectedBackground(
                this.requireActivity().getDrawable(
                    android.R.color.white
                )
            )
            buttonGroupRounded.setPosition(0, false)
            var toolbar: Toolbar = this@WebViewFragment.requireView().findViewById(R.id.toolbar)
            toolbar.setBackgroundColor(
                this.requireActivity().color(R.color.bg_app_two)
            )
            var linColor: LinearLayout = this@WebViewFragment.requireView().findViewById(R.id.lin_color)
            linColor.setBackgroundColor(
                this.requireActivity().color(R.color.color_lin_grey)
            )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_profile)
                .setTextColor(
                    this.requireActivity().color(R.color.txt_color)
                )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_msg)
                .setTextColor(
                    this.requireActivity().color(R.color.txt_color)
                )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_notify)
                .setTextColor(
                    this.requireActivity().color(R.color.txt_color)
                )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_favorites)
                .setTextColor(
                    this.requireActivity().color(R.color.txt_color)
                )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_setting)
                .setTextColor(
                    this.requireActivity().color(R.color.txt_color)
                )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_promo)
                .setTextColor(
                    this.requireActivity().color(R.color.txt_color)
                )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_myapp)
                .setTextColor(
                    this.requireActivity().color(R.color.txt_color)
                )

            this@WebViewFragment.requireView().findViewById<View>(R.id.view_one)
                .setBackgroundColor(
                    this.requireActivity().color(R.color.color_lin_grey)
                )
            this@WebViewFragment.requireView().findViewById<View>(R.id.view_two)
                .setBackgroundColor(
                    this.requireActivity().color(R.color.color_lin_grey)
                )
            this@WebViewFragment.requireView().findViewById<View>(R.id.view_three)
                .setBackgroundColor(
                    this.requireActivity().color(R.color.color_lin_grey)
                )
            this@WebViewFragment.requireView().findViewById<View>(R.id.view_four)
                .setBackgroundColor(
                    this.requireActivity().color(R.color.color_lin_grey)
                )
            this@WebViewFragment.requireView().findViewById<View>(R.id.view_five)
                .setBackgroundColor(
                    this.requireActivity().color(R.color.color_lin_grey)
                )
            this@WebViewFragment.requireView().findViewById<View>(R.id.view_six)
                .setBackgroundColor(
                    this.requireActivity().color(R.color.color_lin_grey)
                )
        }

        // An empty "theme" value, as on a first run, falls into the system branch, so position 1
        // is the default.
        if (Prefs.getString("theme", "") == "sysTheme" || Prefs.getString("theme", "").isEmpty()) {
            Log.d(TAG, "onActivityCreated 5")
            this@WebViewFragment.requireView().findViewById<WebView>(R.id.webview)
                .loadUrl("javascript:document.getElementById('sysTheme').click()")
            constraintLayout.background =
                this.requireActivity().getDrawable(R.drawable.ripple_white)
            btnOne.setDrawable(this.requireActivity().getDrawable(R.drawable.ic_icon_theme_sun_black))
            btnTwo.setDrawable(this.requireActivity().getDrawable(R.drawable.ic_baseline_settings_black))
            btnThree.setDrawable(this.requireActivity().getDrawable(R.drawable.ic_icon_theme_moon_black))
            buttonGroupRounded.setSelectedBackground(
                this.requireActivity().getDrawable(
                    android.R.color.white
                )
            )
            buttonGroupRounded.setPosition(1, false)
            var toolbar: Toolbar = this@WebViewFragment.requireView().findViewById(R.id.toolbar)
            toolbar.setBackgroundColor(
                this.requireActivity().color(R.color.bg_app_two)
            )
            var linColor: LinearLayout = this@WebViewFragment.requireView().findViewById(R.id.lin_color)
            linColor.setBackgroundColor(
                this.requireActivity().color(R.color.color_lin_grey)
            )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_profile)
                .setTextColor(
                    this.requireActivity().color(R.color.txt_color)
                )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_msg)
                .setTextColor(
                    this.requireActivity().color(R.color.txt_color)
                )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_notify)
                .setTextColor(
                    this.requireActivity().color(R.color.txt_color)
                )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_favorites)
                .setTextColor(
                    this.requireActivity().color(R.color.txt_color)
                )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_setting)
                .setTextColor(
                    this.requireActivity().color(R.color.txt_color)
                )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_promo)
                .setTextColor(
                    this.requireActivity().color(R.color.txt_color)
                )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_myapp)
                .setTextColor(
                    this.requireActivity().color(R.color.txt_color)
                )

            this@WebViewFragment.requireView().findViewById<View>(R.id.view_one)
                .setBackgroundColor(
                    this.requireActivity().color(R.color.color_lin_grey)
                )
            this@WebViewFragment.requireView().findViewById<View>(R.id.view_two)
                .setBackgroundColor(
                    this.requireActivity().color(R.color.color_lin_grey)
                )
            this@WebViewFragment.requireView().findViewById<View>(R.id.view_three)
                .setBackgroundColor(
                    this.requireActivity().color(R.color.color_lin_grey)
                )
            this@WebViewFragment.requireView().findViewById<View>(R.id.view_four)
                .setBackgroundColor(
                    this.requireActivity().color(R.color.color_lin_grey)
                )
            this@WebViewFragment.requireView().findViewById<View>(R.id.view_five)
                .setBackgroundColor(
                    this.requireActivity().color(R.color.color_lin_grey)
                )
            this@WebViewFragment.requireView().findViewById<View>(R.id.view_six)
                .setBackgroundColor(
                    this.requireActivity().color(R.color.color_lin_grey)
                )
        }
        if (Prefs.getString("theme", "") == "darkThemes") {
            this@WebViewFragment.requireView().findViewById<WebView>(R.id.webview)
                .loadUrl("javascript:document.getElementById('darkTheme').click()")
            constraintLayout.background =
                this.requireActivity().getDrawable(R.drawable.ripple)
            btnOne.setDrawable(this.requireActivity().getDrawable(R.drawable.ic_icon_theme_sun_white))
            btnTwo.setDrawable(this.requireActivity().getDrawable(R.drawable.ic_baseline_settings))
            btnThree.setDrawable(this.requireActivity().getDrawable(R.drawable.ic_icon_theme_moon_white))
            buttonGroupRounded.setSelectedBackground(
                this.requireActivity().getDrawable(R.color.greyDark)
            )
            buttonGroupRounded.setPosition(2, false)
            var toolbar: Toolbar = this@WebViewFragment.requireView().findViewById(R.id.toolbar)
            toolbar.setBackgroundColor(
                this.requireActivity().color(R.color.bg_app)
            )
            var linColor: LinearLayout = this@WebViewFragment.requireView().findViewById(R.id.lin_color)
            linColor.setBackgroundColor(
                this.requireActivity().color(R.color.bg_app)
            )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_profile)
                .setTextColor(
                    this.requireActivity().color(android.R.color.white)
                )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_msg)
                .setTextColor(
                    this.requireActivity().color(android.R.color.white)
                )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_notify)
                .setTextColor(
                    this.requireActivity().color(android.R.color.white)
                )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_favorites)
                .setTextColor(
                    this.requireActivity().color(android.R.color.white)
                )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_setting)
                .setTextColor(
                    this.requireActivity().color(android.R.color.white)
                )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_promo)
                .setTextColor(
                    this.requireActivity().color(android.R.color.white)
                )
            this@WebViewFragment.requireView().findViewById<TextView>(R.id.txt_myapp)
                .setTextColor(
                    this.requireActivity().color(android.R.color.white)
                )

            this@WebViewFragment.requireView().findViewById<View>(R.id.view_one)
                .setBackgroundColor(
                    this.requireActivity().color(android.R.color.black)
                )
            this@WebViewFragment.requireView().findViewById<View>(R.id.view_two)
                .setBackgroundColor(
                    this.requireActivity().color(android.R.color.black)
                )
            this@WebViewFragment.requireView().findViewById<View>(R.id.view_three)
                .setBackgroundColor(
                    this.requireActivity().color(android.R.color.black)
                )
            this@WebViewFragment.requireView().findViewById<View>(R.id.view_four)
                .setBackgroundColor(
                    this.requireActivity().color(android.R.color.black)
                )
            this@WebViewFragment.requireView().findViewById<View>(R.id.view_five)
                .setBackgroundColor(
                    this.requireActivity().color(android.R.color.black)
                )
            this@WebViewFragment.requireView().findViewById<View>(R.id.view_six)
                .setBackgroundColor(
                    this.requireActivity().color(android.R.color.black)
                )
        }

        // A plain WebViewClient is set here. initWebView later replaces the client with
        // TalviRelWebClient and then with the anonymous client that handles the page callbacks.
        this@WebViewFragment.requireView().findViewById<WebView>(R.id.webview)
            .setWebViewClient(WebViewClient())
        val intent: Intent = this@WebViewFragment.requireActivity().intent
        val data: Uri? = intent.data
        if (isWebUrl(this@WebViewFragment.requireActivity().intent.getStringExtra("URL"))) {
            val webview: WebView? = this@WebViewFragment.requireView().findViewById(R.id.webview)
            webview?.loadUrl(this@WebViewFragment.requireActivity().intent.getStringExtra("URL")!!)
        } else if (data != null && isWebUrl(data.toString())) {
            val webview: WebView? = this@WebViewFragment.requireView().findViewById(R.id.webview)
            webview?.loadUrl(data.toString())
        } else if (extraName != null) {
            this@WebViewFragment.requireView().findViewById<WebView>(R.id.webview)
                .loadUrl(extraName)
        } else {
            val url = getString(R.string.link_talvirel)
            val webview: WebView? = this@WebViewFragment.requireView().findViewById(R.id.webview)
            webview?.loadUrl(url)
        }


        initWebView()
    }

    private fun isWebUrl(url: String?): Boolean {
        val scheme = url?.let { Uri.parse(it).scheme } ?: return false
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }


    /**
     * Stores the button offsets as three separate synchronous commits in the "SP" file.
     * getButtonPosition multiplies them by the root view's width and height, so x and y act as
     * fractions of the screen. The orientation is saved with them so that an offset recorded in
     * one orientation is not applied in the other.
     */
    fun saveButtonPosition(x: Float, y: Float, screenLandscape: Boolean) {
        Log.i("TAG", "x = " + x + " / y - " + y)
        requireActivity().getSharedPreferences("SP", Context.MODE_PRIVATE).edit()
            .putFloat("displacementX__", x).commit()
        requireActivity().getSharedPreferences("SP", Context.MODE_PRIVATE).edit()
            .putFloat("displacementY__", y).commit()
        requireActivity().getSharedPreferences("SP", Context.MODE_PRIVATE).edit()
            .putBoolean("screenLandscape__", screenLandscape).commit()
    }

    /**
     * Moves btn_to_installer to its stored spot. Nothing happens until "displacementX__" exists.
     * With a matching orientation, a fraction of 0.5 on a 1080-wide root gives x = 540. With a
     * different orientation, the stored values are replaced by 0,0 for the current orientation, x
     * and y stay 0, and the button animates to the top-left corner, because the values read before
     * the reset were not -1. All exceptions are swallowed.
     */
    private fun getButtonPosition() {
        try {
            val orientation: Int = resources.configuration.orientation
            val screenLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
            val rootWidth: Int = requireView().width
            val rootHeight: Int = requireView().height
            Log.i("TAG", "rootWidth $rootWidth")
            Log.i("TAG", "rootHeight $rootHeight")
            val mapSharedPreferences: SharedPreferences =
                requireActivity().getSharedPreferences("SP", Context.MODE_PRIVATE)
            if (mapSharedPreferences.contains("displacementX__")) {
                val displacementX: Float =
                    mapSharedPreferences.getFloat("displacementX__", -1f)
                val displacementY =
                    mapSharedPreferences.getFloat("displacementY__", -1f)
                val screenLandscapePrefs =
                    mapSharedPreferences.getBoolean("screenLandscape__", false)
                var x = 0f
                var y = 0f
                Log.i("TAG", "displacementY $displacementY")
                Log.i("TAG", "displacementX $displacementX")
                if (screenLandscape == screenLandscapePrefs) {
                    x = rootWidth * displacementX
                    y = rootHeight * displacementY
                } else {
                    saveButtonPosition(0f, 0f, screenLandscape)
                }
                // Values of 1 or more are clamped to the root size. Negative fractions are not
                // clamped.
                if (x >= rootWidth) x = rootWidth.toFloat()
                if (y >= rootHeight) y = rootHeight.toFloat()
                // -1 is the default returned for a missing key, so the animation is skipped unless
                // both offsets were actually stored. The 800 ms delay runs on the main looper
                // before the 500 ms move.
                if (displacementX != -1f && displacementY != -1f) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        requireView().findViewById<View>(R.id.btn_to_installer).animate()
                            .x(x)
                            .y(y)
                            .setDuration(500)
                            .start()
                    }, 800)
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Configures the WebView after the first URL has been requested in onActivityCreated:
     * JavaScript and DOM storage, cookies, the cache mode from the current connectivity, a chrome
     * client that receives this fragment for file uploads, the download listener, the HTMLOUT
     * bridge and the anonymous WebViewClient that sets the final page behaviour.
     */
    private fun initWebView() {


        val webSettings: WebSettings =
            requireView().findViewById<WebView>(R.id.webview).getSettings()
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
        webSettings.setSupportMultipleWindows(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setNeedInitialFocus(true);
        webSettings.setDomStorageEnabled(true)

        // Removes the "; wv" token that marks a WebView agent and appends a bracketed tag. For
        // example "…(Linux; Android 13; X Build/Y; wv)…" becomes "…(Linux; Android 13; X Build/Y)…
        // [tag]", where tag is the literal in the next statement.
        val originalUserAgent = webSettings.userAgentString
        val updatedUserAgent = originalUserAgent.replace("; wv", "")
        webSettings.userAgentString = updatedUserAgent

        webSettings.userAgentString = "${webSettings.userAgentString} [pdalifeapp]"

        requireView().findViewById<WebView>(R.id.webview).setBackgroundColor(Color.TRANSPARENT)
        webSettings.setAllowFileAccess(false)
        webSettings.setAllowContentAccess(true);
        manager = CookieManager.getInstance()

        manager?.setAcceptCookie(true)
        requireView().findViewById<WebView>(R.id.webview)
            .setWebChromeClient(object : WebChromeClient() {})

        // With Wi-Fi or cellular the normal cache rules apply. Otherwise cached pages are served
        // even when stale and the network is tried only on a miss, so pages visited earlier can
        // still open offline.
        if (isNetworkConnected()) {
            requireView().findViewById<WebView>(R.id.webview).getSettings()
                .setCacheMode(WebSettings.LOAD_DEFAULT)
        } else {
            requireView().findViewById<WebView>(R.id.webview).getSettings()
                .setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)
        }

        requireView().findViewById<WebView>(R.id.webview)
            .setWebChromeClient(MyWebChromeClient(this))



        requireView().findViewById<WebView>(R.id.webview)
            .setWebViewClient(TalviRelWebClient(requireActivity()))

        // Each page download is recorded as a DownloadItem row and handed to
        // WorkManagerDownloadFiles as a one-time job, with the url, the target folder and the file
        // name as input. The folder comes from the "location" preference, with the public Download
        // directory as the default.
        requireView().findViewById<WebView>(R.id.webview)
            .setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->

                var path = Prefs.getString(
                    "location",
                    Environment.getExternalStorageDirectory().toString() + "/Download/"
                )


                var filename = getFileName(url, contentDisposition)

                val inputData = Data.Builder()

                inputData.putString("url", url)
                inputData.putString("path", path)
                inputData.putString("filename", filename)

                // The row is inserted before the job is queued. downloadFiles later reads the
                // database list to pick the next file, so a download whose job is not enqueued
                // right away is still kept.
                App.database!!.downloadDao()
                    .insertUrl(DownloadItem(url, filename, 0, "0", "0"))
                val workRequest: OneTimeWorkRequest =
                    OneTimeWorkRequest.Builder(WorkManagerDownloadFiles::class.java)
                        .setInputData(inputData.build())
                        .addTag("key_worker")
                        .build()
                // dwnsCounter counts requests. It is raised before the work is queued so that the
                // badge updates at once.
                val instance = WorkManager.getInstance(App.appInstance)
                dwnsCounter++
                downloadStatus()
                // observeForever is not tied to the fragment's lifecycle, so state changes are
                // seen even after the view is gone, and downloadStatus then swallows the view
                // errors. On success the counter is reset and downloadFiles continues with the
                // rows left in the database. Cancelled or failed jobs only reset the counter and
                // refresh the badge.
                instance.getWorkInfoByIdLiveData(workRequest.id)
                    .observeForever { workInfo ->
                        if (workInfo != null) {
                            val progress: Data = workInfo.getProgress()
                            val value = progress.getInt(WorkManagerDownloadFiles.ARG_PROGRESS, 0)
                            if (workInfo.state == WorkInfo.State.SUCCEEDED) {
                                dwnsCounter = 0
                                downloadFiles()
                            }
                            if (workInfo.state == WorkInfo.State.CANCELLED) {
                                dwnsCounter = 0
                                downloadStatus()
                            }
                            if (workInfo.state == WorkInfo.State.FAILED) {
                                dwnsCounter = 0
                                downloadStatus()
                            }
                        }
                    }

                // Every download uses the unique name "ANY_WORK" with KEEP, so only one job runs
                // at a time. A request made while another is pending or running is dropped by
                // WorkManager, and its file is reached later through its database row in
                // downloadFiles.
                instance.enqueueUniqueWork(
                    "ANY_WORK",
                    ExistingWorkPolicy.KEEP,
                    workRequest
                );
            }


        // Exposes MyJavaInterface to page scripts as window.HTMLOUT, holding references to the
        // toolbar views it updates. The scripts injected in onLoadResource and onPageFinished call
        // its processHTML.
        requireView().findViewById<WebView>(R.id.webview).addJavascriptInterface(
            MyJavaInterface(
                requireContext(),
                requireActivity(),
                this@WebViewFragment.requireView().findViewById(R.id.img_person),
                this@WebViewFragment.requireView().findViewById(R.id.img_bell),
                this@WebViewFragment.requireView().findViewById(R.id.img_envelopment),
                this@WebViewFragment.requireView().findViewById(R.id.webview),
                this@WebViewFragment.requireView().findViewById(R.id.sign_item),
                this@WebViewFragment.requireView().findViewById(R.id.txt_notify_count),
                this@WebViewFragment.requireView().findViewById(R.id.txt_message_count),
                urlTalviRelHost
            ),
            "HTMLOUT"
        )

        requireView().findViewById<WebView>(R.id.webview).getSettings().setJavaScriptEnabled(true);
        // Final WebViewClient, replacing the TalviRelWebClient set just above. It persists
        // cookies, tracks the section flag, feeds the page header to the JavaScript bridge, resets
        // the toolbar on logout and routes non-web links to other apps.
        requireView().findViewById<WebView>(R.id.webview)
            .setWebViewClient(object : WebViewClient() {
                override fun onPageStarted(v: WebView, urls: String, fav: Bitmap?) {
                    super.onPageStarted(v, urls, fav)

                    CookieManager.getInstance().flush()

                    Log.d(
                        TAG,
                        "onPageStarted: " + urls
                    )

                    // "psp" becomes "psp" for any URL containing /psp/igry/ and "null" for every
                    // other page start, so the flag always describes the page that is loading.
                    if(urls.contains("/psp/igry/")){
                        Prefs.putString("psp", "psp")
                    }
                    else {
                        Prefs.putString("psp", "null")
                    }


                }

                override fun onLoadResource(v: WebView, urls: String) {
                    super.onLoadResource(v, urls)

                    CookieManager.getInstance().flush()

                    Log.d(
                        TAG,
                        "onLoadResource: " + urls
                    )

                    // Runs on every resource load, so the bridge may be called many times per
                    // page. The script sends the inner HTML of the first element with the class
                    // header-user, wrapped in a head tag. When the page has no such element,
                    // indexing [0] gives undefined and the script throws inside the page, so
                    // processHTML is not called.
                    v.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByClassName('header-user')[0].innerHTML+'</head>');");

                    // Only the exact address urlTalviRelHost + "logout", without a trailing slash,
                    // counts as a logout. It hides the user icons and counters, shows the sign-in
                    // icon and stores the signed-out state that onActivityCreated reads on the
                    // next start. onPageFinished repeats the same reset for the main page URL.
                    if (urls == "${urlTalviRelHost}logout") {
                        var imgPerson: ImageView? =
                            this@WebViewFragment.requireView()
                                .findViewById(R.id.img_person)
                        var imgBell: ImageView? =
                            this@WebViewFragment.requireView().findViewById(R.id.img_bell)
                        var imgEnvelopment: ImageView? =
                            this@WebViewFragment.requireView()
                                .findViewById(R.id.img_envelopment)

                        var signItem = this@WebViewFragment.requireView()
                            .findViewById<ImageView>(R.id.sign_item)

                        val txt_notify_count = this@WebViewFragment.requireView()
                            .findViewById<TextView>(R.id.txt_notify_count)
                        val txt_message_count = this@WebViewFragment.requireView()
                            .findViewById<TextView>(R.id.txt_message_count)

                        imgPerson!!.visibility = View.GONE
                        imgBell!!.visibility = View.INVISIBLE
                        imgEnvelopment!!.visibility = View.INVISIBLE
                        signItem.visibility = View.VISIBLE
                        txt_message_count.visibility = View.INVISIBLE
                        txt_notify_count.visibility = View.INVISIBLE
                        Prefs.putString("logout", "visible")
                        Prefs.putString("user", "gone")
                        Prefs.putString("signout", "ok")
                    }
                }

                override fun onPageFinished(v: WebView, url: String) {
                    super.onPageFinished(v, url)
                    CookieManager.getInstance().flush()
                    Log.d(
                        TAG,
                        "onPageFinished: " + url
                    )
                    Log.d(
                        TAG,
                        "urlTalviRelHost: $urlTalviRelHost"
                    )
                    v.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByClassName('header-user')[0].innerHTML+'</head>');")

                    if (url == "${urlTalviRelHost}logout") {
                        var imgPerson: ImageView? =
                            this@WebViewFragment.requireView()
                                .findViewById(R.id.img_person)
                        var imgBell: ImageView? =
                            this@WebViewFragment.requireView().findViewById(R.id.img_bell)
                        var imgEnvelopment: ImageView? =
                            this@WebViewFragment.requireView()
                                .findViewById(R.id.img_envelopment)
                        var signItem = this@WebViewFragment.requireView()
                            .findViewById<ImageView>(R.id.sign_item)
                        val txt_notify_count = this@WebViewFragment.requireView()
                            .findViewById<TextView>(R.id.txt_notify_count)
                        val txt_message_count = this@WebViewFragment.requireView()
                            .findViewById<TextView>(R.id.txt_message_count)

                        imgPerson!!.visibility = View.GONE
                        imgBell!!.visibility = View.INVISIBLE
                        imgEnvelopment!!.visibility = View.INVISIBLE
                        txt_message_count.visibility = View.INVISIBLE
                        txt_notify_count.visibility = View.INVISIBLE
                        signItem.visibility = View.VISIBLE
                        Prefs.putString("logout", "visible")
                        Prefs.putString("user", "gone")
                        Prefs.putString("signout", "ok")
                    }

                }

                override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean {
                    Log.d(TAG, "shouldOverrideUrlLoading: " + url)
                    if (url.startsWith("http://") || url.startsWith("https://")) {

                        v.loadUrl(url)
                        return true
                    }
                    try {
                        var replaced = url.replace("intent", "https")
                        Log.d(TAG, "replaced: $replaced")
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(replaced))
                        this@WebViewFragment.startActivity(intent)
                    } catch (e: Exception) {
                        Log.i(TAG, "shouldOverrideUrlLoading Exception:" + e)
                    }
                    return true
                }

                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    Log.d(
                        TAG,
                        "onReceivedHttpError: " + errorResponse?.statusCode
                    )
                    if (errorResponse != null && errorResponse.statusCode == 404) {
                        val url: String = view?.url!!
                        if (url.contains("www.googleapis.com")) {
                            this@WebViewFragment.requireView().findViewById<WebView>(R.id.webview)
                                .loadUrl(urlTalviRelHost)
                        }
                    }


                }

                // Logs the SSL error without calling super, proceed or cancel on the handler.
                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?
                ) {
                    Log.d(
                        TAG,
                        "onReceivedError3: " + error
                    )


                }
            })
    }

    /**
     * Bridge object called from page JavaScript. It is a nested class without access to the
     * fragment, so everything it touches is passed in through the constructor. TAG here is the
     * companion constant.
     */
    class MyJavaInterface(
        var context: Context,
        var fragmentActivity: FragmentActivity,
        var img_person: ImageView,
        var img_bell: ImageView,
        var img_envelopment: ImageView,
        var webview: WebView,
        var sign_item: ImageView,
        var txt_notify_count: TextView,
        var txt_message_count: TextView,
        var urlTalviRelHost: String
    ) {
        /**
         * JavascriptInterface methods run on a WebView background thread, and this one hands the
         * work to a new thread. Jsoup parsing happens off the UI thread, and every view change is
         * posted with runOnUiThread.
         */
        @JavascriptInterface
        fun processHTML(html: String?) {
            Thread {
                val jsoup = Jsoup.parse(html)
                val img = jsoup.getElementById("m-app-user_avatar")
                val elNotifyCount = jsoup.getElementById("m-app-noty_counter")
                val elMessageCount = jsoup.getElementById("m-app-msg_counter")
                Log.d(
                    TAG,
                    "processHTML: " + html
                )

                // Nothing is updated unless "signout" is "no", which is set only when the sign-in
                // icon is tapped and cleared to "ok" on logout.
                if (Prefs.getString("signout", "") == "no") {
                    fragmentActivity.runOnUiThread(Runnable {

                        // A counter is shown only when its element exists and its text is neither
                        // empty nor "0". For example "3" shows "3", while "0" or a missing element
                        // hides the badge.
                        if (elNotifyCount != null) {
                            if (elNotifyCount.text() != "0" && elNotifyCount.text()
                                    .isNotEmpty()
                            ) {

                                txt_notify_count.text = elNotifyCount.text()
                                txt_notify_count.visibility = View.VISIBLE

                            } else {
                                txt_notify_count.visibility = View.INVISIBLE
                            }
                        } else {
                            txt_notify_count.visibility = View.INVISIBLE
                        }
                        if (elMessageCount != null) {
                            if (elMessageCount.text() != "0" && elMessageCount.text()
                                    .isNotEmpty()
                            ) {


                                txt_message_count.text = elMessageCount.text()
                                txt_message_count.visibility = View.VISIBLE
                            } else {
                                txt_message_count.visibility = View.INVISIBLE
                            }
                        } else {
                            txt_message_count.visibility = View.INVISIBLE
                        }

                    })

                    // A non-empty avatar src means a signed-in user: the user icons are shown, the
                    // sign-in icon is hidden and the "logout" and "user" preferences that startup
                    // reads are stored. An empty src hides the user icons and reloads the site
                    // root. With no avatar element at all, the icons are left as they are.
                    if (img != null && img.attr("src") != null) {
                        if (img.attr("src").isNotEmpty()) {
                            fragmentActivity.runOnUiThread(Runnable {
                                img_person.visibility = View.VISIBLE
                                img_bell.visibility = View.VISIBLE
                                img_envelopment.visibility = View.VISIBLE
                                sign_item.visibility = View.GONE
                                try {
                                    // A src containing "http" is loaded as given. Anything else is
                                    // treated as relative to the site, so "img/a.png" becomes
                                    // urlTalviRelHost + "img/a.png". Glide errors here are
                                    // ignored.
                                    if (img.attr("src")
                                            .contains("http")
                                    ) {
                                        Glide.with(context)
                                            .load(
                                                img.attr("src")
                                            )
                                            .into(
                                                img_person
                                            )
                                    } else {
                                        Glide.with(context)
                                            .load(
                                                urlTalviRelHost+img.attr("src")
                                            )
                                            .into(
                                                img_person
                                            )
                                    }
                                } catch (ignored: Exception) {

                                }
                                Prefs.putString("logout", "gone")
                                Prefs.putString("user", "visible")
                            })
                        } else {
                            fragmentActivity.runOnUiThread {
                                img_person.visibility = View.GONE
                                img_bell.visibility = View.INVISIBLE
                                img_envelopment.visibility = View.INVISIBLE
                                txt_message_count.visibility = View.INVISIBLE
                                txt_notify_count.visibility = View.INVISIBLE
                                this.webview.loadUrl(urlTalviRelHost)
                            }
                        }
                    }

                }


            }.start()
        }
    }

    /**
     * Works through the DownloadItem table one job at a time: it takes the first row, runs it
     * under the same unique name "ANY_WORK", and calls itself again after each success. The chain
     * stops only when the table is empty, so a row that stays in the table is requested again.
     */
    private fun downloadFiles() {

        var allDownloadsCount = App.database?.downloadDao()?.allDownloads?.size
        // The !! throws if App.database is null. Otherwise the badge shows the number of stored
        // rows.
        dwnsCounter = allDownloadsCount!!
        downloadStatus()

        if (allDownloadsCount != 0) {
            val inputData = Data.Builder()
            inputData.putString("url", App.database!!.downloadDao().allDownloads.get(0).fileUrl)
            inputData.putString(
                "path",
                Prefs.getString(
                    "location",
                    Environment.getExternalStorageDirectory().toString() + "/Download/"
                )
            )
            inputData.putString(
                "filename",
                App.database!!.downloadDao().allDownloads.get(0).fileName
            )
            val workRequest: OneTimeWorkRequest =
                OneTimeWorkRequest.Builder(WorkManagerDownloadFiles::class.java)
                    .setInputData(inputData.build())
                    .addTag("key_worker")
                    .build()
            val instance = WorkManager.getInstance(App.appInstance)
            // Each recursion adds another observeForever observer for its own job id. A success
            // recounts the rows and moves on. A cancel or failure sets the count to 0 and stops
            // the chain, leaving any remaining rows in the table.
            instance.getWorkInfoByIdLiveData(workRequest.id)
                .observeForever { workInfo ->
                    if (workInfo != null) {
                        val progress: Data = workInfo.getProgress()
                        val value = progress.getInt(WorkManagerDownloadFiles.ARG_PROGRESS, 0)
                        Log.d("workManager", "$progress")
                        Log.d("workManager", "$value")
                        Log.d("workManager", "${workInfo.id}")
                        if (workInfo.state == WorkInfo.State.SUCCEEDED) {
                            dwnsCounter = App.database!!.downloadDao().allDownloads.size
                            allDownloadsCount = App.database!!.downloadDao().allDownloads.size
                            downloadStatus()
                            Log.d(TAG, "three")
                            downloadFiles()
                        }
                        if (workInfo.state == WorkInfo.State.CANCELLED) {
                            dwnsCounter = 0
                            allDownloadsCount = 0
                            downloadStatus()
                        }
                        if (workInfo.state == WorkInfo.State.FAILED) {
                            dwnsCounter = 0
                            allDownloadsCount = 0
                            downloadStatus()
                        }
                    }
                }

            instance.enqueueUniqueWork(
                "ANY_WORK",
                ExistingWorkPolicy.KEEP,
                workRequest
            );
        } else {
            dwnsCounter = 0
            downloadStatus()
        }


    }

    /**
     * Refreshes the loading views from dwnsCounter each time the screen returns, because downloads
     * may have advanced while it was hidden.
     */
    override fun onResume() {
        super.onResume()
        isLoading()
    }

    /**
     * Before API 23 it uses NetworkInfo and needs a connected Wi-Fi or mobile network. From API 23
     * it checks the active network's transports. In both cases Ethernet or other transports alone
     * count as offline. getNetworkCapabilities can return null, and the !! then throws.
     */
    private fun isNetworkConnected(): Boolean {


        val connectivityManager =
            requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null) {
                if (networkInfo.isConnected &&
                    (networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_MOBILE)
                ) {
                    return true
                }
            }
        } else {
            val nw = connectivityManager.activeNetwork ?: return false
            val actNw = connectivityManager.getNetworkCapabilities(nw)!!
            return when {
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                else -> false
            }
        }


        return false
    }


    /**
     * Swaps the installer button's background, resizes it through animResize with the values 56f
     * and 750, and restores its saved position. onActivityCreated schedules it after a six-second
     * delay.
     */
    private fun animationLoaderButton() {
        requireView().findViewById<FrameLayout>(R.id.btn_to_installer)
            .setBackgroundResource(R.drawable.bg_btn_loader_2)
        animResize(this@WebViewFragment.requireView().findViewById(R.id.btn_to_installer), 56f, 750)
        getButtonPosition()
    }

    /**
     * Switches the footer to its loading frame and writes dwnsCounter into perc. Any value other
     * than 0, negative ones included, installs and enables the badge and shows txt_count. 0
     * disables the badge and hides txt_count. All exceptions are swallowed, including those from
     * requireView() after the view is destroyed and from drawerToggle before it is created.
     */
    fun downloadStatus() {
        try {
            requireView().findViewById<LinearLayout>(R.id.ll).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.frame_loading).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.perc).text = dwnsCounter.toString()

            if (dwnsCounter.toString() != "0") {
                drawerToggle!!.drawerArrowDrawable = badgeDrawable!!
                badgeDrawable!!.setText(dwnsCounter.toString())
                badgeDrawable?.isEnabled = true
                requireView().findViewById<TextView>(R.id.txt_count).visibility = View.VISIBLE

                requireView().findViewById<TextView>(R.id.txt_count).text =
                    dwnsCounter.toString()

            } else {
                badgeDrawable?.isEnabled = false
                requireView().findViewById<TextView>(R.id.txt_count).visibility = View.GONE
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * dwnsCounter above 0 shows frame_loading in place of ll. Otherwise ll is shown. The result
     * reflects the counter even when the view updates fail.
     */
    private fun isLoading(): Boolean {
        val loading = dwnsCounter > 0
        try {
            if (loading) {
                requireView().findViewById<LinearLayout>(R.id.ll).visibility = View.INVISIBLE
                requireView().findViewById<FrameLayout>(R.id.frame_loading).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.ll).visibility = View.VISIBLE
                requireView().findViewById<FrameLayout>(R.id.frame_loading).visibility = View.INVISIBLE
            }
        } catch (ignored: Exception) {
        }
        return loading
    }

    /**
     * Polls FileDownloader every 500 ms (period 5 times 100) and copies the percentage into
     * progressBar on the UI thread until it reaches 100 or the thread is interrupted. Only index
     * slot of each array is used. The percentage is soFar*100/total, so 512 of 2048 bytes gives
     * 25. It stays unchanged while total is still 0.
     */
    private fun getPercent(id: Int, filename: String) {
        requireView().findViewById<ProgressBar>(R.id.progressBar).setProgress(0)
        val percents = IntArray(255)
        val timestamps = LongArray(255)
        val bytes = LongArray(255)
        val oldBytes = LongArray(255)
        val speeds = LongArray(255)
        var fileName: Any? = ""
        val period = 5
        val slot = 1
        // Polls the task's progress and mirrors it in the progress bar
        val pt = object : Thread() {
            override fun run() {
                while (percents[slot] < 100 && !isInterrupted) {
                    val soFar = FileDownloader.getImpl().getSoFar(id)
                    val total = FileDownloader.getImpl().getTotal(id)
                    val now = System.currentTimeMillis()
                    if (timestamps[slot] != 0L && now > timestamps[slot]) {
                        // Bytes per second since the previous poll: 50 000 new bytes over 500 ms
                        // gives 100 000. The first poll, with timestamp 0, is skipped.
                        speeds[slot] = (soFar - oldBytes[slot]) * 1000 / (now - timestamps[slot])
                    }
                    oldBytes[slot] = soFar
                    bytes[slot] = total
                    timestamps[slot] = now
                    if (total > 0) percents[slot] = (soFar * 100 / total).toInt()
                    fileName = filename
                    val percent = percents[slot]
                    activity?.runOnUiThread {
                        view?.findViewById<ProgressBar>(R.id.progressBar)?.progress = percent
                    }
                    try {
                        sleep(period * 100L)
                    } catch (e: InterruptedException) {
                        return
                    }
                }
            }
        }
        pt.start()
    }


    /**
     * Binds the toggle to this fragment's drawer and toolbar. The view must already exist, so it
     * is called only from onActivityCreated.
     */
    private fun setupDrawerToggle(): ActionBarDrawerToggle {
        return ActionBarDrawerToggle(
            requireActivity(),
            this@WebViewFragment.requireView().findViewById(R.id.drawer_layout),
            this@WebViewFragment.requireView().findViewById(R.id.toolbar),
            R.string.drawer_open,
            R.string.drawer_close
        )
    }

    /**
     * The NavigationView belongs to the activity, and this fragment becomes its item listener,
     * which replaces any earlier listener.
     */
    private fun setNavigationViewListener() {
        val navigationView = requireActivity().findViewById<NavigationView>(R.id.nvView)
        navigationView.setNavigationItemSelectedListener(this)
    }

    /**
     * Web sections load a path under urlTalviRelHost, or an external news page, and close the
     * drawer. The downloads and apps entries open other screens through baseActivity. Every entry
     * except the PSP one sets "psp" to "null", and the PSP entry sets it to "psp".
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                Toast.makeText(this@WebViewFragment.requireContext(), "click", Toast.LENGTH_SHORT)
                    .show()
                if (this@WebViewFragment.requireView().findViewById<FrameLayout>(R.id.lin_click)
                        .isShown
                ) {
                    this@WebViewFragment.requireView().findViewById<FrameLayout>(R.id.lin_click).visibility =
                        View.GONE
                }
                val drawer: DrawerLayout? = this@WebViewFragment.requireView().findViewById(R.id.drawer_layout)
                drawer?.openDrawer(Gravity.LEFT)
            }
            R.id.android_item -> {
                Prefs.putString("psp", "null")
                val webview: WebView? = this@WebViewFragment.requireView().findViewById(R.id.webview)
                webview?.loadUrl("${urlTalviRelHost}android/igry/")
                val drawer: DrawerLayout? = this@WebViewFragment.requireView().findViewById(R.id.drawer_layout)
                drawer?.closeDrawer(Gravity.LEFT)
            }
            R.id.apple_item -> {
                Prefs.putString("psp", "null")
                val webview: WebView? = this@WebViewFragment.requireView().findViewById(R.id.webview)
                webview?.loadUrl("${urlTalviRelHost}ios/igry/")
                val drawer: DrawerLayout? = this@WebViewFragment.requireView().findViewById(R.id.drawer_layout)
                drawer?.closeDrawer(Gravity.LEFT)
            }
            R.id.downloadable_item -> {
                Prefs.putString("psp", "null")
                val drawer: DrawerLayout? = requireActivity().findViewById(R.id.drawer_layout)
                drawer?.closeDrawer(Gravity.LEFT)
                baseActivity
                    .navigateToScreen(Activity.Files.Fragment.DOWNLOADS)
            }
            R.id.gadgets_item -> {
                Prefs.putString("psp", "null")
                val webview: WebView? = this@WebViewFragment.requireView().findViewById(R.id.webview)
                webview?.loadUrl("https://gadgets-news.example/devices")
                val drawer: DrawerLayout? = this@WebViewFragment.requireView().findViewById(R.id.drawer_layout)
                drawer?.closeDrawer(Gravity.LEFT)
            }

            R.id.load_item -> {
                val drawer: DrawerLayout? = requireActivity().findViewById(R.id.drawer_layout)
                drawer?.closeDrawer(Gravity.LEFT)
                baseActivity
                    .navigateToScreen(Activity.Files.Fragment.APPS)
            }
            R.id.news_item -> {
                Prefs.putString("psp", "null")
                val webview: WebView? = this@WebViewFragment.requireView().findViewById(R.id.webview)
                webview?.loadUrl("https://gadgets-news.example/")
                val drawer: DrawerLayout? = this@WebViewFragment.requireView().findViewById(R.id.drawer_layout)
                drawer?.closeDrawer(Gravity.LEFT)
            }
            R.id.ps_item -> {
                Prefs.putString("psp", "null")
                val webview: WebView? = this@WebViewFragment.requireView().findViewById(R.id.webview)
                webview?.loadUrl("${urlTalviRelHost}ps/igry/")
                val drawer: DrawerLayout? = this@WebViewFragment.requireView().findViewById(R.id.drawer_layout)
                drawer?.closeDrawer(Gravity.LEFT)
            }
            R.id.psp_item -> {
                Prefs.putString("psp", "psp")
                val webview: WebView? = this@WebViewFragment.requireView().findViewById(R.id.webview)
                webview?.loadUrl("${urlTalviRelHost}psp/igry/")
                val drawer: DrawerLayout? = this@WebViewFragment.requireView().findViewById(R.id.drawer_layout)
                drawer?.closeDrawer(Gravity.LEFT)
            }
        }
        // Returning false tells NavigationView not to mark the tapped item as selected.
        return false
    }

    /**
     * Fetches the update JSON from urlTalviRelHost + "apk/json/" on a background thread. Its lines
     * are joined without separators, which JSON parsing tolerates. "file" goes to downloadPath for
     * install. Network, JSON or missing-key errors are only printed, and the banner stays hidden.
     */
    private fun updateCheck() {
        val t: Thread = Thread(Runnable {
            try {
                val url = URL("${urlTalviRelHost}apk/json/")
                val scan = Scanner(url.openStream())
                var str = ""
                scan.use { while (scan.hasNext()) str = str + scan.nextLine() }
                val obj = JSONObject(str)
                downloadPath = obj.getString("file")
                val changelist = obj.getString("changelist")
                val version = obj.getString("version")
                val ui = baseActivity.uiHandler
                ui.post(object : Runnable {
                    override fun run() {
                        if ((this@WebViewFragment.requireView().findViewById<View>(R.id.oldver) != null && this@WebViewFragment.requireView().findViewById<View>(R.id.desc) != null)) {
                            this@WebViewFragment.requireView().findViewById<TextView>(R.id.newver)
                                .setText(version)
                            this@WebViewFragment.requireView().findViewById<TextView>(R.id.oldver)
                                .setText("2.5.9")
                            this@WebViewFragment.requireView().findViewById<TextView>(R.id.desc)
                                .setText(changelist)
                            val timestamp: String = obj.getString("timestamp")
                            val currentTimestamp: String = getString(R.string.timestamp)
                            // Both timestamps are parsed as floats and compared numerically, so a
                            // local "12" against a remote "13" shows the banner, while equal
                            // values do not. testUpdate forces the banner to show regardless of
                            // the timestamps.
                            if (currentTimestamp.toFloat() < timestamp.toFloat() || testUpdate) {
                                this@WebViewFragment.requireView().findViewById<View>(R.id.fr)
                                    .setVisibility(View.VISIBLE)
                                requireView().findViewById<Button>(R.id.btn_upd_apply).setOnClickListener(
                                    View.OnClickListener { v: View? -> install() })
                                requireView().findViewById<Button>(R.id.btn_upd_ignore).setOnClickListener(
                                    View.OnClickListener { v: View? -> ignore() })
                            }
                        }
                    }
                })
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }
        })
        t.start()
    }

    /**
     * Hides the banner and downloads the file at downloadPath into the "location" folder with
     * FileDownloader, then opens the APK installer when it completes. If the update check never
     * set downloadPath, the !! throws, and the catch shows the download-error toast.
     */
    fun install() {
        this@WebViewFragment.requireView().findViewById<View>(R.id.fr).setVisibility(View.GONE)
        try {
            val path = Prefs.getString(
                "location",
                Environment.getExternalStorageDirectory().toString() + "/Download/"
            ) + getFileName(
                downloadPath!!
            )
            FileDownloader.getImpl().create(downloadPath)
                .setPath(path)
                .addHeader("x-downloader", "pdalifeapp")
                .setListener(object : FileDownloadListener() {
                    lateinit var fname: String
                    override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                    }

                    // Registers the running task's name, id and path with the application object,
                    // and the completed and error callbacks remove them again. fname is a lateinit
                    // that is assigned only here.
                    override fun started(task: BaseDownloadTask) {
                        dwnsCounter++
                        fname = getFileName(downloadPath!!)
                        Log.i("TAG", "add fname = $fname")
                        this@WebViewFragment.app.addNameDownload(fname)
                        this@WebViewFragment.app.addIdDownload(task.id)
                        this@WebViewFragment.app.addPathDownload(path)
                    }

                    override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {

                    }

                    override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}
                    // The counter is lowered and the loading views refreshed before the installer
                    // opens.
                    override fun completed(task: BaseDownloadTask) {
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.download_update_complete),
                            Toast.LENGTH_LONG
                        ).show()
                        dwnsCounter--
                        isLoading()
                        try {
                            Log.i("TAG", "remNamev fname = $fname")
                            this@WebViewFragment.app
                                .removeNameDownload(fname)
                            this@WebViewFragment.app
                                .removeIdDownload(task.id)
                            this@WebViewFragment.app
                                .removePathDownload(path)
                        } catch (ignored: Exception) {
                        }
                        val apk = File(path)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                val contentUri = FileProvider.getUriForFile(
                                    this@WebViewFragment.requireContext(),
                                    "com.talvirel.installer.provider",
                                    apk
                                )
                                val i = Intent(Intent.ACTION_VIEW)
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                i.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                                i.setData(contentUri)
                                this@WebViewFragment.startActivity(i)
                            } catch (e: Exception) {
                                Toast.makeText(
                                    this@WebViewFragment.requireContext(),
                                    getString(R.string.error_installing_update),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } else {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.setDataAndType(
                                Uri.fromFile(apk),
                                "application/vnd.android.package-archive"
                            )
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                        }
                    }

                    // A failed download shows a toast, lowers the counter and drops the task's
                    // bookkeeping entries.
                    override fun error(task: BaseDownloadTask, e: Throwable) {
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.error_downloading_update),
                            Toast.LENGTH_LONG
                        ).show()
                        dwnsCounter--
                        isLoading()
                        this@WebViewFragment.app.removeNameDownload(fname)
                        this@WebViewFragment.app.removeIdDownload(task.id)
                        this@WebViewFragment.app.removePathDownload(path)
                    }

                    override fun warn(task: BaseDownloadTask) {}
                }).start()
        } catch (ignored: Exception) {
            Toast.makeText(
                requireContext(),
                getString(R.string.error_downloading_update),
                Toast.LENGTH_LONG
            ).show()
            ignored.printStackTrace()
        }
    }

    /**
     * Hides the banner with INVISIBLE, so it keeps its layout space, where install uses GONE.
     */
    fun ignore() {
        this@WebViewFragment.requireView().findViewById<View>(R.id.fr).setVisibility(View.INVISIBLE)
    }

    private var positionX = 0f
    private var positionY = 0f
    /**
     * The setter is private, so only this class can switch on the forced banner display checked in
     * updateCheck.
     */
    var testUpdate = false
        private set

    /**
     * Download URL of the update APK, written by the updateCheck thread and read by install. It
     * stays null until the check succeeds.
     */
    var downloadPath: String? = null


    /**
     * Returns true when the WebView had history and went back one page. False lets the caller
     * handle the back press itself.
     */
    override fun webBack(): Boolean {
        if (this@WebViewFragment.requireView().findViewById<WebView>(R.id.webview).canGoBack()) {
            this@WebViewFragment.requireView().findViewById<WebView>(R.id.webview).goBack()
            return true
        }
        return false
    }

    /**
     * A callback that is still pending receives null, which ends the page's earlier file request
     * before the new callback replaces it.
     */
    override fun setUploadMsg(filePathCallback: ValueCallback<Array<Uri>>) {
        if (uploadMessage != null) {
            uploadMessage!!.onReceiveValue(null)
            uploadMessage = null
        }
        uploadMessage = filePathCallback
    }

    /**
     * On API 21 and above, any activity result answers the pending upload: a single Uri from
     * dataString when the file chooser returned OK, and null otherwise. If the chooser returned OK
     * but no callback is waiting, the method returns early and skips the request-200 handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var results: Array<Uri>? = null
            if ((resultCode == AppCompatActivity.RESULT_OK) && (requestCode == REQUEST_SELECT_FILE)) {
                if (uploadMessage == null) return
                if (intent != null)
                    intent.dataString?.let {
                        results = arrayOf(Uri.parse(it))
                    }
            }
            uploadMessage?.onReceiveValue(results)
            uploadMessage = null
        }
        // Request 200 loads the returned "url" extra. A missing extra also becomes the text "null"
        // through toString(), so both a missing extra and the literal value "null" are skipped.
        if (requestCode==200){
            Log.d(TAG, "onActivityResult: "+intent?.extras?.getString("url"))
            if(intent?.extras?.getString("url").toString()!="null")
              this@WebViewFragment.requireView().findViewById<WebView>(R.id.webview)
                    .loadUrl(intent?.extras?.getString("url").toString())

        }


    }


    /**
     * Re-applies the saved button position using the new orientation, which resets the stored
     * offsets when the orientation differs from the one they were saved in.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        getButtonPosition()
        super.onConfigurationChanged(newConfig)
    }


}

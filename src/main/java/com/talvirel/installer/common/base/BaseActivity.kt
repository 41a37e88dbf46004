/*
 * Base activity that starts analytics and ads, then leads the user through the storage and
 * unknown-sources settings screens, one after another. Each screen is opened with a request code,
 * and the next step is decided in onActivityResult. navigateToScreen either launches another
 * activity or swaps a fragment into R.id.root, and it records each key in a process-wide screen
 * list. onBackPressed shrinks that list, and when one screen or fewer remains it needs a second
 * press within two seconds. fm is set at the end of onCreate, and the fragment helpers depend on
 * it.
 */
package com.talvirel.installer.common.base

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.OnBackStackChangedListener
import com.blankj.swipepanel.SwipePanel
import com.google.android.gms.ads.MobileAds
import com.jakewharton.processphoenix.ProcessPhoenix
import com.talvirel.installer.App
import com.talvirel.installer.R
import com.talvirel.installer.common.Activity
import com.talvirel.installer.common.TypeNavigate
import com.talvirel.installer.common.dp
import com.talvirel.installer.ui.files.ActivityActiveDownloaded
import com.talvirel.installer.ui.files.FileManagerActivity
import com.talvirel.installer.ui.files.InstallingApksFragment
import com.talvirel.installer.ui.files.SearchActivity
import com.talvirel.installer.ui.files.UnpackCacheFragment
import com.talvirel.installer.ui.files.settings.SettingsFragment
import com.talvirel.installer.ui.web.WebViewFragment
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

/**
 * With the default contentLayoutId of 0, AppCompatActivity sets no layout, so subclasses must
 * provide their own view.
 */
open class BaseActivity(contentLayoutId: Int = 0) : AppCompatActivity(contentLayoutId),
    OnBackStackChangedListener {

    /**
     * Assigned in onCreate; any navigation or back-stack call before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fm: FragmentManager
    private var mContext: Context? = null
    /**
     * Set by a back press when one screen or fewer is recorded, and cleared again 2000 ms later by
     * a delayed task.
     */
    private var doubleBackToExitPressedOnce = false

    companion object {
        /**
         * Lives in the companion, so one list is shared by every BaseActivity instance in the
         * process and survives activity recreation. It grows by one per navigateToScreen call,
         * shrinks by one per accepted back press, and starts again at the web view.
         */
        private var screenList = ArrayList<String>()
    }

    /**
     * Created on first access only, bound to the main looper, so anything posted through it runs
     * on the UI thread.
     */
    val uiHandler: Handler by lazy {
        Handler(mainLooper)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this

        // Analytics is activated and auto-tracking enabled in every onCreate of every subclass,
        // not once per process.
        val config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build()
        YandexMetrica.activate(applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(application)

        // The completion callback only logs each adapter's description, initialization state and
        // latency; nothing waits on it.
        MobileAds.initialize(App.appInstance) { initializationStatus ->
            for ((key, value) in initializationStatus.adapterStatusMap) {
                Log.i("TAG", "key $key value description ${value.description}")
                Log.i("TAG", "key $key value initializationState ${value.initializationState}")
                Log.i("TAG", "key $key value latency ${value.latency}")
            }
        }

        // On API 30+ all-files access is requested through settings with code 2296. The
        // unknown-sources prompt is deferred to onActivityResult so that the two settings screens
        // do not open at once; with all-files access already granted it opens here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Read before readWriteRequest, so the branch below depends on the state at entry.
            val result = Environment.isExternalStorageManager()

            readWriteRequest()

            if (!result) {
                // The package-specific intent is tried first; any exception while starting it
                // falls back to the generic all-files settings action without package data, still
                // using code 2296.
                try {
                    val intent = Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION")
                    intent.addCategory("android.intent.category.DEFAULT")
                    intent.data = Uri.parse(String.format("package:%s", applicationContext.packageName))

                    startActivityForResult(intent, 2296)
                } catch (e: Exception) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION

                    startActivityForResult(intent, 2296)
                }
            } else if (!App.appInstance.packageManager.canRequestPackageInstalls()) {
                startActivityForResult(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        .setData(Uri.parse(String.format("package:%s", App.appInstance.packageName))), 1234)
            }
        } else {
            readWriteRequest()

            // canRequestPackageInstalls exists only from API 26, so older devices skip the
            // unknown-sources prompt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!App.appInstance.packageManager.canRequestPackageInstalls()) {
                    startActivityForResult(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(
                            Uri.parse(
                                String.format("package:%s", App.appInstance.packageName)
                            )
                        ), 1234)
                }
            }
        }

        // startActivityForResult does not stop onCreate, so fm is assigned and the listener is
        // registered even while a settings screen is opening.
        fm = supportFragmentManager
        fm.addOnBackStackChangedListener(this)
    }

    /**
     * Asks for both storage permissions together if either one is missing. The result goes to
     * onRequestPermissionsResult with code 1, not to onActivityResult.
     */
    private fun readWriteRequest() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), 1
            )
        }
    }

    /**
     * Keys are matched by equality against the Activity constants. WEB_VIEW resets the list and
     * the fragment stack. SEARCH, APPS and DOWNLOADS start activities with no transition
     * animation. The other three fragment keys are pushed onto the back stack. Every key,
     * including FILE_MANAGER, is then appended to screenList. For example, WEB_VIEW followed by
     * SETTINGS leaves the list as [WEB_VIEW, SETTINGS], size 2.
     */
    fun navigateToScreen(key: TypeNavigate, bundle: Bundle? = null) {
        Log.i("TAG", "to navigate: $key")
        if (screenList.isNotEmpty()) {
            Log.i("TAG", "current key: ${screenList.last()}")
        }


        when {
            key == Activity.Web.Fragment.WEB_VIEW -> {
                // Cleared before the append at the end, so after a web-view navigation the list
                // holds exactly one entry.
                screenList.clear()
                fragmentToTop(WebViewFragment(), bundle, key)
            }
            key == Activity.Web.Fragment.SEARCH -> {
                // Any result with code 200 reaches onActivityResult, which acts only on 2296 and
                // 1234.
                startActivityForResult(Intent(this, SearchActivity::class.java), 200)
                overridePendingTransition(0, 0)
            }
            key == Activity.Files.Fragment.APPS -> {
                startActivity(Intent(this, FileManagerActivity::class.java))
                overridePendingTransition(0, 0)
            }
            key == Activity.Files.Fragment.DOWNLOADS -> {
                startActivity(Intent(this, ActivityActiveDownloaded::class.java))
                overridePendingTransition(0, 0)
            }
            key == Activity.Files.Fragment.UNPACKER_CACHE -> {
                val fragment = UnpackCacheFragment()
                fragment.arguments = bundle
                fragmentToBackStack(fragment, key)
            }
            key == Activity.Files.Fragment.INSTALL_APKS_FILE -> {
                val fragment = InstallingApksFragment()
                fragment.arguments = bundle
                fragmentToBackStack(fragment, key)
            }
            key == Activity.Files.Fragment.SETTINGS -> {
                val fragment = SettingsFragment()
                fragment.arguments = bundle
                fragmentToBackStack(fragment, key)
            }
            key == Activity.Files.Fragment.FILE_MANAGER -> {
            }
        }

        // Uses the key's toString, so the recorded entries are the same strings used as fragment
        // tags.
        screenList.add(key.toString())
    }

    /**
     * Existing arguments are kept when bundle is null. The fragment replaces R.id.root without a
     * back-stack entry, so a back press cannot pop it.
     */
    private fun fragmentToTop(f: Fragment, bundle: Bundle?, tag: TypeNavigate) {
        if (bundle != null) f.arguments = bundle

        // Clearing first ensures the new root fragment is not left above earlier back-stack
        // entries.
        clearStack()

        fm.beginTransaction().replace(R.id.root, f, tag.toString()).commit()
    }

    private fun fragmentToBackStack(f: Fragment, tag: TypeNavigate) {
        // The back-stack entry is named by the tag, so a back press reverses this replace and
        // restores the previous fragment.
        fm.beginTransaction().replace(R.id.root, f, tag.toString()).addToBackStack(tag.toString())
            .commit()
    }

    /**
     * Only logs the fragment count and the tag of the first fragment; it does not change the
     * screen list.
     */
    override fun onBackStackChanged() {
        if (fm.fragments.size > 0) {
            Log.d("TAG", "fragments size = " + fm.fragments.size)
            Log.d("TAG", "fragment tag = " + fm.fragments[0].tag)
        }
    }

    /**
     * First pops every back-stack entry synchronously; for example, a count of 3 means three
     * popBackStackImmediate calls. Then it removes the remaining fragments from last to first,
     * each in its own asynchronous transaction.
     */
    private fun clearStack() {
        val backStackCount = fm.backStackEntryCount
        if (backStackCount > 0) {
            for (i in 0 until backStackCount) {
                fm.popBackStackImmediate()
            }
        }
        if (fm.fragments.size > 0) {
            // Walks backwards by index and reads fm.fragments fresh on each pass. The removals are
            // committed asynchronously, so the list does not shrink during the loop.
            var i = fm.fragments.size - 1
            while (i >= 0) {
                val fr = fm.fragments[i]
                if (fr != null) fm.beginTransaction().remove(fr).commit()
                --i
            }
        }
    }

    /**
     * Wraps the content view in a swipe panel with a 96 dp left edge. A full swipe acts like a
     * back press, and the panel is then closed in the direction of the swipe.
     */
    private fun addSwipeBack() {
        val panel = SwipePanel(this)
        panel.setLeftEdgeSize(96.dp)
        panel.setLeftSwipeColor(ContextCompat.getColor(this, R.color.green))
        panel.setLeftDrawable(R.drawable.ic_chevron_left_black_24dp)
        panel.wrapView(findViewById(android.R.id.content))
        panel.setOnFullSwipeListener { direction -> onBackPressed().also { panel.close(direction) } }
    }

    override fun onBackPressed() {
        // With two or more entries, the last entry is removed and the system back runs. With one
        // or zero entries, the first press only shows a toast. A second press within 2000 ms then
        // removes the entry, if any, and runs the system back.
        if (this.doubleBackToExitPressedOnce || screenList.size > 1) {
            if (screenList.isNotEmpty()) screenList.removeAt(screenList.lastIndex)
            super.onBackPressed()
            return
        }

        Toast.makeText(this, R.string.press_again_to_exit_work, Toast.LENGTH_SHORT).show()
        this.doubleBackToExitPressedOnce = true
        // The no-argument Handler binds to the calling thread's looper, here the main thread.
        Handler().postDelayed({
            doubleBackToExitPressedOnce = false
        }, 2000)
    }

    /**
     * resultCode and data are ignored; each branch re-checks the current permission state instead.
     * Declining a screen reopens it, so the user loops until access is granted.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On API 30+, granted all-files access moves on to the unknown-sources screen if still
        // needed and shows a toast; otherwise the all-files screen opens again with the same code.
        // Below API 30 the flow goes straight to the unknown-sources check.
        if (requestCode == 2296) {
            readWriteRequest()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (!App.appInstance.packageManager.canRequestPackageInstalls()) {
                            startActivityForResult(
                                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(
                                    Uri.parse(
                                        String.format(
                                            "package:%s",
                                            App.appInstance.packageName
                                        )
                                    )
                                ), 1234
                            )
                        }
                    }

                    Toast.makeText(this, "Разрешение получено", Toast.LENGTH_SHORT).show()
                } else if (!Environment.isExternalStorageManager()) {
                    try {
                        val intent = Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION")
                        intent.addCategory("android.intent.category.DEFAULT")
                        intent.data = Uri.parse(
                            String.format(
                                "package:%s",
                                applicationContext.packageName
                            )
                        )

                        startActivityForResult(intent, 2296)
                    } catch (e: Exception) {
                        val intent = Intent()
                        intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION

                        startActivityForResult(intent, 2296)
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!App.appInstance.packageManager.canRequestPackageInstalls()) {
                        startActivityForResult(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(
                                Uri.parse(
                                    String.format(
                                        "package:%s",
                                        App.appInstance.packageName
                                    )
                                )
                            ), 1234
                        )
                    }
                }
            }
        }

        // The unknown-sources screen is reopened with the same code for as long as installs are
        // still not allowed.
        if (requestCode == 1234) {
            readWriteRequest()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!App.appInstance.packageManager.canRequestPackageInstalls()) {
                    startActivityForResult(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(
                            Uri.parse(
                                String.format(
                                    "package:%s",
                                    App.appInstance.packageName
                                )
                            )
                        ), 1234
                    )
                }
            }

            // On API 33+ the process restarts once installs are allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && App.appInstance.packageManager.canRequestPackageInstalls()) {
                // Restarts the whole process and its launch activity, so the in-memory screenList
                // starts empty again.
                ProcessPhoenix.triggerRebirth(applicationContext)
            }
        }
    }

    override fun onStop() {
        super.onStop()
    }
}

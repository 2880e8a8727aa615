/*
 * The main screen: the portal in a WebView under the bottom navigation bar, with the notices
 * panel, the offline screen, the quick buttons and the call mode. A user who has not finished
 * onboarding is sent to OnboardingActivity first. Server results reach the screen through
 * MainCallback, page events through AppWebViewClient and AppChromeClient, back presses through
 * BackPressCallback kind 1.
 */
package ir.jalleno.boshruyeh

import android.Manifest
import android.app.DownloadManager
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import unnamed.ApiClient
import unnamed.AppChromeClient
import unnamed.AppUpdater
import unnamed.AppUtils
import unnamed.AppWebViewClient
import unnamed.BackPressCallback
import unnamed.ErrorType
import unnamed.MainCallback
import unnamed.MainClickListener
import unnamed.MultiTask
import unnamed.NavItem
import unnamed.NotificationHelper
import unnamed.NoticesResponse
import unnamed.ShareTask
import unnamed.TaskRunnable
import unnamed.ReleaseInfo
import unnamed.UrlValidator
import unnamed.WebViewCompatUtils

class MainActivity : AppCompatActivity() {
    lateinit var web: WebView
    lateinit var swipe: SwipeRefreshLayout
    lateinit var nav: NavBar
    lateinit var noticesSwipe: SwipeRefreshLayout
    lateinit var noticesList: LinearLayout
    lateinit var noticesEmpty: View
    lateinit var progress: View
    lateinit var offline: View
    lateinit var filePickerLauncher: ActivityResultLauncher<Intent>
    lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>

    @JvmField var updateInfo: ReleaseInfo? = null
    /** At most one update dialog per screen. */
    @JvmField var updatePending = false
    @JvmField val updater = lazy { AppUpdater(this) }
    /** The last announced content revision; "" until the first answer. */
    @JvmField var lastNoticeKey = ""
    @JvmField var visible = false
    /** The new-content bar, dismissed at each page start. */
    @JvmField var newContentBar: Snackbar? = null
    /** The tab the user chose last; settings is a screen of its own, not a tab. */
    @JvmField var selectedTab = R.id.nav_home
    @JvmField var managerMode = false
    @JvmField var customView: View? = null
    @JvmField var customViewCallback: WebChromeClient.CustomViewCallback? = null
    @JvmField var inCall = false
    /** When back was last pressed on the first page: a second press within 2 s leaves. */
    @JvmField var lastBackPress = 0L
    /** Host of the page being loaded. */
    @JvmField var lastHost: String? = null
    /** A form or dashboard page is open: pulling down does not reload it. */
    @JvmField var formPageOpen = false
    @JvmField var pullLock = false
    @JvmField var pageLoaded = false
    @JvmField val homeUri: Uri = UrlValidator.baseUri
    /** What the offline screen's "open outside" button opens. */
    @JvmField var fallbackUrl: String = homeUri.toString()
    /** A page's camera and microphone request, waiting for the runtime permissions. */
    @JvmField var permissionRequest: PermissionRequest? = null
    /** Files shared into the app, handed to the next file chooser. */
    @JvmField var pendingFiles: List<Uri>? = null
    @JvmField var filePathCallback: ValueCallback<Array<Uri>>? = null
    @JvmField var avatarBitmap: Bitmap? = null
    /** Share targets the page may name, and the app that takes each. */
    @JvmField val appLinks = mapOf("story" to "com.instagram.android", "instagram" to "com.instagram.android",
        "telegram" to "org.telegram.messenger", "whatsapp" to "com.whatsapp", "eitaa" to "ir.eitaa.messenger")

    /** The portal's WordPress login cookie is set: the page gets the app's state. */
    val hasSession: Boolean
        get() = CookieManager.getInstance().getCookie(homeUri.toString())?.contains("wordpress_logged_in") == true

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Hb)
        super.onCreate(savedInstanceState)
        if (!getSharedPreferences("hb", 0).getBoolean("onboarded", false)) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)
        swipe = findViewById(R.id.swipe)
        nav = findViewById(R.id.nav)
        noticesSwipe = findViewById(R.id.noticesSwipe)
        noticesList = findViewById(R.id.noticesList)
        noticesEmpty = findViewById(R.id.noticesEmpty)
        progress = findViewById(R.id.progress)
        offline = findViewById(R.id.offline)
        NotificationHelper.createChannels(this)
        ApiClient.installHttpCache(this)
        AppUtils.scheduleBackgroundWork(this)
        AppUtils.startCallListener(this)

        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        web.webViewClient = AppWebViewClient(this)
        web.webChromeClient = AppChromeClient(this)
        web.addJavascriptInterface(PageBridge(), "HBApp")
        web.setDownloadListener { url, ua, cd, mime, _ -> downloadFile(url, ua, cd, mime) }
        swipe.setOnRefreshListener { web.reload() }
        swipe.setOnChildScrollUpCallback { _, _ -> formPageOpen || pullLock || web.scrollY > 0 }
        noticesSwipe.setOnRefreshListener { setNoticesVisible(true) }

        filePickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data))
            filePathCallback = null
        }
        permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { given ->
            val req = permissionRequest ?: return@registerForActivityResult
            permissionRequest = null
            if (given.isNotEmpty() && given.values.all { it }) req.grant(req.resources.filter { it == PermissionRequest.RESOURCE_AUDIO_CAPTURE || it == PermissionRequest.RESOURCE_VIDEO_CAPTURE }.toTypedArray()) else req.deny()
        }
        onBackPressedDispatcher.addCallback(this, BackPressCallback(this, 1))

        val prefs = getSharedPreferences("hb", 0)
        managerMode = prefs.getBoolean("manager", false)
        setNavItems()
        nav.onSelect = MainCallback(this, 4)
        nav.onReselect = MainCallback(this, 5)
        setUnreadBadge(prefs.getInt("unread", 0))
        updateBadge(prefs.getInt("pending", 0), managerMode)
        for ((id, action) in listOf<Pair<Int, Int>>(R.id.btnHome to 1, R.id.btnSearch to 5, R.id.btnStories to 7, R.id.btnMeet to 6,
                R.id.btnNews to 8, R.id.btnSettings to 9, R.id.btnLogin to 2, R.id.btnOpenOutside to 3, R.id.btnRetry to 4)) {
            findViewById<View>(id)!!.setOnClickListener(MainClickListener(this, action))
        }
        findViewById<View>(R.id.btnNotices)!!.setOnClickListener { setNoticesVisible(noticesSwipe.visibility != View.VISIBLE) }
        selectTab(selectedTab)
        handleIntent(intent, true)
    }

    override fun onResume() {
        super.onResume()
        visible = true
        checkUpdate()
        val token = WebViewCompatUtils.getToken(this)
        if (token.isNotEmpty()) refreshAccount(token)
    }

    override fun onPause() {
        visible = false
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent, false)
    }

    /** The tabs; a manager also gets the requests tab. */
    private fun setNavItems() {
        nav.setItems(listOfNotNull(
            NavItem(R.id.nav_home, R.drawable.ic_nav_home, R.string.nav_home, false),
            NavItem(R.id.nav_works, R.drawable.ic_nav_works, R.string.nav_works, false),
            NavItem(R.id.pickerTab, R.drawable.ic_nav_stories, R.string.nav_stories, true),
            NavItem(R.id.nav_events, R.drawable.ic_nav_events, R.string.nav_events, false),
            NavItem(R.id.nav_forms, R.drawable.ic_nav_forms, R.string.nav_forms, false),
            if (managerMode) NavItem(R.id.nav_requests, R.drawable.ic_nav_requests, R.string.nav_requests, false) else null,
            NavItem(R.id.nav_settings, R.drawable.ic_nav_settings, R.string.nav_settings, false),
        ))
        avatarBitmap?.let { nav.setCenterImage(it) }
    }

    /** Deep links, notification and widget taps, shared files and the call's hang-up. */
    fun handleIntent(intent: Intent?, first: Boolean) {
        val url = intent?.getStringExtra("open_url")
        if (intent?.getBooleanExtra("hangup", false) == true) {
            intent.removeExtra("hangup")
            setCallMode(false, false)
            loadUrl(homeUri.toString())
        } else if (intent?.action == Intent.ACTION_SEND || intent?.action == Intent.ACTION_SEND_MULTIPLE) {
            @Suppress("DEPRECATION")
            pendingFiles = if (intent.action == Intent.ACTION_SEND) listOfNotNull(intent.getParcelableExtra(Intent.EXTRA_STREAM))
                else intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
            val upload = getSharedPreferences("hb", 0).getString("upload_url", "").orEmpty()
            loadUrl(if (UrlValidator.isAllowed(Uri.parse(upload))) upload else homeUri.toString())
        } else if (url != null && UrlValidator.isAllowed(Uri.parse(url))) {
            setNoticesVisible(false)
            loadUrl(url)
        } else if (first || web.url == null) {
            loadUrl(homeUri.toString())
        }
        if (intent?.getStringExtra("open_tab") == "notices") setNoticesVisible(true)
        if (intent?.getBooleanExtra("open_update", false) == true) {
            intent.removeExtra("open_update")
            val info = updateInfo
            if (info == null) checkUpdate()
            else updater.value.showUpdateDialog(info.toUpdate(), info.minVersionCode > 74) {}
        }
    }

    fun loadUrl(url: String) {
        setOfflineVisible(false)
        web.loadUrl(url)
    }

    fun openExternal(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Toast.makeText(this, R.string.no_supported_app, Toast.LENGTH_SHORT).show()
        }
    }

    /** The search dialog's query: the site's search results. */
    fun submitInput(query: String) {
        if (query.isBlank()) return
        setNoticesVisible(false)
        loadUrl(homeUri.buildUpon().appendQueryParameter("s", query.trim()).build().toString())
    }

    /** Highlights a tab without acting on it. */
    fun selectTab(id: Int) = nav.selectItem(id, false)

    fun setLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    fun setOfflineVisible(show: Boolean) {
        offline.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun showOfflineError(type: ErrorType, detail: String, url: String = web.url ?: homeUri.toString()) {
        fallbackUrl = url
        setLoading(false)
        swipe.isRefreshing = false
        findViewById<TextView>(R.id.offlineTitle).setText(when (type) {
            ErrorType.OFFLINE -> R.string.offline_title
            ErrorType.SSL -> R.string.offline_ssl
            ErrorType.SERVER -> R.string.offline_server
        })
        findViewById<TextView>(R.id.offlineDetail).text = detail
        setOfflineVisible(true)
    }

    fun isOnline(): Boolean {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return true
        return cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /** The download host's files go to the system's download manager. */
    fun downloadFile(url: String, userAgent: String?, contentDisposition: String?, mime: String?) {
        try {
            val name = URLUtil.guessFileName(url, contentDisposition, mime)
            val req = DownloadManager.Request(Uri.parse(url)).setMimeType(mime).addRequestHeader("User-Agent", userAgent)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(this, android.os.Environment.DIRECTORY_DOWNLOADS, name)
            getSystemService(DownloadManager::class.java).enqueue(req)
            Toast.makeText(this, getString(R.string.download_started, name), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            openExternal(Uri.parse(url))
        }
    }

    /** The notices panel covers the page; opening it fetches the notices. */
    fun setNoticesVisible(show: Boolean) {
        noticesSwipe.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) return
        findViewById<View>(R.id.noticesProgress).visibility = View.VISIBLE
        noticesEmpty.visibility = View.GONE
        fetchNotices(WebViewCompatUtils.getToken(this), 1)
    }

    /** Fetches the notices with [token] and hands them to MainCallback [kind]: 1 the panel, 3 the badge. */
    fun fetchNotices(token: String, kind: Int) {
        val cb = MainCallback(this, kind)
        if (token.isEmpty()) { if (kind == 1) cb.invoke(NoticesResponse(true)); return }
        ApiClient.executor.execute {
            val resp = try { ApiClient.parseInbox(ApiClient.sendRequest("notices?since=0", token)) } catch (e: Exception) { null }
            ApiClient.mainHandler.post(MultiTask(cb, 1, resp))
        }
    }

    fun showNoticesEmpty(text: String, showLogin: Boolean) {
        findViewById<View>(R.id.noticesProgress).visibility = View.GONE
        noticesEmpty.visibility = View.VISIBLE
        findViewById<TextView>(R.id.noticesEmptyText).text = text
        findViewById<View>(R.id.btnLogin).visibility = if (showLogin) View.VISIBLE else View.GONE
    }

    /** The unread count sits on the dashboard's tab, where the notices live on the site. */
    fun setUnreadBadge(count: Int) = setBadge(R.id.nav_forms, count)

    private fun setBadge(id: Int, count: Int) {
        val badge = nav.items[id]?.let { (it as unnamed.NavItemHolder).badge } ?: return
        badge.text = AppUpdater.toPersianDigits(if (count > 99) "99+" else count.toString())
        badge.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    /** A manager gets the requests tab, with the pending count on it. */
    fun updateBadge(pending: Int, manager: Boolean) {
        if (manager != managerMode) {
            managerMode = manager
            setNavItems()
            setUnreadBadge(getSharedPreferences("hb", 0).getInt("unread", 0))
        }
        setBadge(R.id.nav_requests, pending)
    }

    /** Launcher shortcuts to the account's office and upload pages. */
    fun updateShortcuts() {
        val prefs = getSharedPreferences("hb", 0)
        val shortcuts = listOf("office_url" to R.string.shortcut_office, "upload_url" to R.string.shortcut_upload)
            .mapNotNull { (key, label) ->
                val url = prefs.getString(key, "").orEmpty()
                if (!UrlValidator.isAllowed(Uri.parse(url))) null
                else ShortcutInfoCompat.Builder(this, key).setShortLabel(getString(label))
                    .setIntent(Intent(Intent.ACTION_VIEW, null, this, MainActivity::class.java).putExtra("open_url", url)).build()
            }
        try { ShortcutManagerCompat.setDynamicShortcuts(this, shortcuts) } catch (e: Exception) {}
    }

    /** Asks the server for the newest version; MainCallback 0 acts on it. */
    fun checkUpdate() {
        ApiClient.executor.execute {
            try {
                val r = ApiClient.sendRequest("app", null)
                if (r.code == 200) ApiClient.mainHandler.post(MultiTask(MainCallback(this, 0), 0, ApiClient.parseUpdateInfo(r.body)))
            } catch (e: Exception) {}
        }
    }

    /** The unread count, the manager badge and the avatar, for the account of [token]. */
    fun refreshAccount(token: String) {
        fetchNotices(token, 3)
        ApiClient.executor.execute(TaskRunnable(token, this, MainCallback(this, 2), 0))
        ApiClient.executor.execute(MultiTask(token, 6, this))
    }

    /** During a call the ongoing-call service runs and the incoming-call listener keeps quiet. */
    fun setCallMode(inCall: Boolean, video: Boolean) {
        this.inCall = inCall
        RingService.active = inCall
        setRinging(false)
        val i = Intent(this, CallService::class.java)
        try {
            if (inCall) ContextCompat.startForegroundService(this, i.putExtra("video", video))
            else startService(i.setAction("stop"))
        } catch (e: Exception) {}
    }

    /** While the page rings, the screen stays on. */
    fun setRinging(ringing: Boolean) {
        if (ringing) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun enterPipOrBackground() {
        if (Build.VERSION.SDK_INT >= 26 && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            try { enterPictureInPictureMode(PictureInPictureParams.Builder().build()); return } catch (e: Exception) {}
        }
        moveTaskToBack(true)
    }

    /** Ends fullscreen video: the view goes, the bars come back. */
    fun exitFullscreen() {
        val v = customView ?: return
        (window.decorView as FrameLayout).removeView(v)
        WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        customViewCallback?.onCustomViewHidden()
        customView = null
        customViewCallback = null
    }

    fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    fun reqPerms(vararg permissions: String) = permissionLauncher.launch(arrayOf(*permissions))

    /** What the portal's pages call as `HBApp.<name>(...)`. */
    inner class PageBridge {
        /** Shares a `data:image` picture with [text] to [target] (a key of appLinks). */
        @JavascriptInterface fun share(dataUrl: String, text: String, target: String) =
            ApiClient.executor.execute(ShareTask(dataUrl, this@MainActivity, text, target))

        /** Opens a site link in the app. */
        @JavascriptInterface fun open(url: String) =
            runOnUiThread(TaskRunnable(Uri.parse(url).host, this@MainActivity, url, 4))

        @JavascriptInterface fun callMode(inCall: Boolean, video: Boolean) = runOnUiThread { setCallMode(inCall, video) }

        @JavascriptInterface fun ringing(ringing: Boolean) = runOnUiThread { setRinging(ringing) }
    }

    companion object {
        /** What each tab opens. */
        @JvmStatic fun onNavItem(a: MainActivity, id: Int) {
            val path = when (id) {
                R.id.nav_works -> "works/"
                R.id.nav_events -> "events/"
                R.id.nav_forms -> "my-forms/"
                R.id.nav_requests -> "dashboard/?tab=manage"
                R.id.nav_settings -> "dashboard/?tab=settings"
                R.id.pickerTab -> { MainClickListener(a, 7).onClick(a.nav); return }
                else -> ""
            }
            a.loadUrl(a.homeUri.toString() + path)
        }
    }
}

/*
 * Routes the main WebView's navigation, page lifecycle and load failures into the hosting
 * activity. shouldOverrideUrlLoading decides for each main-frame link whether the WebView keeps
 * it, the activity rewrites or handles it, or it leaves the app. A site logout also wipes the
 * stored token, unread counts and badge preferences. onPageStarted sets the tab, the activity's
 * formPageOpen flag and toolbar visibility from the path, and onPageFinished clears loading
 * indicators, flushes cookies and, with a session, injects app state into site pages. Both error
 * callbacks end in showOfflineError with an ErrorType.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ir.jalleno.boshruyeh.MainActivity
import ir.jalleno.boshruyeh.R
import ir.jalleno.boshruyeh.SettingsActivity
import org.json.JSONObject
import java.util.Locale

class AppWebViewClient(private val activity: MainActivity) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
        // Subframe navigations are never intercepted; returning false lets the WebView load them
        // itself.
        if (!req.isForMainFrame) return false
        val url = req.url
        val act = activity
        // Lowercased with ROOT so the set check near the end works on any device locale; the https
        // checks below compare the raw scheme instead.
        val scheme = url.scheme.orEmpty().lowercase(Locale.ROOT)
        if (UrlValidator.isSiteUrl(url)) {
            val path = url.path.orEmpty()
            // Auth endpoint paths on the primary host are swallowed: returning true cancels the
            // navigation and nothing else opens.
            if (UrlValidator.isPrimaryHost(url) && path.contains("/hb/v1/auth/")) return true
            // trimEnd makes "/app-settings" and "/app-settings/" both open the native settings
            // screen instead of a page.
            if (path.trimEnd('/') == "/app-settings") { act.startActivity(Intent(act, SettingsActivity::class.java)); return true }
            // Logging out on the site also clears the app's session.
            if (path.contains("wp-login.php")) {
                if (url.getQueryParameter("action") == "logout") {
                    val token = WebViewCompatUtils.getToken(act)
                    if (token.isNotEmpty()) {
                        // Revocation runs off the UI thread and the local token is cleared just
                        // below without waiting, so a failed revoke still logs the app out.
                        Background.executor.execute { Background.revokeToken(token) }
                    }
                    WebViewCompatUtils.saveToken(act, "")
                    WebViewCompatUtils.clearUnreadCount(act)
                    act.setUnreadBadge(0)
                    // Resets "manager" and "pending" in the "hb" preferences so the badge update
                    // below starts from zero.
                    act.getSharedPreferences("hb", Context.MODE_PRIVATE).edit().putBoolean("manager", false).putInt("pending", 0).apply()
                    act.updateBadge(0, false)
                }
            }
            // Site URLs, the logout page included, always keep loading in the WebView.
            return false
        }
        // Non-site URLs flagged by UrlValidator are replaced by their rewritten target inside the
        // WebView.
        if (UrlValidator.needsRedirect(url)) { act.web.loadUrl(UrlValidator.redirectTarget(url).toString()); return true }
        // Only https links to the download host go to downloadFile, with the WebView's user agent;
        // other schemes fall through.
        if (url.scheme == "https" && UrlValidator.normalizeHost(url.host) == UrlValidator.normalizeHost("dl.appsite.example")) { act.downloadFile(url.toString(), act.web.settings.userAgentString, null, null); return true }
        if (scheme == "http" && url.host.equals(act.homeUri.host, ignoreCase = true)) {
            act.web.loadUrl(url.buildUpon().scheme("https").build().toString()); return true
        }
        if (url.scheme == "https") {
            // These hosts, and the embed paths below, stay in the WebView by returning false.
            if (UrlValidator.hostMatches(url, "zarinpal.com") || UrlValidator.hostMatches(url, "shaparak.ir")) return false
            if ((UrlValidator.hostMatches(url, "aparat.com") || UrlValidator.hostMatches(url, "aparat.cam"))
                && url.path.orEmpty().contains("embed")) return false
        }
        // Allowed schemes open outside the app; any other scheme is simply dropped, because true
        // is returned either way.
        if (scheme in setOf("https", "http", "tel", "mailto", "sms", "geo")) act.openExternal(url)
        return true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        val uri = url?.let { Uri.parse(it) }
        // Only the host is kept, or null when url is null.
        activity.lastHost = uri?.host
        if (activity.inCall) {
            val path = uri?.path.orEmpty()
            // Leaving the meet area ends call mode; "/meet" or "/meet/" counts as leaving, while
            // "/meet/room" keeps the call.
            if (!path.startsWith("/meet/") || path.trimEnd('/') == "/meet") activity.setCallMode(false, false)
        }
        // The new-content bar is dismissed and dropped on every navigation start, so it never
        // carries over to the next page.
        activity.newContentBar?.dismiss(); activity.newContentBar = null
        activity.setRinging(false)
        if (uri != null && UrlValidator.isSiteUrl(uri)) {
            val path = uri.path ?: "/"
            // First match wins, so "/dashboard?tab=manage" maps to requests before the generic
            // "/dashboard" forms case; unmatched paths keep the current tab.
            val tabId = when {
                path.startsWith("/dashboard") && uri.getQueryParameter("tab") == "manage" -> R.id.nav_requests
                path.startsWith("/works") || path.startsWith("/type/") || path.startsWith("/artists") || path.startsWith("/revayat") || path.startsWith("/boshruyeh-nameh") -> R.id.nav_works
                path.startsWith("/events") || path.startsWith("/event-type") || path.startsWith("/cinema") || path.startsWith("/tv") -> R.id.nav_events
                path.startsWith("/wp-admin") -> R.id.nav_requests
                path.startsWith("/dashboard") || path.startsWith("/login") || path.startsWith("/my-forms") || path.startsWith("/form/") -> R.id.nav_forms
                path == "/" || path.isEmpty() -> R.id.nav_home
                else -> activity.selectedTab
            }
            activity.selectTab(tabId)
        }
        // True for form and admin paths, or for a dashboard whose tab is in the listed set; a
        // dashboard with no tab is inactive.
        activity.formPageOpen = uri != null && UrlValidator.isSiteUrl(uri) && (
            uri.path.orEmpty().let { p -> listOf("/my-forms", "/form/", "/negarform/", "/wp-admin").any { p.startsWith(it) } }
                || ((uri.path.orEmpty()).startsWith("/dashboard") && uri.getQueryParameter("tab") in setOf("inbox", "notices", "manage", "messages", "settings", "stories", "submit", "negarforms"))
            )
        activity.pullLock = false
        // The toolbar's container is hidden during a call or on site wp-admin pages, and shown
        // again on any other page.
        val hideForWpAdmin = uri != null && UrlValidator.isSiteUrl(uri) && uri.path.orEmpty().startsWith("/wp-admin")
        (activity.findViewById<View>(R.id.toolbar).parent as? View)?.visibility = if (activity.inCall || hideForWpAdmin) View.GONE else View.VISIBLE
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        val act = activity
        act.swipe.isRefreshing = false; act.progress.visibility = View.GONE; act.setLoading(false)
        // Flushing writes cookies to persistent storage so a login survives the process ending.
        CookieManager.getInstance().flush(); act.pageLoaded = true
        if (act.hasSession && url != null && UrlValidator.isSiteUrl(Uri.parse(url))) {
            val st = JSONObject().put("hasToken", WebViewCompatUtils.getToken(act).isNotEmpty())
                .put("device", "${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} ${Build.MODEL}".take(60))
                .put("v", 74)
            // The state is assigned before hbAppReady is called, and the call only happens if the
            // page defined that function.
            view?.evaluateJavascript("window.HBAppState=${st};window.hbAppReady&&window.hbAppReady(window.HBAppState);", null)
            // The script yields the unseen count, or -1 when the dock is missing or throws;
            // ScriptResultCallback kind 1 receives that value.
            act.web.evaluateJavascript("(function(){try{return window.hbStoryDock?hbStoryDock.unseen():-1}catch(e){return -1}})()", ScriptResultCallback(act, 1))
        }
    }

    override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
        // Failed subresources are ignored; only a failed top-level page shows the error screen.
        if (!req.isForMainFrame) return
        val act = activity
        val failingUrl = req.url.toString()
        val detailedError = "${err.errorCode}: ${err.description} — $failingUrl"
        // Connectivity is checked first, so a handshake failure while offline is still reported as
        // OFFLINE.
        val type = when {
            !act.isOnline() -> ErrorType.OFFLINE
            err.errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> ErrorType.SSL
            else -> ErrorType.SERVER
        }
        act.showOfflineError(type, detailedError, url = failingUrl)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
        // Cancelling first means the load is always aborted, whether or not an error is shown
        // below.
        handler.cancel()
        val failingUrl = error?.url.orEmpty()
        // An empty current URL lets every SSL error through the filter below.
        val currentViewUrl = view?.url.orEmpty()
        // Only report SSL errors for the currently viewed URL or the home host.
        if (currentViewUrl.isNotEmpty() && failingUrl != currentViewUrl
            && !Uri.parse(failingUrl).host.equals(activity.homeUri.host, ignoreCase = true)) return
        val act = activity
        val type = ErrorType.SSL
        val msg = "SSL error ${error?.primaryError} — $failingUrl"
        act.showOfflineError(type, msg, url = failingUrl)
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // Returning true reports the renderer crash as handled; recreating the activity rebuilds
        // the WebView.
        activity.recreate(); return true
    }
}

/*
 * The app's host allow-list. Site pages (the portal, the site and the app host) stay in the
 * WebView; the download host is allowed for files but is not a site page. Only https passes.
 * Also holds the pattern a session token must match before it is stored.
 */
package unnamed

import android.net.Uri
import java.util.Locale
import java.util.regex.Pattern

object UrlValidator {
    const val PRIMARY_HOST = "site.example"
    private val SITE_HOSTS = setOf(PRIMARY_HOST, "portal.example", "app.example")
    private val ALLOWED_HOSTS = SITE_HOSTS + "dl.appsite.example"

    /** The portal home, where the app starts. */
    @JvmField val baseUri: Uri = Uri.parse("https://portal.example/")

    /** What a session token may hold. */
    @JvmField val tokenPattern: Pattern = Pattern.compile("[A-Za-z0-9._~+/=-]{8,4096}")

    /** Lower case, without a leading "www." or a trailing dot; "" for null. */
    @JvmStatic fun normalizeHost(host: String?): String =
        host.orEmpty().lowercase(Locale.ROOT).trimEnd('.').removePrefix("www.")

    /** The host is [domain] or one of its subdomains. */
    @JvmStatic fun hostMatches(uri: Uri, domain: String): Boolean {
        val h = normalizeHost(uri.host)
        return h == domain || h.endsWith(".$domain")
    }

    private fun https(uri: Uri?) = uri != null && uri.scheme.equals("https", ignoreCase = true)

    @JvmStatic fun isSiteUrl(uri: Uri?): Boolean = https(uri) && normalizeHost(uri!!.host) in SITE_HOSTS

    @JvmStatic fun isPrimaryHost(uri: Uri): Boolean = normalizeHost(uri.host) == PRIMARY_HOST

    /** Any https URL on one of the app's hosts. */
    @JvmStatic fun isAllowed(uri: Uri?): Boolean = https(uri) && normalizeHost(uri!!.host) in ALLOWED_HOSTS



    /** A plain-http link to one of the site's hosts is loaded again over https. */
    @JvmStatic fun needsRedirect(uri: Uri): Boolean =
        uri.scheme.equals("http", ignoreCase = true) && normalizeHost(uri.host) in SITE_HOSTS

    @JvmStatic fun redirectTarget(uri: Uri): Uri = uri.buildUpon().scheme("https").build()
}

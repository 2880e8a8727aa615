/*
 * Builds requests to the app's JSON API and turns their responses into model objects. sendRequest
 * performs the blocking HTTPS call and returns the status, body and ETag. The parse functions then
 * map a raw response or body string to NoticesResponse or ReleaseInfo. The shared fixed pool of
 * two threads and the main-thread handler let callers run requests off the UI thread and post
 * results back.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.net.http.HttpResponseCache
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Network helpers for the app's JSON API.
 */
object ApiClient {
    const val BASE_URL = "https://site.example/wp-json/hb/v1/"
    @JvmField val executor: ExecutorService = Executors.newFixedThreadPool(2)
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /** Enable the OS HTTP response cache (idempotent). */
    @JvmStatic fun installHttpCache(ctx: Context) {
        if (HttpResponseCache.getInstalled() != null) return
        // The cache lives in the cacheDir "http" folder with a limit of 16 MiB. Install failures
        // are swallowed, so requests then run uncached.
        try { HttpResponseCache.install(File(ctx.cacheDir, "http"), 16L * 1024 * 1024) } catch (e: Exception) {}
    }

    @Throws(JSONException::class)
    @JvmStatic fun parseInbox(rawArg: HttpResponse): NoticesResponse {
        // A 401 and any other non-200 status return early with different flags and without parsing
        // the body.
        if (rawArg.code == 401) return NoticesResponse(true)
        if (rawArg.code != 200) return NoticesResponse(false)
            val json = JSONObject(rawArg.body)
            val arr = json.optJSONArray("items") ?: JSONArray()
            val items = ArrayList<NoticeItem>()
            for (i in 0 until arr.length()) {
                // getJSONObject throws JSONException when an element is not an object. Missing
                // fields fall back to the opt defaults: 0, an empty string or false.
                val o = arr.getJSONObject(i)
                items.add(NoticeItem(
                    o.optInt("id"),
                    o.optString("title"),
                    o.optString("body"),
                    o.optString("date"),
                    o.optBoolean("unread"),
                    o.optBoolean("notify"),
                    o.optString("sender")
                ))
            }
            val chats = ArrayList<Any>()
            val chatArr = json.optJSONArray("chats") ?: JSONArray()
            for (i in 0 until chatArr.length()) {
                val o = chatArr.getJSONObject(i)
                val inboxUrl = o.optString("url")
                // Chats whose url fails UrlValidator are skipped, so the list can be shorter than
                // the array.
                if (!UrlValidator.isAllowed(Uri.parse(inboxUrl))) continue
                chats.add(WebViewCompatUtils())
            }
            val rawInbox = json.optString("inbox")
            // An invalid or missing inbox link becomes an empty string rather than an unchecked
            // URL.
            val inboxUrl = if (UrlValidator.isAllowed(Uri.parse(rawInbox))) rawInbox else ""
            return NoticesResponse(
                true,
                false,
                json.optInt("unread"),
                items,
                json.optLong("now"),
                chats,
                inboxUrl
            )
    }

    /**
     * Missing fields give 0 or an empty string. A body that is not a JSON object throws
     * JSONException.
     */
    @JvmStatic fun parseUpdateInfo(body: String): ReleaseInfo {
        val j = JSONObject(body)
        return ReleaseInfo(
            j.optInt("versionCode"),
            j.optInt("minVersion"),
            j.optString("apk"),
            j.optString("rev"),
            j.optString("sha256"),
            j.optString("notes"),
            j.optString("versionName"),
            j.optString("apk_alt")
        )
    }

    private const val MAX_REDIRECTS = 3
    private const val UA = "SampleApp/1.74"

    /** Absolute https endpoints are used as-is; others prepend [BASE_URL]. */
    @JvmStatic @JvmOverloads fun sendRequest(
        endpoint: String, token: String?, method: String = "GET",
        body: String? = null, etag: String? = null
    ): HttpResponse {
        // A relative endpoint such as "notices/read" resolves under BASE_URL.
        var url = URL(if (endpoint.startsWith("https://")) endpoint else BASE_URL + endpoint)
        var redirects = 0
        while (true) {
            // This check matters only on the first pass, because a redirect continues the loop
            // only after confirming https itself. A failure throws IllegalArgumentException.
            require(url.protocol == "https") { "only https" }
            val c = url.openConnection() as HttpURLConnection
            c.connectTimeout = 15000
            c.readTimeout = 15000
            c.instanceFollowRedirects = false              // manual: every hop re-validated
            // Response cache only for GETs sent without an ETag.
            c.useCaches = method == "GET" && (etag.isNullOrEmpty()) && HttpResponseCache.getInstalled() != null
            c.requestMethod = method
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("User-Agent", UA)
            if (!token.isNullOrEmpty()) c.setRequestProperty("X-HB-Token", token)
            if (!etag.isNullOrEmpty()) c.setRequestProperty("If-None-Match", etag)
            try {
                // A body is always sent as UTF-8 JSON, whatever the method.
                if (body != null) {
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = c.responseCode
                // Error responses are read from errorStream. A missing stream yields an empty body
                // instead of null.
                val text = (if (code in 200..299) c.inputStream else c.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                val newEtag = c.getHeaderField("ETag")   // read before disconnect
                // Follow a redirect only over https to an allowed host, at most MAX_REDIRECTS times.
                if (code in 300..399) {
                    val loc = c.getHeaderField("Location")
                    if (!loc.isNullOrEmpty() && redirects < MAX_REDIRECTS) {
                        redirects++
                        url = URL(url, loc)
                        val jUri = Uri.parse(url.toString())
                        // A redirect that fails the https or host checks, or arrives after three
                        // hops, is not followed: the 3xx response is returned as-is. For example,
                        // a fourth consecutive redirect comes back with its 3xx code.
                        if (url.protocol == "https" && UrlValidator.isAllowed(jUri)) continue
                    }
                }
                // The connection is closed in the finally block for both the returned response and
                // a followed redirect, so every hop opens a fresh connection.
                return HttpResponse(code, text, newEtag)
            } finally { c.disconnect() }
        }
    }
}

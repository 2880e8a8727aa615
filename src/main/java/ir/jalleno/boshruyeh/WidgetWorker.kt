/*
 * Refreshes a home-screen widget from a background WorkManager job. It fetches the "widget"
 * payload, caches a round 160-pixel portrait as widget_m.png, stores the raw JSON with a timestamp
 * in the hb_widget preferences and asks HonarWidget to redraw. The same response may carry an
 * admin message, which is shown once as a notification. Errors retry on the first two attempts and
 * then report success, so the job ends. The static loadCircleBitmap does the image download and
 * shaping and writes the PNG that the worker checks for.
 */
package ir.jalleno.boshruyeh

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import unnamed.ApiClient
import unnamed.NotificationHelper
import unnamed.UrlValidator

class WidgetWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val context = applicationContext
        ApiClient.installHttpCache(context)
        try {
            val r = ApiClient.sendRequest("widget", null, body = null)
            // runAttemptCount is 0 on the first run, so runs 0 and 1 retry; the third run returns
            // success rather than failure, which stops WorkManager from scheduling the job again.
            if (r.code != 200) return if (runAttemptCount < 2) Result.retry() else Result.success()
            val root = JSONObject(r.body)
            // A payload without ok=true leaves the stored json, image and notified id exactly as
            // they were.
            if (!root.optBoolean("ok")) return Result.success()

            val m = root.optJSONObject("martyr")
            val img = m?.optString("img") ?: ""
            val prefs = context.getSharedPreferences("hb_widget", Context.MODE_PRIVATE)
            val bmpFile = File(context.filesDir, "widget_m.png")
            if (img.isEmpty()) {
                bmpFile.delete(); prefs.edit().remove("img").apply()
            } else if (img != prefs.getString("img", "") || !bmpFile.exists()) {
                if (loadCircleBitmap(img, bmpFile) != null)
                    prefs.edit().putString("img", img).apply()
                // on failure the previous bitmap is kept
            }

            // store payload + trigger widget redraw
            prefs.edit().putString("json", r.body).putLong("at", System.currentTimeMillis()).apply()
            // Called only after the new json and timestamp have been written to hb_widget.
            HonarWidget.updater.updateAll(context)

            // admin notification: only if the server flags notify, the client setting is on and the id is new
            val msg = root.optJSONObject("msg")
            // The "notif_notices" flag lives in the separate "hb" preferences and counts as on
            // when absent.
            if (msg != null && msg.optInt("admin") == 1 && msg.optInt("notify") == 1 &&
                context.getSharedPreferences("hb", 0).getBoolean("notif_notices", true)) {
                val id = msg.optString("id")
                // A blank id never notifies. The id is stored before the notification is built, so
                // the same id is not shown twice even if showing it throws.
                if (id.isNotEmpty() && id != prefs.getString("notified", "")) {
                    prefs.edit().putString("notified", id).apply()
                    val url = msg.optString("url").let { if (UrlValidator.isAllowed(Uri.parse(it))) it else "https://portal.example/" }
                    // The id is masked to 0..32767; showContentNotification adds 500000, so
                    // notification ids fall in 560000..592767. Two message ids with equal masked
                    // hashes reuse one slot.
                    NotificationHelper.showContentNotification(context, 60000 + (id.hashCode() and 0x7fff),
                        "", msg.optString("title"), msg.optString("text"), url, "")
                }
            }
            return Result.success()
        } catch (e: Exception) {
            // Any exception follows the same retry policy as a non-200 response, including a body
            // that JSONObject cannot parse.
            return if (runAttemptCount < 2) Result.retry() else Result.success()
        }
    }

    companion object {
        // downloads src (https and allowed hosts only), center-crops, resizes, rounds and saves it as PNG.
        // returns the saved bitmap, or null when the image is refused, too large or fails to load.
        @Suppress("DEPRECATION")
        @JvmStatic
        fun loadCircleBitmap(src: String, out: File): Bitmap? {
            if (!src.startsWith("https://")) return null
            if (!UrlValidator.isAllowed(Uri.parse(src))) return null
            val px = 160
            val conn = URL(src).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 10000; conn.readTimeout = 15000
                val bytes = conn.inputStream.use { it.readBytes() }
                // The whole body is read into memory first; anything over 3,000,000 bytes is
                // refused before decoding.
                if (bytes.size > 3000000) return null
                // two-pass decode: bounds-only first, then sampled decode
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                var sample = 1
                // Doubles the sample while the shorter side would still be at least 160 after
                // halving. For 1000x800: 800/2=400 gives 2, 800/4=200 gives 4, and 800/8=100
                // stops, so it decodes at about 250x200.
                while (bounds.outWidth.coerceAtMost(bounds.outHeight) / (sample * 2) >= px) sample *= 2
                // Bytes that are not an image leave the bounds at -1, which keeps the sample at 1,
                // and this decode then returns null.
                val sampled = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
                // crop to a square, horizontally centered and from the top
                val s = minOf(sampled.width, sampled.height)
                // For 250x200, s=200 and the crop starts at x=25, y=0, so tall images keep their
                // top edge.
                val cropped = Bitmap.createBitmap(sampled, (sampled.width - s) / 2, 0, s, s)
                val scaled = Bitmap.createScaledBitmap(cropped, px, px, true)
                // round it off
                val rounded = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
                val c = Canvas(rounded)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                c.drawOval(RectF(0f, 0f, px.toFloat(), px.toFloat()), paint)
                // The oval drawn first acts as a mask. SRC_IN keeps the photo's pixels only where
                // the oval is opaque, and the corners stay transparent.
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                c.drawBitmap(scaled, 0f, 0f, paint)
                // outer ring
                val onRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeWidth = 6f; color = 0xFFF3D27A.toInt()
                }
                // A 6-pixel stroke centred on a rectangle inset by 3 spans 0..6 pixels from the
                // edge, so the ring stays inside the bitmap.
                c.drawOval(RectF(3f, 3f, px - 3f, px - 3f), onRing)
                // PNG is lossless, so the quality value has no effect; any earlier file at this
                // path is overwritten.
                out.outputStream().use { rounded.compress(Bitmap.CompressFormat.PNG, 100, it) }
                return rounded
            } catch (_: Exception) {
                return null
            } finally {
                // Runs on every exit, including the early null returns inside the try.
                conn.disconnect()
            }
        }
    }
}

/*
 * Runs one of several small tasks on whatever thread executes it, picking the task by mode and
 * casting payload and extra to the types that mode expects, so a mismatched pair throws
 * ClassCastException out of run. Modes 6 and 12 call the server for "me" with a token, then post
 * results to the main thread: mode 6 re-posts a MultiTask with mode 8 carrying a scaled bitmap,
 * and mode 12 posts a TaskRunnable or UiAction. Mode 9 grants, denies or parks a WebView media
 * request. Modes 7, 8 and 13 change views and need the main thread. Any other mode does nothing.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.core.content.ContextCompat
import kotlin.jvm.internal.Ref

import ir.jalleno.boshruyeh.MainActivity
import ir.jalleno.boshruyeh.R
import ir.jalleno.boshruyeh.SettingsActivity

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.Random

/** Runs one of several small tasks, chosen by [mode], on [payload] and [extra]. */
class MultiTask(@JvmField val payload: Any?, @JvmField val mode: Int, @JvmField val extra: Any?) : Runnable {
    override fun run() {
        when (mode) {
            // Modes 0-2 hand a server result to its callback on the main thread.
            0, 1, 2 -> (payload as (Any?) -> Any?).invoke(extra)
            // Every exception in this branch, from the network, JSON or decoding, is swallowed,
            // leaving the current avatar untouched.
            6 -> { val tk = payload as String; val a = extra as MainActivity
                try {
                    val r = ApiClient.sendRequest("me", tk)
                    if (r.code != 200) return
                    val u = JSONObject(r.body).optString("avatar"); if (u.isEmpty()) return
                    // Only an avatar URL that UrlValidator.isAllowed accepts is downloaded.
                    if (!UrlValidator.isAllowed(Uri.parse(u))) return
                    val c = URL(u).openConnection() as HttpURLConnection; c.connectTimeout = 8000; c.readTimeout = 8000
                    // The whole body is read into memory first, and anything over 3 MiB (3,145,728
                    // bytes) is dropped.
                    val data = c.inputStream.use { it.readBytes() }; if (data.size > 3*1024*1024) return
                    val opt = BitmapFactory.Options().apply { inSampleSize = 1 }
                    val bmp = BitmapFactory.decodeByteArray(data, 0, data.size, opt) ?: return
                    // The width becomes 128 and the height keeps the aspect ratio with integer
                    // division, so a 400×300 image becomes 128×96. maxOf(1, …) keeps a zero width
                    // from dividing by zero.
                    a.runOnUiThread(MultiTask(a, 8, Bitmap.createScaledBitmap(bmp, 128, bmp.height*128/maxOf(1,bmp.width), true)))
                } catch (_: Exception) {} }
            // Mode 7 hides the given view and stops any animation still running on
            // topRightControls.
            7 -> { (payload as View).visibility = View.GONE; (extra as MainActivity).findViewById<View>(R.id.topRightControls).animate().cancel() }
            8 -> { val a = payload as MainActivity; val bmp = extra as Bitmap; a.avatarBitmap = bmp
                // The bitmap is stored, so a rebuilt bar shows it too, and fills the center tab.
                a.nav.setCenterImage(bmp) }
            9 -> { val req = payload as android.webkit.PermissionRequest; val a = extra as MainActivity
                // Only https origins that pass isAllowed are considered; every other origin is
                // denied.
                val u = req.origin; if (u!=null && u.scheme.equals("https", ignoreCase = true) && UrlValidator.isAllowed(u)) {
                    val sys = ArrayList<String>()
                    val webNeed = req.resources.filter { it==android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE||it==android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE }
                    // A request that asks for neither audio nor video capture is refused outright.
                    if (webNeed.isEmpty()) { req.deny(); return }
                    if (webNeed.contains(android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE) && ContextCompat.checkSelfPermission(a, Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED) sys.add(Manifest.permission.RECORD_AUDIO)
                    if (webNeed.contains(android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE) && ContextCompat.checkSelfPermission(a, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) sys.add(Manifest.permission.CAMERA)
                    // When Android already holds every needed permission, only the audio and video
                    // resources are granted, never any other requested resource.
                    if (sys.isEmpty()) { req.grant(webNeed.toTypedArray()); return }
                    // Any earlier request still held is denied first, so at most one request waits
                    // in permissionRequest while the system prompt is shown.
                    a.permissionRequest?.deny(); a.permissionRequest = req
                    a.permissionLauncher.launch(sys.toTypedArray())
                } else req.deny() }
            12 -> { val tk = payload as String; val a = extra as SettingsActivity
                try {
                    val r = ApiClient.sendRequest("me", tk)
                    when (r.code) {
                        // ur stays null when there is no avatar, isAllowed rejects it, or
                        // loadBitmap yields null. The bitmap is loaded on this thread, before the
                        // UI post.
                        200 -> { val o = JSONObject(r.body); val ur = Ref.ObjectRef<Bitmap?>()
                            o.optString("avatar").takeIf {it.isNotEmpty() && UrlValidator.isAllowed(Uri.parse(it))}?.let { ur.element = NotificationHelper.loadBitmap(it) }
                            a.runOnUiThread(TaskRunnable(a, o, ur, 6)) }
                        // A 401 posts UiAction mode 15, and every other status is ignored.
                        401 -> a.runOnUiThread(UiAction(15, a))
                    }
                } catch (_: Exception) {} }
            13 -> { val s = payload as AnswerState; val a = extra as SettingsActivity
                // Only an unanswered state on a live activity re-enables the button and shows the
                // no-details message.
                if (!s.answered && !a.isFinishing) { a.checkUpdateButton?.isEnabled = true; a.updateTimeView?.setText(R.string.didnt_get_client_details) } }
        }
    }
}

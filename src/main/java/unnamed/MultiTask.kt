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
import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.work.impl.workers.ConstraintTrackingWorker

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
    /**
     * Each mode casts payload and extra to fixed types, so a mismatched pair throws
     * ClassCastException here.
     */
    override fun run() {
        when (mode) {
            0 -> (payload as ResultCallback).onResult(extra as SoundResources?)
            1 -> (payload as ResultCallback).onResult(extra as InboxData?)
            2 -> (payload as ResultCallback).onResult(extra as ParsedResult)
            // release() runs even when the runnable throws or is null.
            3 -> { val r = extra as Runnable?; val t = payload as Releasable; try { r!!.run() } finally { t.release() } }
            4 -> { val host = extra as ListenerHost; for (l in payload as List<Listener>) l.onChange(host.value) }
            5 -> { val w = payload as ConstraintTrackingWorker; val f = extra as CallbackFuture
                // The check and the completion share w.lock, so the future gets either a failure
                // or f, never both.
                synchronized(w.lock) { if (w.areConstraintsUnmet) w.future.complete(Failure()) else w.future.setFuture(f) } }
            6 -> { val tk = payload as String; val a = extra as MainActivity
                try {
                    val r = ApiClient.sendRequest(28, "me", tk, null, null, null)
                    if (r.code != 200) return
                    val u = JSONObject(r.body as String).optString("avatar"); if (u.isEmpty()) return
                    // Only an avatar URL that UrlHelper.isTrusted accepts is downloaded.
                    if (!UrlHelper.isTrusted(Uri.parse(u))) return
                    val c = URL(u).openConnection() as HttpURLConnection; c.connectTimeout = 8000; c.readTimeout = 8000
                    // The whole body is read before the check; anything over 3*1024*1024 =
                    // 3,145,728 bytes is dropped undecoded.
                    val data = c.inputStream.use { it.readBytes() }; if (data.size > 3*1024*1024) return
                    val opt = BitmapFactory.Options().apply { inSampleSize = 1 }
                    val bmp = BitmapFactory.decodeByteArray(data, 0, data.size, opt) ?: return
                    // Width becomes 128 and height keeps the ratio, e.g. 512x256 gives 128x64;
                    // maxOf guards a zero width.
                    val bmp2 = Bitmap.createScaledBitmap(bmp, 128, bmp.height*128/maxOf(1,bmp.width), true)
                    a.runOnUiThread(MultiTask(a, 8, bmp2))
                } catch (_: Exception) {} }
            7 -> { (payload as View).visibility = View.GONE; (extra as MainActivity).findViewById<View>(R.id.topRightControls).animate().cancel() }
            8 -> { val a = payload as MainActivity; val bmp = extra as Bitmap; a.avatarBitmap = bmp
                val t = a.nav
                // The bitmap is always stored, but the icon changes only while the chat tab is
                // selected.
                t.tabs[R.id.navChat]?.takeIf { it.selected }?.let { it.icon.clearColorFilter(); it.icon.setImageBitmap(bmp) } }
            9 -> { val req = payload as android.webkit.PermissionRequest; val a = extra as MainActivity
                // Only https origins that pass isTrusted are considered; every other origin is
                // denied.
                val u = req.origin; if (u!=null && u.scheme.equals("https", ignoreCase = true) && UrlHelper.isTrusted(u)) {
                    val sys = ArrayList<String>()
                    // Only audio and video capture are kept; other requested resources are never
                    // granted.
                    val webNeed = req.resources.filter { it==android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE||it==android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE }
                    if (webNeed.isEmpty()) { req.deny(); return }
                    if (webNeed.contains(android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE) && ContextCompat.checkSelfPermission(a, Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED) sys.add(Manifest.permission.RECORD_AUDIO)
                    if (webNeed.contains(android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE) && ContextCompat.checkSelfPermission(a, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) sys.add(Manifest.permission.CAMERA)
                    // With both system permissions already held, the web request is granted at
                    // once.
                    if (sys.isEmpty()) { req.grant(webNeed.toTypedArray()); return }
                    // Only one web request is held at a time; a pending one is denied before being
                    // replaced.
                    a.webPermissionRequest?.deny(); a.webPermissionRequest = req
                    a.fileLauncher.updateNavVisibility(sys.toTypedArray())
                } else req.deny() }
            10 -> { payload as ProfileInstallerInitializer
                val handler = if (Build.VERSION.SDK_INT >= 28) AsyncHandlerCompat.create(Looper.getMainLooper()) else Handler(Looper.getMainLooper())
                // maxOf(1000, 1) is always 1000, so the total delay falls in 5000..5999 ms.
                val delay = Random().nextInt(maxOf(1000, 1))
                handler.postDelayed(ContextTask(extra as Context?, 1), (delay + 5000).toLong()) }
            11 -> { val e = payload as ReaderText; val tf = extra as Typeface?; e.applyTypeface(tf) }
            12 -> { val tk = payload as String; val a = extra as SettingsActivity
                try {
                    val r = ApiClient.sendRequest(28, "me", tk, null, null, null)
                    when (r.code) {
                        200 -> { val o = JSONObject(r.body as String); val ur = SharedUriHolder()
                            o.optString("avatar").takeIf {it.isNotEmpty() && UrlHelper.isTrusted(Uri.parse(it))}?.let { ur.avatar = SettingsActivity.downloadBitmap(it) }
                            a.runOnUiThread(ProfileUpdate(a, o, ur, 3)) }
                        // Codes other than 200 and 401 are ignored.
                        401 -> a.runOnUiThread(UiAction(15, a))
                    }
                } catch (_: Exception) {} }
            13 -> { val s = payload as AnswerState; val a = extra as SettingsActivity
                // Acts only when no answer arrived and the activity is still alive.
                if (!s.answered && !a.isFinishing) { a.checkUpdateButton?.isEnabled = true; a.updateTimeView?.setText(R.string.didnt_get_client_details) } }
            14 -> { val h = payload as TokenHolder; val t = extra as TokenData; h.queue.enqueue(t, 3) }
            15 -> { val t = payload as Pending; val w = extra as Completer
                // A cancelled state cancels w instead of starting the work.
                if (t.future.state !is CancelledState) w.setFuture(t.work.start()) else w.cancel(true) }
            else -> { val t = payload as FutureWatcher; val f = extra as CallbackFuture; if (t.future.state is CancelledState) f.cancel(true) }
        }
    }
}

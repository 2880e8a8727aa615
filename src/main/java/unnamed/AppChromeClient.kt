/*
 * Supplies the WebView's chrome behaviour for the activity: fullscreen video, site permission
 * prompts, the loading overlay and file uploads. The fullscreen view and its callback are stored
 * on the activity, and onHideCustomView hands back to exitFullscreen. A permission request or file
 * callback waiting on a system dialog is parked in permissionRequest or filePathCallback on the
 * activity.
 */
package unnamed

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import ir.jalleno.boshruyeh.MainActivity
import ir.jalleno.boshruyeh.R

class AppChromeClient(private val activity: MainActivity) : WebChromeClient() {

    /**
     * A blank 1x1 bitmap is returned as the poster, so videos show no placeholder image before
     * playing.
     */
    override fun getDefaultVideoPoster(): Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Only one custom view at a time; a second request is refused at once by reporting it
        // hidden.
        if (activity.customView != null) { callback.onCustomViewHidden(); return }
        activity.customView = view; activity.customViewCallback = callback
        (activity.window.decorView as FrameLayout).addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val window = activity.window
        // The system bars hide; a swipe from the edge shows them for a moment.
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.let { it.hide(WindowInsetsCompat.Type.systemBars()); it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE }
        // Sensor orientation lets fullscreen video rotate with the device.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    override fun onHideCustomView() { activity.exitFullscreen() }

    // MultiTask mode 9 asks for the missing RECORD_AUDIO and CAMERA and grants only capture.
    override fun onPermissionRequest(request: PermissionRequest) {
        activity.runOnUiThread(MultiTask(request, 9, activity))
    }

    // Release the pending request if it is the one being cancelled.
    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
        if (activity.permissionRequest == request) activity.permissionRequest = null
    }

    /**
     * The loading overlay stays while progress is below 100.
     */
    override fun onProgressChanged(view: WebView?, progress: Int) = activity.setLoading(progress < 100)

    override fun onShowFileChooser(view: WebView?, cb: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
        // Files that are already waiting are handed over without opening the picker.
        val f = activity.pendingFiles
        if (!f.isNullOrEmpty()) {
            activity.pendingFiles = null
            // In single mode only the first file is passed, e.g. three pending files yield just
            // f[0].
            val r = if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) f.toTypedArray() else arrayOf(f[0])
            cb.onReceiveValue(r); return true
        }
        // A callback still stored from an earlier chooser is answered with null before the new one
        // replaces it.
        activity.filePathCallback?.onReceiveValue(null); activity.filePathCallback = cb
        // If no picker can take the intent, the callback gets null and a toast explains.
        try { activity.filePickerLauncher.launch(params.createIntent()) }
        catch (e: Exception) { activity.filePathCallback = null; cb.onReceiveValue(null); Toast.makeText(activity, R.string.label_file_picker_unavailable, Toast.LENGTH_LONG).show() }
        return true
    }
}

/*
 * Wraps one of several small UI and network actions as a zero-argument function, with an integer
 * kind that chooses the action in invoke. The two constructors fill target and data in different
 * argument orders, so the same kind must always be built through the matching constructor. Every
 * branch casts target and data to the types it expects and throws ClassCastException on a
 * mismatch.
 */
package unnamed

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import ir.jalleno.boshruyeh.IncomingCallActivity
import ir.jalleno.boshruyeh.MainActivity
import ir.jalleno.boshruyeh.SettingsActivity
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

/**
 * Zero-argument task; [kind] selects which work it does with [target] and [data].
 */
class BackgroundTask : Lambda<Unit>, () -> Unit {
    val kind: Int
    val target: Any?
    val data: Any?

    constructor(activity: AppCompatActivity, url: String, kind: Int) : super(0) {
        this.kind = kind
        target = activity
        data = url
    }

    /**
     * Stores the first argument as data and the last as target, the reverse of the argument order.
     */
    constructor(data: Any?, kind: Int, target: Any?) : super(0) {
        this.kind = kind
        this.data = data
        this.target = target
    }

    override fun invoke() {
        when (kind) {
            // Mark the notices with the given ids as read.
            0 -> ApiClient.sendRequest("notices/read", data as String, "POST", JSONObject().put("ids", JSONArray(target as List<*>)).toString())
            // Cancel the call notification and open the url in MainActivity, dismissing a locked keyguard first.
            2 -> {
                val a = target as IncomingCallActivity
                NotificationManagerCompat.from(a).cancel(880002)
                val intent = Intent(a, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.putExtra("open_url", data as String)
                val manager = a.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                // requestDismissKeyguard exists only from API 26. On older devices, or when the
                // screen is not locked, MainActivity starts at once and the call activity
                // finishes; otherwise DismissKeyguardCallback receives the intent.
                if (Build.VERSION.SDK_INT >= 26 && manager.isKeyguardLocked) {
                    manager.requestDismissKeyguard(a, DismissKeyguardCallback(a, intent))
                } else {
                    a.startActivity(intent)
                    a.finish()
                }
            }
            // "skip this version": remember the declined update's versionCode.
            3 -> {
                val versionCode = (target as ReleaseInfo).versionCode
                (data as MainActivity).getSharedPreferences("hb", Context.MODE_PRIVATE).edit().putInt("skip_ver", versionCode).apply()
            }
            // Open the url from the settings screen.
            4 -> (target as SettingsActivity).openUrl(data as String, true)
            // Push the value returned by the wrapped function to the toggle.
            else -> {
                val checked = (target as Function0<*>).invoke() as Boolean
                (data as CompoundButton).isChecked = checked
            }
        }
    }
}

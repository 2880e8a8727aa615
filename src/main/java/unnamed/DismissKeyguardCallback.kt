/*
 * Answering on a locked phone: once the lock screen is dismissed, the call's page opens in
 * MainActivity and the ringing screen closes. Cancelled or failed, the ringing screen stays.
 */
package unnamed

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent

class DismissKeyguardCallback(private val activity: Activity, private val intent: Intent) : KeyguardManager.KeyguardDismissCallback() {
    override fun onDismissSucceeded() {
        activity.startActivity(intent)
        activity.finish()
    }
}

// SKELETON (to be written by the calls work).
package unnamed

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent

class DismissKeyguardCallback(private val activity: Activity, private val intent: Intent) : KeyguardManager.KeyguardDismissCallback()

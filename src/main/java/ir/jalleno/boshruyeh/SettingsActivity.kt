// SKELETON (to be written by the settings work): only the members other code calls.
package ir.jalleno.boshruyeh

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class SettingsActivity : AppCompatActivity() {
    @JvmField var profile: JSONObject? = null
    @JvmField var checkUpdateButton: Button? = null
    @JvmField var updateTimeView: TextView? = null

    fun onProfileChanged() {}

    fun showSignedOut() {}

    fun openUrl(url: String, finish: Boolean) {}

    companion object {
        @JvmStatic fun formatMobile(mobile: String): String = mobile
    }
}

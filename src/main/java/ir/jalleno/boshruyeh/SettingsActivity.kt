/*
 * The settings screen: the profile header (MultiTask 12 fetches `me`, TaskRunnable's default
 * branch fills it, UiAction 15 shows the signed-out state), the switches for the "hb" keys, the
 * notification sound dialog (RingtoneClickListener) and the update check (MultiTask 13 is its
 * timeout). Switches are bound as in WidgetConfigActivity: CheckedChangeRelay kind 1 stores a
 * change, a BackgroundTask kind 5 per switch brings it back in line with the stored value on resume.
 */
package ir.jalleno.boshruyeh

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import unnamed.AnswerState
import unnamed.ApiClient
import unnamed.AppUpdater
import unnamed.AppUtils
import unnamed.BackgroundTask
import unnamed.CheckedChangeRelay
import unnamed.MultiTask
import unnamed.NotificationHelper
import unnamed.RingtoneClickListener
import unnamed.ReleaseInfo
import unnamed.WebViewCompatUtils

class SettingsActivity : AppCompatActivity() {
    /** The account from `me`; null when signed out. */
    @JvmField var profile: JSONObject? = null
    @JvmField var checkUpdateButton: Button? = null
    @JvmField var updateTimeView: TextView? = null
    /** Each switch's refresher (BackgroundTask kind 5), run by [populateList]. */
    @JvmField val bindings = ArrayList<() -> Unit>()
    @JvmField val updater = lazy { AppUpdater(this) }

    /** The system ringtone picker, opened for the "custom" sound. */
    @JvmField val launcher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        @Suppress("DEPRECATION")
        val uri = r.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        if (r.resultCode == RESULT_OK && uri != null) {
            getSharedPreferences("hb", 0).edit().putString("notif_custom", uri.toString()).putString("notif_sound", "custom").apply()
            NotificationHelper.createChannels(this)
            populateList()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Hb)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        checkUpdateButton = findViewById(R.id.settings_check_update)
        updateTimeView = findViewById(R.id.settings_update_status)

        bindSwitch(R.id.sw_notif_notices, "notif_notices", true) {}
        bindSwitch(R.id.sw_notif_content, "notif_content", true) {}
        bindSwitch(R.id.sw_notif_daily, "notif_daily", true) {}
        bindSwitch(R.id.sw_notif_update, "notif_update", true) {}
        bindSwitch(R.id.sw_auto_update, "auto_update", true) {}
        bindSwitch(R.id.sw_notif_quiet, "notif_quiet", false) {}
        // A channel keeps its vibration once made, so the channels are made again under new ids.
        bindSwitch(R.id.sw_notif_vibrate, "notif_vibrate", true) { NotificationHelper.createChannels(this) }
        bindSwitch(R.id.sw_call_listen, "call_listen", true) { on ->
            if (on) AppUtils.startCallListener(this) else stopService(Intent(this, RingService::class.java))
        }
        findViewById<View>(R.id.settings_sound).setOnClickListener { showSoundDialog() }
        checkUpdateButton?.setOnClickListener { checkUpdate() }

        val token = WebViewCompatUtils.getToken(this)
        if (token.isEmpty()) showSignedOut() else ApiClient.executor.execute(MultiTask(token, 12, this))
    }

    override fun onResume() {
        super.onResume()
        populateList()
    }

    /** A switch showing [key] (default [def]); a change is stored, then [after] runs. */
    private fun bindSwitch(id: Int, key: String, def: Boolean, after: (Boolean) -> Unit) {
        val prefs = getSharedPreferences("hb", 0)
        val sw = findViewById<CompoundButton>(id)
        val value = { prefs.getBoolean(key, def) }
        sw.isChecked = value()
        sw.setOnCheckedChangeListener(CheckedChangeRelay(1, { on: Boolean -> prefs.edit().putBoolean(key, on).apply(); after(on) }))
        bindings.add(BackgroundTask(sw, 5, value))
    }

    /** Shows the chosen sound and brings every switch in line with the stored values. */
    fun populateList() {
        findViewById<TextView>(R.id.settings_sound_value).setText(NotificationHelper.selectedSound(this).label)
        for (b in bindings) b()
    }

    /** The sounds, one to choose: a tap previews it, OK stores it (or opens the picker for "custom"). */
    fun showSoundDialog() {
        val keys = ArrayList(NotificationHelper.sounds.map { it.key })
        val sel = Ref.IntRef()
        sel.element = keys.indexOf(NotificationHelper.selectedSound(this).key)
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_sound)
            .setSingleChoiceItems(NotificationHelper.sounds.map { getString(it.label) }.toTypedArray(), sel.element, RingtoneClickListener(sel, this, keys))
            .setPositiveButton(R.string.settings_ok, RingtoneClickListener(keys, sel, this))
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    /** Clears the header's click when signed in; signed out, it opens the login page. */
    fun onProfileChanged() {
        val header = findViewById<View>(R.id.profile_header)
        if (profile == null) {
            val login = BackgroundTask(this, "https://portal.example/login/", 4)
            header.setOnClickListener { login() }
        } else {
            header.setOnClickListener(null)
            header.isClickable = false
        }
    }

    /** No token, or the server refused it. */
    fun showSignedOut() {
        profile = null
        onProfileChanged()
        findViewById<TextView>(R.id.profile_name).setText(R.string.settings_signed_out)
        findViewById<TextView>(R.id.profile_subtitle).setText(R.string.settings_signed_out_hint)
        findViewById<View>(R.id.profile_badge).visibility = View.GONE
        findViewById<ImageView>(R.id.profile_avatar).setImageResource(R.drawable.ic_avatar)
    }

    /** Opens [url] in the main screen, leaving settings when [finish]. */
    fun openUrl(url: String, finish: Boolean) {
        startActivity(Intent(this, MainActivity::class.java).putExtra("open_url", url)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        if (finish) finish()
    }

    /** GET `app`; without an answer in 8 s, MultiTask 13 gives the button back. */
    fun checkUpdate() {
        val state = AnswerState()
        checkUpdateButton?.isEnabled = false
        updateTimeView?.setText(R.string.settings_checking)
        ApiClient.mainHandler.postDelayed(MultiTask(state, 13, this), 8000)
        ApiClient.executor.execute {
            val info = try {
                val r = ApiClient.sendRequest("app", null)
                if (r.code == 200) ApiClient.parseUpdateInfo(r.body) else null
            } catch (e: Exception) { null }
            runOnUiThread {
                state.answered = true
                if (!isFinishing) showUpdateResult(info)
            }
        }
    }

    private fun showUpdateResult(info: ReleaseInfo?) {
        checkUpdateButton?.isEnabled = true
        if (info == null) {
            updateTimeView?.setText(R.string.didnt_get_client_details)
        } else if (info.versionCode > 74) {
            updateTimeView?.text = getString(R.string.settings_update_found, AppUpdater.toPersianDigits(info.notificationText))
            if (Uri.parse(info.url).scheme == "https") updater.value.showUpdateDialog(info.toUpdate(), info.minVersionCode > 74) {}
        } else {
            updateTimeView?.text = getString(R.string.settings_up_to_date, AppUpdater.toPersianDigits("1.74"))
        }
    }

    companion object {
        /** The mobile number in Persian digits; "" for none. */
        @JvmStatic fun formatMobile(mobile: String): String = AppUpdater.toPersianDigits(mobile)
    }
}

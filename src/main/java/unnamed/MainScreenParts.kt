/*
 * Small pieces of the main screen: the kinds of load failure, the page scripts' answers, the
 * search field's keyboard action and the token revoke at logout.
 */
package unnamed

import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.ValueCallback
import android.widget.EditText
import android.widget.TextView
import ir.jalleno.boshruyeh.MainActivity
import ir.jalleno.boshruyeh.R

/** Why a page failed to load; the offline screen's title follows it. */
enum class ErrorType { OFFLINE, SSL, SERVER }

/**
 * A page script's answer. Kind 0: the stories dock's toggle; "false" means the page has no dock,
 * so the stories page opens. Kind 1: the count of unseen stories, shown on the stories tab.
 */
class ScriptResultCallback(private val activity: MainActivity, private val kind: Int) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        if (kind == 0) {
            if (value == null || value == "false" || value == "null") activity.loadUrl("https://portal.example/?stories=1")
            return
        }
        val count = value?.trim('"')?.toIntOrNull() ?: -1
        val badge = (activity.nav.items[R.id.pickerTab] as NavItemHolder?)?.badge ?: return
        badge.text = AppUpdater.toPersianDigits(count.toString())
        badge.visibility = if (count > 0) View.VISIBLE else View.GONE
    }
}

/** The search field's keyboard search action submits the query and closes the dialog. */
class SearchEditorListener(private val activity: MainActivity, private val input: EditText, private val dialog: Dialog) :
    TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId != EditorInfo.IME_ACTION_SEARCH && event?.keyCode != KeyEvent.KEYCODE_ENTER) return false
        activity.submitInput(input.text.toString())
        dialog.dismiss()
        return true
    }
}

/** Work that runs off the UI thread, on ApiClient's threads. */
object Background {
    @JvmField val executor = ApiClient.executor

    /** Tells the server that a token is no longer used (logout); failures are ignored. */
    @JvmStatic fun revokeToken(token: String) {
        try { ApiClient.sendRequest("auth/revoke", token, "POST", "{}") } catch (e: Exception) {}
    }
}

/*
 * The ringing screen: the caller's name and photo, answer and decline. It shows over the lock
 * screen and turns the screen on (manifest). Answer is BackgroundTask kind 2 (MainActivity on the
 * call's page); decline has RingService send the decline ping (RingHeartbeat mode 1) and closes the
 * screen; RingService closes it when the call ends elsewhere.
 */
package ir.jalleno.boshruyeh

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference
import unnamed.ApiClient
import unnamed.BackgroundTask
import unnamed.TaskRunnable

class IncomingCallActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT < 27) window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        setContentView(R.layout.activity_incoming_call)
        current = WeakReference(this)
        val url = intent.getStringExtra("url").orEmpty()
        val avatar = intent.getStringExtra("avatar").orEmpty()
        findViewById<TextView>(R.id.call_name).text = intent.getStringExtra("name")
        // The photo stays hidden until TaskRunnable type 2 has loaded it (type 3 shows it).
        if (avatar.isNotEmpty()) ApiClient.executor.execute(TaskRunnable(avatar, this, findViewById<ImageView>(R.id.call_photo), 2))
        findViewById<View>(R.id.call_answer).setOnClickListener { BackgroundTask(this, url, 2).invoke() }
        findViewById<View>(R.id.call_decline).setOnClickListener {
            startService(Intent(this, RingService::class.java).setAction("decline"))
            finish()
        }
    }

    override fun onDestroy() {
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    companion object {
        /** The screen shown, for RingService to close. */
        @Volatile var current: WeakReference<IncomingCallActivity>? = null
    }
}

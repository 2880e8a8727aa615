/*
 * Listens for incoming calls: a foreground service with a quiet "listening" notification whose
 * thread runs RingHeartbeat's poll (mode 0); a start with action "decline" also runs its decline
 * ping (mode 1). It keeps the account's ring config (u, t and the ajax url, from the `me` answer),
 * rings with notification 880002 and IncomingCallActivity, and closes both when the call ends.
 */
package ir.jalleno.boshruyeh

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import unnamed.ApiClient
import unnamed.AppUtils
import unnamed.RingHeartbeat

class RingService : Service() {
    /** The poll loop runs while this is set. */
    @Volatile var running = false
    /** Seconds between two polls. */
    val intervalSeconds = 15
    @Volatile var lastWidgetFetch = 0L
    /** When [cachedConfig] was fetched; 0 fetches it again at the next poll. */
    @Volatile var lastConfigFetch = 0L
    @Volatile var cachedConfig: Triple<String, String, String>? = null
    /** The code of the call ringing, "" when none. */
    @Volatile var activeCallId = ""
    private var poller: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("call_listening", getString(R.string.call_listening_channel), NotificationManager.IMPORTANCE_MIN))
        }
        startForeground(880001, NotificationCompat.Builder(this, "call_listening").setSmallIcon(R.drawable.ic_call)
            .setContentTitle(getString(R.string.call_listening)).setPriority(NotificationCompat.PRIORITY_MIN).setOngoing(true).build())
        if (intent?.action == "decline") Thread(RingHeartbeat(this, 1)).start()
        if (!running) {
            running = true
            poller = Thread(RingHeartbeat(this, 0)).also { it.start() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        poller?.interrupt()
        dismissIncomingCall()
        super.onDestroy()
    }

    /** Has WidgetWorker fetch the widgets' data (the daily card) again. */
    fun refreshDailyCard() {
        lastWidgetFetch = System.currentTimeMillis()
        AppUtils.refreshData(this)
    }

    /** u, t and the ajax url of the ring of [token]'s account, from its `me` answer; kept six hours. */
    fun fetchRingConfig(token: String): Triple<String, String, String>? {
        val cached = cachedConfig
        if (cached != null && System.currentTimeMillis() - lastConfigFetch < 21600000L) return cached
        val r = ApiClient.sendRequest("me", token)
        if (r.code != 200) return null
        val ring = JSONObject(r.body).optJSONObject("ring") ?: return null
        val cfg = Triple(ring.optString("u"), ring.optString("t"), ring.optString("ajax"))
        if (cfg.first.isEmpty() || cfg.third.isEmpty()) return null
        cachedConfig = cfg
        lastConfigFetch = System.currentTimeMillis()
        return cfg
    }

    /** Rings: notification 880002 (a call, full screen) and IncomingCallActivity with the call's fields. */
    fun showIncomingCall(data: JSONObject) {
        val video = data.optBoolean("video", true)
        val i = Intent(this, IncomingCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("name", data.optString("name")).putExtra("avatar", data.optString("avatar"))
            .putExtra("url", data.optString("url")).putExtra("video", video)
        val pi = PendingIntent.getActivity(this, 88, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel("call_incoming", getString(R.string.call_incoming_channel), NotificationManager.IMPORTANCE_HIGH)
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        val n = NotificationCompat.Builder(this, "call_incoming").setSmallIcon(R.drawable.ic_call)
            .setContentTitle(data.optString("name"))
            .setContentText(getString(if (video) R.string.call_incoming_video else R.string.call_incoming_voice))
            .setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true).setContentIntent(pi).setFullScreenIntent(pi, true).build()
        NotificationManagerCompat.from(this).notify(880002, n)
        startActivity(i)
    }

    /** The call was answered, declined or ended elsewhere: the ringing stops and its screen closes. */
    fun dismissIncomingCall() {
        activeCallId = ""
        NotificationManagerCompat.from(this).cancel(880002)
        IncomingCallActivity.current?.get()?.let { a -> a.runOnUiThread { a.finish() } }
    }

    companion object {
        /** A call is in progress: incoming calls do not ring. */
        @JvmField @Volatile var active = false

        /** POSTs the form [body] to the https [url]; its JSON answer, or null on any error. */
        @JvmStatic fun postJson(url: String, body: String): JSONObject? = try {
            val c = URL(url).openConnection() as HttpsURLConnection
            c.connectTimeout = 15000
            c.readTimeout = 15000
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            try {
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                JSONObject(c.inputStream.bufferedReader().use { it.readText() })
            } finally { c.disconnect() }
        } catch (e: Exception) { null }
    }
}

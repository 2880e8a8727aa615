/*
 * Polls a ring endpoint in a loop while the service is running, or sends a single decline ping,
 * depending on the mode. In the polling loop, each pass first checks the stored listen flag and
 * the token and stops the service if either is missing. It then refreshes the daily card when it
 * is stale, posts the ring request and either shows or dismisses the incoming-call UI. The pass
 * ends by sleeping for an interval that shortens while a call is pending and lengthens when the
 * screen is off or an error occurs.
 */
package unnamed

import android.content.Context
import android.os.PowerManager
import ir.jalleno.boshruyeh.RingService
import java.net.URLEncoder

/**
 * Mode 0 polls the ring endpoint while [service] is running; any other mode sends one decline ping.
 */
class RingHeartbeat(val service: RingService, val mode: Int) : Runnable {
    override fun run() {
        when {
            mode != 0 -> {
                // The UI is dismissed before the ping, so it closes even when no cached config
                // exists and the method returns early.
                service.dismissIncomingCall()
                // One-shot decline ping.
                val cfg = service.cachedConfig ?: return
                // The second element of the config triple is URL-encoded because it is placed
                // inside a form-style query body; the first element is inserted as it is.
                val t = URLEncoder.encode(cfg.second, "UTF-8")
                RingService.postJson(cfg.third, "action=hb_meet_ring&decline=1&u=${cfg.first}&t=$t")
                return
            }
            else -> {
                while (service.running) {
                    val interval = poll(WebViewCompatUtils.getToken(service))
                    if (interval < 0) return
                    // The sleep treats interval as seconds (3 → 3000 ms). An interrupt ends the
                    // loop even while running is still true.
                    try { Thread.sleep(interval * 1000L) } catch (e: InterruptedException) { break }
                }
            }
        }
    }

    /**
     * One pass of the poll with [token]: the seconds to wait before the next pass, or -1 once the
     * service has been stopped.
     */
    fun poll(token: String): Int {
        var interval = service.intervalSeconds
        try {
            val prefs = service.getSharedPreferences("hb", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("call_listen", true)) {
                service.stopSelf(); return -1
            }
            if (token.isEmpty()) {
                service.stopSelf(); return -1
            }
            // 21600000 ms is six hours, so the daily card is refreshed at most about
            // once per six hours of polling.
            if (System.currentTimeMillis() - service.lastWidgetFetch > 21600000L) {
                service.refreshDailyCard()
            }
            val cfg = service.fetchRingConfig(token)
            if (cfg != null) {
                val t = URLEncoder.encode(cfg.second, "UTF-8")
                val obj = RingService.postJson(cfg.third, "action=hb_meet_ring&u=${cfg.first}&t=$t")
                val data = obj?.optJSONObject("data")
                if (obj != null && !obj.optBoolean("success") && obj.optString("data") == "auth") {
                    service.lastConfigFetch = 0L
                }
                if (data != null && data.optString("code").isNotEmpty()) {
                    val code = data.optString("code")
                    // Comparing against activeCallId keeps the same code from
                    // reopening the call UI on every 3-second poll, and the
                    // RingService.active check suppresses it while a call is already
                    // active.
                    if (code != service.activeCallId && !RingService.active) {
                        service.activeCallId = code
                        service.showIncomingCall(data)
                    }
                    interval = 3
                } else if (service.activeCallId.isNotEmpty()) {
                    service.dismissIncomingCall()
                }
            }
            val pm = service.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Doubling applies only when no code shortened the interval, so a pending
            // call keeps the 3-second poll even with the screen off. For example, with
            // intervalSeconds 30, the loop waits 60 s when the screen is off.
            if (!pm.isInteractive && interval == service.intervalSeconds) interval *= 2
        } catch (e: Exception) { interval = service.intervalSeconds * 2 }
        return interval
    }
}

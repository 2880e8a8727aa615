// SKELETON (to be written by the calls work): only the members other code reads.
package ir.jalleno.boshruyeh

import android.app.Service
import android.content.Intent
import android.os.IBinder

class RingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** A call is in progress: incoming calls do not ring. */
        @JvmField @Volatile var active = false
    }
}

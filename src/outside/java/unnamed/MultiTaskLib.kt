// Out of the build: MultiTask's library modes (3 = a releasing runnable, 4 = listener
// notification, 5 = WorkManager's ConstraintTrackingWorker, 10 = ProfileInstaller's delayed
// write, 11 = emoji2 typeface, 14, 15 and else = WorkManager/futures internals).
package unnamed

import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.work.impl.workers.ConstraintTrackingWorker

/**
 * run branches on mode, and payload and extra are cast to the types that mode expects, so a wrong
 * pair throws ClassCastException only when run is called.
 */
class MultiTaskLib(val payload: Any?, val mode: Int, val extra: Any?) : Runnable {
    override fun run() {
        when (mode) {
            // The finally block releases the payload even when the runnable throws, including the
            // NullPointerException from a null extra.
            3 -> { val r = extra as Runnable?; val t = payload as Releasable; try { r!!.run() } finally { t.release() } }
            4 -> { val host = extra as ListenerHost; for (l in payload as List<Listener>) l.onChange(host.value) }
            5 -> { val w = payload as ConstraintTrackingWorker; val f = extra as CallbackFuture
                // Under the worker's lock, unmet constraints complete the future with a failure;
                // otherwise the future follows f.
                synchronized(w.lock) { if (w.areConstraintsUnmet) w.future.complete(Failure()) else w.future.setFuture(f) } }
            10 -> { payload as ProfileInstallerInitializer
                val handler = if (Build.VERSION.SDK_INT >= 28) AsyncHandlerCompat.create(Looper.getMainLooper()) else Handler(Looper.getMainLooper())
                // nextInt(1000) gives 0 to 999, so once 5000 is added the task is posted between
                // 5000 and 5999 ms later.
                val delay = Random().nextInt(maxOf(1000, 1))
                handler.postDelayed(ContextTask(extra as Context?, 1), (delay + 5000).toLong()) }
            11 -> { val e = payload as ReaderText; val tf = extra as Typeface?; e.applyTypeface(tf) }
            14 -> { val h = payload as TokenHolder; val t = extra as TokenData; h.queue.enqueue(t, 3) }
            15 -> { val t = payload as Pending; val w = extra as Completer
                // A cancelled pending future cancels the completer instead of starting the work.
                if (t.future.state !is CancelledState) w.setFuture(t.work.start()) else w.cancel(true) }
            else -> { val t = payload as FutureWatcher; val f = extra as CallbackFuture; if (t.future.state is CancelledState) f.cancel(true) }
        }
    }
}

// Out of the build: BackgroundTask's kind 1, WorkManager's constraint-listener removal.
package unnamed

class BackgroundTaskLib(val data: Any?, val target: Any?) {
    fun invoke(kind: Int) {
        when (kind) {
            // Remove the listener and notify the tracker once no listener is left.
            1 -> { val l = (data as ListenerHolder).tracker; val t = target as ChangeListener; synchronized(l.lock) { if (l.listeners.remove(t) && l.listeners.isEmpty()) l.onEmpty() } }
        }
    }
}

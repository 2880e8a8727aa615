/*
 * A suspending function that takes a task context and a CoroutineWorker.
 */
package unnamed

import androidx.work.CoroutineWorker

suspend fun runWorker(
    taskContext: te,
    worker: CoroutineWorker,
) {
    worker::class.java
    taskContext.a.j(throw IllegalStateException("Not implemented"))
}

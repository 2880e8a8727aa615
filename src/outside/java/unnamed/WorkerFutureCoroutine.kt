/*
 * Passes the result of f(), cast to Af, to g.j, and anything thrown to g.k.
 */
package unnamed

import androidx.work.CoroutineWorker

suspend fun runWorkerFuture(
    worker: CoroutineWorker,
) {
    try {
        worker.g.j(worker.f() as Af)
    } catch (error: Throwable) {
        worker.g.k(error)
    }
}

/*
 * Resumes a continuation when run, with subclasses supplying the delegate, the state, and what to
 * do on cancellation. run installs the continuation's thread context, takes the state, turns it
 * into a success or a failure, swaps in a cancellation failure if a cancellable job has stopped,
 * resumes, and restores the context. Any throwable that escapes is wrapped in FatalCoroutineError
 * and sent through handleFatalException to the context's exception handling.
 */
package unnamed

import java.util.concurrent.CancellationException

abstract class DispatchedTask(@JvmField var resumeMode: Int) : SchedulerTask(0L, TaskContexts.DEFAULT) {
    abstract fun getDelegate(): Continuation
    open fun getSuccessfulResult(state: Any?): Any? = state
    /**
     * Only a CompletedExceptionally state gives a cause; any other state counts as a success.
     */
    open fun exceptionOf(state: Any?): Throwable? = (state as? CompletedExceptionally)?.cause
    abstract fun takeState(): Any?
    abstract fun resumeWithCancellation(state: Any?, cause: CancellationException)

    /**
     * If both are present, finallyException is added as suppressed to exception and exception is
     * the reported cause.
     */
    fun handleFatalException(exception: Throwable?, finallyException: Throwable?) {
        if (exception == null && finallyException == null) {
            return
        }
        if (exception != null && finallyException != null) {
            CoroutineHelpers.addSuppressed(exception, finallyException)
        }
        val cause = exception ?: finallyException
        val error = FatalCoroutineError(
            "Fatal exception in coroutines machinery for $this. Please read KDoc to 'handleFatalException' method and report this incident to maintainers",
            cause!!
        )
        CoroutineInternals.handleCoroutineException(getDelegate().context, error)
    }

    final override fun run() {
        var result: Any? = Unit
        val taskContext = this.taskContext
        try {
            // A delegate that is not a DispatchedContinuation throws here and takes the fatal
            // path.
            val delegate = getDelegate() as DispatchedContinuation
            val continuation = delegate.continuation
            val value = delegate.value
            val context = continuation.context
            val oldValue = CoroutineInternals.updateThreadContext(context, value)
            if (oldValue !== CoroutineInternals.NO_THREAD_ELEMENTS) {
                CoroutineHelpers.updateUndispatchedCompletion(continuation, context)
            }
            try {
                val currentContext = continuation.context
                val state = takeState()
                val exception = exceptionOf(state)
                // A job is looked up only for a non-exceptional state in a cancellable resume
                // mode.
                val job = if (exception == null && ReaderText.isCancellableMode(resumeMode)) {
                    currentContext.get(ContextKeys.job) as Job?
                } else {
                    null
                }
                val outcome: Any?
                if (job != null && !job.isActive) {
                    // For an inactive job, the state goes to resumeWithCancellation and the
                    // continuation gets the cancellation failure instead of the state.
                    val cause = (job as JobSupport).getCancellationException()
                    resumeWithCancellation(state, cause)
                    outcome = RuntimeSupport.createFailure(cause)
                } else {
                    outcome = if (exception != null) RuntimeSupport.createFailure(exception) else getSuccessfulResult(state)
                }
                continuation.resumeWith(outcome)
            } finally {
                // The previous thread context is restored even when resumeWith throws.
                CoroutineInternals.restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            try {
                // only checks that the task context is set
                taskContext.javaClass
            } catch (e1: Throwable) {
                result = RuntimeSupport.createFailure(e1)
            }
            handleFatalException(e, ResultSupport.exceptionOrNull(result))
            return
        }
        try {
            // only checks that the task context is set
            taskContext.javaClass
        } catch (e: Throwable) {
            result = RuntimeSupport.createFailure(e)
        }
        // On the normal path the exception is null, so something is reported only if the
        // taskContext check failed.
        handleFatalException(null, ResultSupport.exceptionOrNull(result))
    }
}

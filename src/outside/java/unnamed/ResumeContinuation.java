/*
 * Continuation that, when resumed, stores the result and calls the host's execute again, passing
 * itself so the host can carry on from its label.
 */
package unnamed;

public final class ResumeContinuation extends ContinuationImpl {
    public final SuspendOwner host;

    public Object result;

    public int label;

    public ResumeContinuation(SuspendOwner host, Continuation completion) {
        super(completion);
        this.host = host;
    }

    @Override
    public final Object resume(Object result) {
        this.result = result;
        // Mark the continuation as resumed before re-entering the suspending call
        this.label |= Integer.MIN_VALUE;
        Object value = this.host.execute(null, 0, 0L, this);
        // A COROUTINE_SUSPENDED marker is passed back unchanged so the caller keeps waiting; any
        // other value is wrapped in a Result.
        return value == CoroutineSingletons.COROUTINE_SUSPENDED ? value : new Result(value);
    }
}

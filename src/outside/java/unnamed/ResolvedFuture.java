package unnamed;

/**
 * A future that is already complete: always done, never cancelled.
 */
public final class ResolvedFuture extends LockFreeNode implements He {
    @Override
    public final ResolvedFuture unwrap() {
        return this;
    }

    @Override
    public final boolean isDone() {
        return true;
    }

    @Override
    public final boolean isCancelled() {
        return false;
    }
}

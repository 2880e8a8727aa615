/*
 * Dispatcher base that keeps a first-in, first-out queue of DispatchedTask objects along with a
 * packed use count. dispatchTask appends a task, creating the queue on first use. processNextEvent
 * runs one task from the front and returns false when there is nothing to run.
 */
package unnamed;

public abstract class EventLoop extends Dispatcher 
{
    // Unconfined uses are counted in steps of 2^32, other uses in steps of 1.
    public long useCount;
    public boolean shutdownRequested;
    public TaskQueue queue;


    public abstract Thread getThread();

    public abstract void shutdown();


    public final boolean isUnconfinedLoopActive()
    {
        // True once at least one unconfined use is counted. For example, 2^32 + 3 gives true and 3
        // gives false.
        return useCount >= 4294967296L;
    }

    public final boolean processNextEvent()
    {
        TaskQueue pending = queue;
        if (pending == null) return false;
        DispatchedTask task = (DispatchedTask) (pending.isEmpty() ? null : pending.removeFirst());
        if (task == null)
            return false;
        task.run();
        return true;
    }

    public final void dispatchTask(DispatchedTask taskImpl) {
        TaskQueue pending = queue;
        if (pending == null) queue = (pending = new TaskQueue());

        pending.addLast(taskImpl);
    }

    public final void incrementUseCount(boolean unconfined) {
        useCount += unconfined ? 4294967296L : 1L;
        if (!unconfined) {
            // Any confined use marks the loop for shutdown once its unconfined uses are released.
            shutdownRequested = true;
        }
    }
    public final void decrementUseCount() {
        // Removes one unconfined unit. Starting from 2^32 + 1 the count drops to 1 and the loop
        // keeps running. Shutdown happens only at zero or below, and only if it was requested.
        useCount -= 4294967296L;
        if (useCount > 0) return;
        if (shutdownRequested) shutdown();
    }
}

/*
 * Groups a work scheduler, a delay scheduler and a clock with a map of delayed work. Loading the
 * class calls WorkLogger.tagWithPrefix with "DelayedWorkTracker".
 */
package unnamed;

import java.util.HashMap;

public final class DelayedWorkTracker {

    public static final int TAG_LEVEL;

    public final WorkScheduler scheduler;
    public final DelayScheduler runnableScheduler;
    public final WorkClock clock;
    public final HashMap delayedWork;

    static {
        TAG_LEVEL = 0;
        WorkLogger.tagWithPrefix("DelayedWorkTracker");
    }

    public DelayedWorkTracker(WorkScheduler scheduler, DelayScheduler runnableScheduler, WorkClock clock) {
        this.scheduler = scheduler;
        this.runnableScheduler = runnableScheduler;
        this.clock = clock;
        // Each tracker starts with its own empty map.
        this.delayedWork = new HashMap<>();
    }
}

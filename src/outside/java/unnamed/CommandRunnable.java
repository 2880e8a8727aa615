/*
 * Runs one step of a queued command service, chosen by index. Index 0 takes the head of the shared
 * commands list and hands it to the dispatcher under a wake lock. It then always schedules an
 * index-1 runnable on the task executor. Any other index removes the finished head. It then
 * dispatches the next command if any remain. If the dispatcher is idle, the queue is empty and the
 * store has nothing pending, it reports that all commands are done. Both steps synchronize on the
 * commands list, which they share with the service.
 */
package unnamed;

import android.content.Intent;
import android.os.PowerManager;

import androidx.work.impl.background.systemalarm.SystemAlarmService;

import java.util.Objects;

public final class CommandRunnable implements Runnable {
    public final int index;
    public final CommandService service;

    public CommandRunnable(CommandService commandService, int i) {
        this.index = i;
        this.service = commandService;
    }

    private final void processCommandQueue() {
        synchronized (this.service.commands) {
            CommandService commandService = this.service;
            // Reads the head without removing it; the index-1 step removes it after it is handled.
            // get(0) needs at least one queued command.
            commandService.currentIntent = (Intent) commandService.commands.get(0);
        }
        Intent intent = this.service.currentIntent;
        if (intent != null) {
            String action = intent.getAction();
            // The start id defaults to 0 when the extra is missing, and it becomes part of the
            // wake lock tag. For example, action A with id 3 gives the tag "A (3)".
            int intExtra = this.service.currentIntent.getIntExtra("KEY_START_ID", 0);
            Logger logger = Logger.get();
            String tag = CommandService.TAG;
            Objects.toString(this.service.currentIntent);
            logger.getClass();
            PowerManager.WakeLock newWakeLock = WakeLocks.newWakeLock(this.service.context, action + " (" + intExtra + ")");
            try {
                Logger logger2 = Logger.get();
                newWakeLock.toString();
                logger2.getClass();
                newWakeLock.acquire();
                CommandService commandService2 = this.service;
                commandService2.dispatcher.onCommand(commandService2.currentIntent, intExtra, commandService2);
            } catch (Throwable th) {
                // Any error from the dispatcher is logged and not rethrown, so the finally block
                // still releases the lock and queues the dequeue step.
                Logger.get().error(CommandService.TAG, "Unexpected error in onHandleIntent", th);
            } finally {
                // Always release the lock and schedule the dequeue step, even after a failure
                Logger logger3 = Logger.get();
                newWakeLock.toString();
                logger3.getClass();
                newWakeLock.release();
                CommandService commandService3 = this.service;
                ((TaskExecutor) commandService3.dependencies.executor).execute(new CommandRunnable(commandService3, 1));
            }
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.index) {
            case 0:
                processCommandQueue();
                return;
            default:
                CommandService commandService = this.service;
                commandService.getClass();
                Logger.get().getClass();
                CommandService.logCommandStart();
                synchronized (commandService.commands) {
                    // currentIntent is null when no command was taken, and then nothing is
                    // removed.
                    if (commandService.currentIntent != null) {
                        Logger logger = Logger.get();
                        Objects.toString(commandService.currentIntent);
                        logger.getClass();
                        // Removes the head and checks that it equals the intent just handled. Any
                        // other intent throws IllegalStateException and leaves currentIntent set.
                        if (((Intent) commandService.commands.remove(0)).equals(commandService.currentIntent)) {
                            commandService.currentIntent = null;
                        } else {
                            throw new IllegalStateException("Dequeue-d command is not the first.");
                        }
                    }
                    DeviceStore store = (DeviceStore) commandService.dependencies.store;
                    // A busy dispatcher or pending store work only delays completion. A new
                    // dispatch happens only when commands are still queued.
                    if (commandService.dispatcher.isBusy() || !commandService.commands.isEmpty() || store.hasPending()) {
                        if (!commandService.commands.isEmpty()) {
                            commandService.dispatchNext();
                        }
                    } else {
                        Logger.get().getClass();
                        CommandCallback callback = commandService.callback;
                        if (callback != null) {
                            // The cast requires the callback to be a SystemAlarmService.
                            SystemAlarmService systemAlarmService = (SystemAlarmService) callback;
                            systemAlarmService.onAllCommandsCompleted();
                        }
                    }
                }
                return;
        }
    }
}

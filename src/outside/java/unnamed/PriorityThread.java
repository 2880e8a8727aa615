/*
 * Thread that applies its own Android scheduling priority when it starts.
 */
package unnamed;

public final class PriorityThread extends Thread {
    public final int priority;

    public PriorityThread(Runnable runnable, String str, int i) {
        super(runnable, str);
        this.priority = i;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        // setThreadPriority with one argument changes the calling thread, so it must run here on
        // the new thread and not in the constructor. super.run then executes the wrapped runnable.
        android.os.Process.setThreadPriority(this.priority);
        super.run();
    }
}

/* Stand-in for the Paper API (not the real server): a repeating task on the server's ticks. */
package org.bukkit.scheduler;

public class BukkitTask {
    private final Runnable task;
    private final long period;
    private long nextTick;
    private boolean cancelled;

    BukkitTask(Runnable task, long firstTick, long period) {
        this.task = task;
        this.nextTick = firstTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    void runIfDue(long tick) {
        if (!cancelled && tick >= nextTick) {
            nextTick = tick + period;
            task.run();
        }
    }
}

/* Stand-in for the Paper API (not the real server): runs timers on the server's ticks, on the server thread. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /** First runs after delay ticks (at least 1), then every period ticks. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1L, delay), Math.max(1L, period));
        tasks.add(scheduled);
        return scheduled;
    }

    public List<BukkitTask> getPendingTasks() {
        tasks.removeIf(BukkitTask::isCancelled);
        return List.copyOf(tasks);
    }

    public void tick() {
        currentTick++;
        for (BukkitTask task : getPendingTasks()) {
            try {
                task.runIfDue(currentTick);
            } catch (RuntimeException ex) {
                Logger.getLogger("Server").log(Level.SEVERE, "A scheduled task failed", ex);
            }
        }
    }
}

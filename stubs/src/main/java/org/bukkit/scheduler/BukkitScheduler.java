// Stand-in for Bukkit's scheduler: tasks run on server ticks; "asynchronous" ones run on the tick as well.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private int currentTick;

    public int getCurrentTick() {
        return currentTick;
    }

    /** Runs on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period);
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(plugin, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.owner == plugin).forEach(BukkitTask::cancel);
    }

    /** Advances one tick and runs every task due on it. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : List.copyOf(tasks)) {
            if (task.isCancelled() || task.nextTick > currentTick) continue;
            if (task.period > 0) task.nextTick += task.period;
            else task.cancel();
            task.runnable.run();
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}

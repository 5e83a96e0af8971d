// Stand-in for Bukkit's BukkitTask: a scheduled run, once or repeating, until cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public final class BukkitTask {

    final Plugin owner;
    final Runnable runnable;
    final long period;
    long nextTick;
    private boolean cancelled;

    BukkitTask(Plugin owner, Runnable runnable, long nextTick, long period) {
        this.owner = owner;
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}

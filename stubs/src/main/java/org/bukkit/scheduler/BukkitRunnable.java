// Stand-in for Bukkit's BukkitRunnable: a task run by the server's scheduler, once after a delay or
// repeatedly, counted in ticks (20 a second).
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * Ignores the plugin and returns nothing, unlike Bukkit, whose runTask methods return a BukkitTask
 * owned by that plugin.
 */
public abstract class BukkitRunnable implements Runnable {
    private long nextTick;
    private long period;
    private boolean cancelled;

    public void runTaskTimer(Plugin plugin, long delay, long period) {
        this.period = period;
        schedule(delay);
    }

    public void runTaskLater(Plugin plugin, long delay) {
        schedule(delay);
    }

    private void schedule(long delay) {
        Server server = Bukkit.getServer();
        nextTick = server.getCurrentTick() + Math.max(1, delay);
        server.schedule(this);
    }

    public void cancel() {
        cancelled = true;
    }

    /** Runs the task if it is due on this tick; false once it will not run again. */
    public boolean tick(long currentTick) {
        if (!cancelled && currentTick >= nextTick) {
            nextTick = currentTick + period;
            cancelled = period <= 0;
            run();
        }
        return !cancelled;
    }
}

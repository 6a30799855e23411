// Stand-in for the Paper API's BukkitRunnable: a task that can schedule and cancel itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    private volatile BukkitTask task;

    public void cancel() {
        task.cancel();
    }

    public boolean isCancelled() {
        return task.isCancelled();
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period);
        return task;
    }
}

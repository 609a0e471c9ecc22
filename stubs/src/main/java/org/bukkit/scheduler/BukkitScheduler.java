// Stand-in for the Bukkit API (see README): only what AegisAC and the stand-in server call.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

/** Sync tasks run on the server's main thread, delays in ticks of 50 ms; async tasks beside it. */
public class BukkitScheduler {
    private static final long TICK_MS = 50;
    private final ScheduledExecutorService main;
    private final ExecutorService async;

    public BukkitScheduler(ScheduledExecutorService main, ExecutorService async) {
        this.main = main;
        this.async = async;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return new BukkitTask(main.schedule(task, delay * TICK_MS, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of 0 throws here; Bukkit runs such a task every tick.
        return new BukkitTask(main.scheduleAtFixedRate(task, delay * TICK_MS, period * TICK_MS, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return new BukkitTask(async.submit(task));
    }
}

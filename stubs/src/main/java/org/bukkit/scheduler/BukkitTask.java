// Stand-in for the Bukkit API (see README): only what AegisAC and the stand-in server call.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

public class BukkitTask {
    private final Future<?> future;

    public BukkitTask(Future<?> future) {
        this.future = future;
    }

    public void cancel() {
        future.cancel(false);
    }
}

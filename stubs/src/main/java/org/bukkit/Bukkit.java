// Stand-in for the Bukkit API (see README): only what AegisAC and the stand-in server call.
package org.bukkit;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    private Bukkit() {}

    public static Server getServer() {
        return server;
    }

    /** The player of that name, else the one whose name starts with it. */
    public static Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String prefix = name.toLowerCase(Locale.ROOT);
        // Takes the first prefix match; Bukkit picks the name closest in length.
        return server.players.entrySet().stream().filter(e -> e.getKey().startsWith(prefix))
                .map(e -> e.getValue()).findFirst().orElse(null);
    }

    public static Player getPlayer(UUID id) {
        return server.players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public static Player getPlayerExact(String name) {
        return server.players.get(name.toLowerCase(Locale.ROOT));
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.players.values();
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static BanList getBanList(BanList.Type type) {
        return server.banList;
    }
}

// Stand-in for the Bukkit API (see README): only what AegisAC and the stand-in server call.
package org.bukkit;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BanList {
    public enum Type { NAME }

    private final Map<String, Date> expiries = new ConcurrentHashMap<>();

    public void addBan(String name, String reason, Date expires, String source) {
        expiries.put(name.toLowerCase(Locale.ROOT), expires);
        Bukkit.server.print(name + " was banned until " + expires + ": " + reason);
    }

    boolean isBanned(String name) {
        Date expires = expiries.get(name.toLowerCase(Locale.ROOT));
        // A null expiry means unbanned here; in Bukkit it means permanent.
        return expires != null && expires.after(new Date());
    }
}

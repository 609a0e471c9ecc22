// Stand-in for the Bukkit API (see README): only what AegisAC and the stand-in server call.
package org.bukkit.command;

public interface CommandSender {
    boolean hasPermission(String permission);

    void sendMessage(String message);
}

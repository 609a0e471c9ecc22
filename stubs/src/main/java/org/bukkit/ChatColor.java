// Stand-in for the Bukkit API (see README): only what AegisAC and the stand-in server call.
package org.bukkit;

public enum ChatColor {
    RED('c'), GRAY('7'), YELLOW('e'), GREEN('a'), AQUA('b');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}

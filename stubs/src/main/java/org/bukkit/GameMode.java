// Stand-in for the Bukkit API (see README): only what AegisAC and the stand-in server call.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE }

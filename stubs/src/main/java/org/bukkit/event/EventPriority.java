// Stand-in for the Bukkit API (see README): only what AegisAC and the stand-in server call.
package org.bukkit.event;

/** In the order that handlers are called. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }

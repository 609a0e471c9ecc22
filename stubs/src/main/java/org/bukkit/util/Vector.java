// Stand-in for the Bukkit API (see README): only what AegisAC and the stand-in server call.
package org.bukkit.util;

/** A velocity; it never changes, so a player's velocity is handed out as is. */
public class Vector {
    private final double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getY() {
        return y;
    }

    @Override
    public boolean equals(Object other) {
        // Exact match here; Bukkit's equals allows a tiny epsilon.
        return other instanceof Vector v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) ^ Double.hashCode(y) ^ Double.hashCode(z);
    }
}

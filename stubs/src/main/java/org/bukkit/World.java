// Stand-in for the Bukkit API (see README): only what AegisAC and the stand-in server call.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;

public class World {
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();

    public Block getBlockAt(int x, int y, int z) {
        List<Integer> at = List.of(x, y, z);
        return () -> blocks.getOrDefault(at, Material.AIR);
    }

    void setType(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }
}

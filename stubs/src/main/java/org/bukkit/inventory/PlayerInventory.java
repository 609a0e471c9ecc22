// Stand-in for the Bukkit API (see README): only what AegisAC and the stand-in server call.
package org.bukkit.inventory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerInventory {
    private final Map<String, ItemStack> armor = new ConcurrentHashMap<>();

    /** Puts an armour piece into its slot, named by the end of its material: HELMET, CHESTPLATE, LEGGINGS or BOOTS. */
    public void equip(ItemStack piece) {
        String name = piece.getType().name();
        armor.put(name.substring(name.lastIndexOf('_') + 1), piece);
    }

    public ItemStack getHelmet() { return armor.get("HELMET"); }
    public ItemStack getChestplate() { return armor.get("CHESTPLATE"); }
    public ItemStack getLeggings() { return armor.get("LEGGINGS"); }
    public ItemStack getBoots() { return armor.get("BOOTS"); }
}

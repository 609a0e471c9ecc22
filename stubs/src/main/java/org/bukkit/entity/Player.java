// Stand-in for the Bukkit API (see README): only what AegisAC and the stand-in server call.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

/** A player on line; the stand-in server sets the public fields from its console lines. */
public class Player implements Entity, CommandSender {
    private final String name;
    private final Set<String> permissions;
    private final PlayerInventory inventory = new PlayerInventory();
    public Location location;
    public Vector velocity = new Vector(0, 0, 0);
    public GameMode gameMode = GameMode.SURVIVAL;
    public boolean onGround = true, swimming, gliding, allowFlight, insideVehicle;

    public Player(String name, Set<String> permissions, Location location) {
        this.name = name;
        this.permissions = permissions;
        this.location = location;
    }

    /** The offline-mode UUID of the name. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public boolean getAllowFlight() { return allowFlight; }
    public GameMode getGameMode() { return gameMode; }
    public boolean isInsideVehicle() { return insideVehicle; }
    public boolean isOnGround() { return onGround; }
    public boolean isSwimming() { return swimming; }
    public boolean isGliding() { return gliding; }
    public Vector getVelocity() { return velocity; }
    public Location getLocation() { return location.clone(); }
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public boolean hasPermission(String permission) {
        // Only the exact names in the set count here; Bukkit also applies permission defaults,
        // such as those granted to operators.
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        // The message is printed on the server console, whereas Bukkit sends it to the player's
        // client.
        Bukkit.getServer().print("to " + name + ": " + message);
    }

    public boolean isOnline() {
        return Bukkit.getPlayerExact(name) == this;
    }

    public void kickPlayer(String reason) {
        Bukkit.getServer().print(name + " was kicked: " + reason);
        Bukkit.getServer().quit(this);
    }
}

// Stand-in for a Minecraft server (see README): loads the plug-in as a server does and runs the console lines of
// shared/standin.md on one main thread; not Bukkit's code.
package org.bukkit;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

public class Server {
    /** Every line printed, in order, for the tests to read. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    final Map<String, Player> players = new ConcurrentHashMap<>();
    final BanList banList = new BanList();
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool();
    final BukkitScheduler scheduler = new BukkitScheduler(main, async);
    private final PluginManager pluginManager = new PluginManager();
    private final Messenger messenger = new Messenger();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final World world = new World();
    private final JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            print("to console: " + message);
        }
    };

    /** Loads the plug-in that the loader's plugin.yml names, with its data folder in pluginsFolder, and enables it. */
    public Server(File pluginsFolder, ClassLoader loader) throws Exception {
        Bukkit.server = this;
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(command -> commands.put(command.toString(), new PluginCommand()));
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name));
        main.submit(plugin::onEnable).get();
    }

    /** Usage: java -jar bukkit-standin.jar PLUGIN.jar, then console lines on standard input. */
    public static void main(String[] args) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader());
        Server server = new Server(new File("plugins"), loader);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) server.run(line);
        server.stop();
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public Messenger getMessenger() { return messenger; }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /** Prints a line of output without its colour codes. */
    public void print(String line) {
        line = line.replaceAll("\u00a7.", "");
        output.add(line);
        System.out.println(line);
    }

    /** Runs one console line and returns once the main thread has done it; `wait MS` pauses here instead. */
    public void run(String line) throws Exception {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) return;
        if (trimmed.matches("wait \\d+")) {
            Thread.sleep(Long.parseLong(trimmed.substring(5)));
            return;
        }
        main.submit(() -> {
            try {
                handle(trimmed);
            } catch (RuntimeException ex) {
                print("Cannot run '" + trimmed + "': " + ex.getMessage());
            }
        }).get();
    }

    /** Disables the plug-in and ends the server. */
    public void stop() throws Exception {
        main.submit(plugin::onDisable).get();
        main.shutdownNow();
        async.shutdown();
        async.awaitTermination(10, TimeUnit.SECONDS);
    }

    /** Takes the player off line. */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName().toLowerCase(Locale.ROOT));
    }

    private void handle(String line) {
        String[] a = line.split("\\s+");
        if (line.startsWith("/")) {
            command(console, line.substring(1));
            return;
        }
        switch (a[0]) {
            case "join" -> join(a[1], Set.of(Arrays.copyOfRange(a, 2, a.length)));
            case "block" -> world.setType(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Material.valueOf(a[4]));
            default -> handle(online(a[1]), a, line.split("\\s+", 3));
        }
    }

    private void handle(Player p, String[] a, String[] rest) {
        switch (a[0]) {
            case "brand" -> {
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                byte[] text = rest[2].getBytes(StandardCharsets.UTF_8);
                int n = text.length;
                for (; n >= 0x80; n >>>= 7) message.write(n & 0x7F | 0x80);
                message.write(n);
                message.writeBytes(text);
                messenger.dispatchIncomingMessage(p, "minecraft:brand", message.toByteArray());
            }
            case "move" -> move(p, a);
            case "state" -> {
                boolean on = Boolean.parseBoolean(a[3]);
                switch (a[2]) {
                    case "gliding" -> p.gliding = on;
                    case "swimming" -> p.swimming = on;
                    case "allow-flight" -> p.allowFlight = on;
                    case "vehicle" -> p.insideVehicle = on;
                    case "creative" -> p.gameMode = on ? GameMode.CREATIVE : GameMode.SURVIVAL;
                    default -> throw new IllegalArgumentException("no such state " + a[2]);
                }
            }
            case "velocity" -> p.velocity = new Vector(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
            case "attack" -> call(new EntityDamageByEntityEvent(p, online(a[2])));
            case "damage" -> call(new EntityDamageEvent(p));
            case "break" -> call(new BlockBreakEvent(p));
            case "shoot" -> call(new ProjectileLaunchEvent((Arrow) () -> p));
            case "eat" -> call(new PlayerItemConsumeEvent(p));
            case "pickup" -> {
                ItemStack stack = new ItemStack(Material.valueOf(a[2]));
                call(new EntityPickupItemEvent(p, () -> stack));
            }
            case "equip" -> p.getInventory().equip(new ItemStack(Material.valueOf(a[2])));
            case "chat" -> {
                // Fires the chat event on the main thread, unlike a Bukkit server, where chat
                // typed by a player fires AsyncPlayerChatEvent from another thread.
                AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(p, rest[2]);
                call(chat);
                if (!chat.isCancelled()) print("<" + p.getName() + "> " + rest[2]);
            }
            case "as" -> command(p, rest[2].substring(1));
            case "quit" -> quit(p);
            default -> throw new IllegalArgumentException("unknown line");
        }
    }

    private void join(String name, Set<String> permissions) {
        if (banList.isBanned(name)) {
            print(name + " is banned");
            return;
        }
        Player player = new Player(name, permissions, new Location(world, 0, 64, 0, 0, 0));
        players.put(name.toLowerCase(Locale.ROOT), player);
        call(new PlayerJoinEvent(player));
    }

    /** move NAME X Y Z [YAW PITCH] [air]: on the ground unless the line ends in air. */
    private void move(Player p, String[] a) {
        boolean air = a[a.length - 1].equals("air");
        int n = air ? a.length - 1 : a.length;
        Location from = p.getLocation();
        Location to = new Location(world, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]),
                n > 6 ? Float.parseFloat(a[5]) : from.getYaw(), n > 6 ? Float.parseFloat(a[6]) : from.getPitch());
        p.onGround = !air;
        call(new PlayerMoveEvent(p, from, to));
        // The player always ends at the line's position, even if a listener cancels the move or
        // changes its destination, unlike Bukkit, which sends a cancelled move back to the from
        // location.
        p.location = to;
    }

    private void command(CommandSender sender, String text) {
        String[] words = text.split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) throw new IllegalArgumentException("unknown command");
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private Player online(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not on line");
        return player;
    }

    private void call(Event event) {
        pluginManager.callEvent(event);
    }
}

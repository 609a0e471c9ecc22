/*
 * Detects suspicious player behaviour from Bukkit events and escalates it in stages: check hits
 * become streaks, streaks become weighted violation scores, scores become flags, and flags become
 * kicks and then timed name bans. Each handler measures something and calls recordCheckStreak on a
 * hit or resetCheckStreak on a miss. A completed streak calls handleViolation, which adds the
 * check's weight and records its name; past both thresholds it flags the player and calls
 * evaluateKick. A repeating decay task lowers scores and streaks. Kick counts persist under
 * kick-counts in the config, and alerts go to permitted players, the server log, violations.log
 * and an optional Discord webhook.
 */
package com;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Serves as the plugin, the listener for every check and the receiver of client brand messages.
 * All runtime state lives in the UUID-keyed maps below and is shared by the event handlers,
 * scheduled tasks and command executor.
 */
public class AegisAntiCheat extends JavaPlugin implements Listener, PluginMessageListener {

    // plugin configuration
    private FileConfiguration config;

    // runtime tracking maps
    private final Map<UUID, Double> violationScore = new ConcurrentHashMap<>();
    /**
     * Names of checks that produced a violation since the score last decayed to zero or the player
     * was kicked; its size is the distinct count compared with required-distinct-checks.
     */
    private final Map<UUID, Set<String>> violationTypes = new ConcurrentHashMap<>();
    /**
     * Players currently flagged; the boolean from add() makes the flag alert and the flagCounts
     * increment happen once, until a kick, unflag or quit removes the entry.
     */
    private final Set<UUID> flaggedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Number of times a player became flagged, compared with kick-flag-count in evaluateKick.
     */
    private final Map<UUID, Integer> flagCounts = new ConcurrentHashMap<>();
    /**
     * Kick totals mirrored into config under kick-counts.<uuid>; kept on quit, cleared when a ban
     * is issued or by /aegis resetkicks.
     */
    private final Map<UUID, Integer> kickCounts = new ConcurrentHashMap<>();

    // client brand and streaks
    private final Map<UUID, String> clientBrand = new ConcurrentHashMap<>();
    /**
     * Per player, per check name, the count of consecutive hits; set to 0 when it reaches its
     * streak threshold and lowered by one on every decay run.
     */
    private final Map<UUID, Map<String, Integer>> checkStreaks = new ConcurrentHashMap<>();

    // tracking misc
    private final Map<UUID, Long> airTime = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastPlaceTime = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastAttackTime = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastMoveTime = new ConcurrentHashMap<>();
    /**
     * Cloned position from the previous move event, used as the baseline for speed and vertical
     * deltas in onMoveChecks.
     */
    private final Map<UUID, Location> lastMoveLocation = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastTotem = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastArmorEquipTime = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastBreakTime = new ConcurrentHashMap<>();

    // windows for CPS and interval sampling
    private final Map<UUID, Deque<Long>> attackTimestamps = new ConcurrentHashMap<>();
    /**
     * Launch times of arrows within the last 2000 ms, used for FastBow.
     */
    private final Map<UUID, Deque<Long>> arrowTimestamps = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> consumeTimestamps = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> breakTimestamps = new ConcurrentHashMap<>();
    /**
     * Holds timestamps of move events, not intervals; the Timer check derives the intervals from
     * consecutive entries.
     */
    private final Map<UUID, Deque<Long>> actionIntervals = new ConcurrentHashMap<>();

    // rotation tracking
    private final Map<UUID, Deque<Float>> yawChanges = new ConcurrentHashMap<>();
    /**
     * Last 20 absolute pitch deltas per player; together with the yaw history it feeds the
     * AimAssist check.
     */
    private final Map<UUID, Deque<Float>> pitchChanges = new ConcurrentHashMap<>();

    // logging
    private File logFile;

    // tasks
    private BukkitTask decayTask;

    // constants
    private static final List<Material> CLIMBABLE = Arrays.asList(
            Material.LADDER, Material.VINE, Material.SCAFFOLDING, Material.SWEET_BERRY_BUSH
    );

    @Override
    public void onEnable() {
        saveDefaultConfig();
        config = getConfig();
        // Defaults must be in place before startDecayTask reads the interval and before the checks
        // read their thresholds.
        setDefaultsIfMissing();
        loadPersistentKickCounts();

        // Registers every @EventHandler method in this class; onDisable undoes this with
        // HandlerList.unregisterAll.
        getServer().getPluginManager().registerEvents(this, this);

        setupLogFile();
        // The interval and decay amount are read once here, so /aegis reload does not change them
        // for the running task.
        startDecayTask();

        // register brand plugin channels
        try {
            // Registers both the namespaced brand channel and the older MC|Brand name, so either
            // form reaches onPluginMessageReceived.
            getServer().getMessenger().registerIncomingPluginChannel(this, "minecraft:brand", this);
            getServer().getMessenger().registerIncomingPluginChannel(this, "MC|Brand", this);
        } catch (Exception ex) {
            getLogger().warning("Failed to register brand channels: " + ex.getMessage());
        }

        // getCommand returns null when plugin.yml does not declare the command, in which case no
        // executor is installed.
        if (getCommand("aegis") != null) {
            getCommand("aegis").setExecutor((sender, cmd, label, args) -> {
                // Either permission lets a sender in; unflag and resetkicks are narrowed to
                // aegis.admin just below.
                if (!sender.hasPermission("aegis.admin") && !sender.hasPermission("aegis.reload")) {
                    sender.sendMessage(ChatColor.RED + "[AegisAC] No permission.");
                    return true;
                }
                if (args.length == 0) {
                    sender.sendMessage(ChatColor.YELLOW + "Usage: /aegis reload|status|info|unflag|resetkicks <player>");
                    return true;
                }
                // Lowercasing with Locale.ROOT makes subcommands case-insensitive regardless of
                // the server locale.
                String sub = args[0].toLowerCase(Locale.ROOT);
                if (("unflag".equals(sub) || "resetkicks".equals(sub)) && !sender.hasPermission("aegis.admin")) {
                    sender.sendMessage(ChatColor.RED + "[AegisAC] No permission.");
                    return true;
                }
                if ("reload".equals(sub)) {
                    reloadConfig();
                    config = getConfig();
                    // loadPersistentKickCounts only adds entries with a count above 0, so
                    // in-memory counts missing from the reloaded file are left as they were.
                    loadPersistentKickCounts();
                    sender.sendMessage(ChatColor.GREEN + "[AegisAC] Reloaded.");
                    return true;
                }
                if ("status".equals(sub)) {
                    sender.sendMessage(ChatColor.GREEN + "[AegisAC] Enabled. Flag threshold: " + config.getDouble("flag-threshold"));
                    return true;
                }
                if ("unflag".equals(sub) && args.length == 2) {
                    // Bukkit.getPlayer resolves online players only, so an offline name answers
                    // "Player not found."
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target == null) {
                        sender.sendMessage(ChatColor.RED + "Player not found.");
                        return true;
                    }
                    unflagPlayer(target.getUniqueId());
                    sender.sendMessage(ChatColor.GREEN + "Player " + target.getName() + " unflagged.");
                    return true;
                }
                if ("resetkicks".equals(sub) && args.length == 2) {
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target == null) {
                        sender.sendMessage(ChatColor.RED + "Player not found.");
                        return true;
                    }
                    resetKickCount(target.getUniqueId());
                    sender.sendMessage(ChatColor.GREEN + "Kick count reset for " + target.getName());
                    return true;
                }
                if ("info".equals(sub) && args.length == 2) {
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target == null) {
                        sender.sendMessage(ChatColor.RED + "Player not found.");
                        return true;
                    }
                    sendDiagnostics(sender, target.getUniqueId());
                    return true;
                }
                // Reached by an unknown subcommand or by unflag, resetkicks or info given without
                // exactly one player argument.
                sender.sendMessage(ChatColor.YELLOW + "Usage: /aegis reload|status|info|unflag|resetkicks <player>");
                return true;
            });
        }

        getLogger().info("AegisAC v2.5-beta enabled.");
    }

    @Override
    public void onDisable() {
        // The decay task is stopped first so it cannot touch state after the kick counts are
        // written out.
        if (decayTask != null) decayTask.cancel();
        // Writes every in-memory kick count back to the config file so the totals survive a
        // restart.
        savePersistentKickCounts();
        try {
            getServer().getMessenger().unregisterIncomingPluginChannel(this, "minecraft:brand", this);
            getServer().getMessenger().unregisterIncomingPluginChannel(this, "MC|Brand", this);
        } catch (Exception ignored) {}
        HandlerList.unregisterAll(this);
    }

    /* ============================
       Config defaults
       ============================ */
    private void setDefaultsIfMissing() {
        // addDefault never overwrites existing values; copyDefaults(true) followed by saveConfig
        // writes the missing ones into config.yml.
        config.addDefault("alerts", true);
        config.addDefault("flag-threshold", 9.0);
        config.addDefault("required-distinct-checks", 2);
        config.addDefault("decay-interval-seconds", 30);
        config.addDefault("decay-amount", 0.5);

        // kick / ban config
        config.addDefault("kick-enabled", true);
        // A kick needs either this many flags or the kick-violation-threshold score, and in both
        // cases the required number of distinct checks.
        config.addDefault("kick-flag-count", 8);
        config.addDefault("kick-violation-threshold", 30.0);
        config.addDefault("ban.enabled", true);
        config.addDefault("ban.kicks-to-ban", 5);
        config.addDefault("ban.days-duration", 3);
        config.addDefault("ban.reason", "Unfair Advantage");

        // join alerts
        config.addDefault("client-join-alerts.enabled", true);
        config.addDefault("client-join-alerts.delay-ticks", 20);

        // Timer tuning defaults
        config.addDefault("timer-interval-samples", 14);
        // With the 50 ms tick, 22 ms means the mean interval must be at most 28 ms or at least 72
        // ms to count as a Timer hit.
        config.addDefault("timer-deviation-threshold-ms", 22);
        config.addDefault("timer-stddev-threshold-ms", 6);
        config.addDefault("timer-confirm-streak", 3);
        config.addDefault("timer-min-speed-threshold-bps", 0.30);

        // streaks needed before handleViolation is called
        config.addDefault("streak.FastBreak", 2);
        config.addDefault("streak.Nuker", 2);
        config.addDefault("streak.AutoClicker", 2);
        config.addDefault("streak.Timer", 3);
        config.addDefault("streak.Speed", 2);
        config.addDefault("streak.Fly", 2);
        config.addDefault("streak.KillAura", 2);
        config.addDefault("streak.AimAssist", 3);
        config.addDefault("streak.VelocitySpoof", 2);
        config.addDefault("streak.VClip", 3);

        // checks thresholds
        config.addDefault("speed-threshold-bps", 7.0);
        config.addDefault("autoclicker-cps-threshold", 20.0);
        config.addDefault("autoclicker-window-ms", 1000);
        config.addDefault("fastbreak-breaks-per-window", 6);
        config.addDefault("fastbreak-window-ms", 500);
        config.addDefault("nuker-breaks-per-2s", 72);
        config.addDefault("reach-limit", 4.0);
        config.addDefault("killaura-hit-delay-ms", 170);
        config.addDefault("fly-threshold-ms", 1600);
        config.addDefault("elytra-speed-threshold-bps", 24.0);

        // per-check weights
        if (config.getConfigurationSection("violation-weight") == null) config.createSection("violation-weight");
        // Weights are set directly rather than through addDefault, and only when the path is
        // absent, so values already in the file are kept.
        setDefaultIfMissingDouble("violation-weight.Timer", 1.5);
        setDefaultIfMissingDouble("violation-weight.AimAssist", 2.4);
        setDefaultIfMissingDouble("violation-weight.VelocitySpoof", 2.0);
        setDefaultIfMissingDouble("violation-weight.VClip", 2.0);

        // Copies all registered defaults into the live config so saveConfig persists them.
        config.options().copyDefaults(true);
        saveConfig();
    }

    private void setDefaultIfMissingDouble(String path, double value) {
        // contains() checks the actual file values, so an existing weight of any value, including
        // 0, is left untouched.
        if (!config.contains(path)) config.set(path, value);
    }

    /* ============================
       Logging and webhook (Discord)
       ============================ */
    private void setupLogFile() {
        try {
            // The file goes in a logs subfolder of the plugin's data folder; a failed mkdirs is
            // only logged, and createNewFile then throws into the catch below.
            File folder = new File(getDataFolder(), "logs");
            if (!folder.exists() && !folder.mkdirs()) getLogger().warning("Could not create logs directory");
            logFile = new File(folder, "violations.log");
            if (!logFile.exists()) logFile.createNewFile();
        } catch (Exception ex) {
            getLogger().warning("Failed to setup log file: " + ex.getMessage());
        }
    }

    /**
     * Synchronized because callers include the async chat thread as well as the main thread; each
     * call opens the file in append mode, writes one line and closes it.
     */
    private synchronized void logToFile(String line) {
        if (logFile == null) return;
        try (FileWriter fw = new FileWriter(logFile, true)) {
            // Instant.now() prints as an ISO-8601 UTC timestamp, which prefixes every log line.
            fw.write("[" + Instant.now() + "] " + line + System.lineSeparator());
        } catch (IOException e) {
            getLogger().warning("Failed to write log: " + e.getMessage());
        }
    }

    private void startDecayTask() {
        // Converted to ticks at 20 per second; a value under 1 becomes 1 second.
        int interval = Math.max(1, config.getInt("decay-interval-seconds"));
        double decay = config.getDouble("decay-amount");

        // Runs on the main thread, first after one interval and then every interval; with defaults
        // 30 s and 0.5, a score of 9.0 reaches zero after 18 runs, which is 9 minutes.
        decayTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            try {
                // Iterates over a copy of the keys so that entries can be removed inside the loop.
                for (UUID id : new HashSet<>(violationScore.keySet())) {
                    double v = violationScore.getOrDefault(id, 0.0) - decay;
                    // Reaching zero drops both the score and the set of violated checks, so the
                    // distinct count resets only when the score has fully decayed.
                    if (v <= 0) {
                        violationScore.remove(id);
                        violationTypes.remove(id);
                    } else violationScore.put(id, v);

                    // Streaks are only decayed for players who still have a score entry, because
                    // the loop runs over violationScore keys.
                    Map<String, Integer> streak = checkStreaks.get(id);
                    if (streak != null) {
                        for (String k : new ArrayList<>(streak.keySet())) {
                            // Each run takes one hit off every streak and removes entries that
                            // reach zero, so a streak broken by idle time does not carry on.
                            int val = Math.max(0, streak.getOrDefault(k, 0) - 1);
                            if (val <= 0) streak.remove(k);
                            else streak.put(k, val);
                        }
                    }
                }
            } catch (Exception ex) {
                getLogger().warning("Error in decay task: " + ex.getMessage());
            }
        }, 20L * interval, 20L * interval);
    }

    /**
     * Posts a message to the configured Discord webhook on an async thread.
     */
    private void notifyWebhook(String title, String content) {
        // Every send needs webhook.enabled and a non-blank webhook.url; otherwise the method
        // returns before any thread is started.
        if (!config.getBoolean("webhook.enabled", false)) return;
        String url = config.getString("webhook.url", "").trim();
        if (url.isEmpty()) return;

        boolean notifyFlag = config.getBoolean("webhook.notify_on_flag", true);
        boolean notifyKick = config.getBoolean("webhook.notify_on_kick", true);
        boolean notifyJoin = config.getBoolean("webhook.notify_on_join", true);

        // The category is taken from the title: "Player Kicked: x" and "Chat Kick: x" contain
        // "kick", "Player Joined: x" contains "joined", and any other title, such as "Player
        // Banned: x", falls under notify_on_flag.
        boolean isKick = title != null && title.toLowerCase(Locale.ROOT).contains("kick");
        boolean isJoin = title != null && title.toLowerCase(Locale.ROOT).contains("joined");

        if (isKick && !notifyKick) return;
        if (isJoin && !notifyJoin) return;
        if (!isKick && !isJoin && !notifyFlag) return;

        // Config values are read on the calling thread so the async task only works with captured
        // strings.
        final String username = config.getString("webhook.username", "AegisAC");
        final String avatar = config.getString("webhook.avatar_url", "");

        // The blocking HTTP request runs off the main server thread so it cannot stall ticks.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            HttpURLConnection conn = null;
            try {
                URL u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                // mentions are disabled so player-supplied text cannot ping roles or users
                String json = "{\"username\":\"" + escapeJson(username) + "\"," +
                        (avatar != null && !avatar.isEmpty() ? "\"avatar_url\":\"" + escapeJson(avatar) + "\"," : "") +
                        "\"allowed_mentions\":{\"parse\":[]}," +
                        "\"content\":\"" + escapeJson(title + "\n" + content) + "\"}";

                // The body is encoded once so its exact byte length can be declared with
                // setFixedLengthStreamingMode before connecting.
                byte[] out = json.getBytes(StandardCharsets.UTF_8);
                conn.setFixedLengthStreamingMode(out.length);
                conn.connect();
                try (OutputStream os = new BufferedOutputStream(conn.getOutputStream())) {
                    os.write(out);
                }
                // getResponseCode waits for the server's answer; any status outside 200 to 299 is
                // only logged and not retried.
                int responseCode = conn.getResponseCode();
                if (responseCode < 200 || responseCode >= 300) {
                    getLogger().warning("Discord webhook returned HTTP " + responseCode);
                }
            } catch (Exception ex) {
                getLogger().warning("Failed to send Discord webhook: " + ex.getMessage());
            } finally {
                // Disconnecting in finally releases the connection whether the request succeeded
                // or threw.
                if (conn != null) conn.disconnect();
            }
        });
    }

    private String escapeJson(String s) {
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled; null becomes an empty string.
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /* ============================
       Alerts
       ============================ */
    public void alertAdmins(String msg) {
        // With alerts set to false the method returns before the server-log line, so nothing is
        // logged either.
        if (msg == null) return;
        if (!config.getBoolean("alerts", true)) return;
        for (Player admin : Bukkit.getOnlinePlayers()) {
            // Either aegis.alerts or aegis.admin is enough to receive alerts in chat.
            if (admin.hasPermission("aegis.alerts") || admin.hasPermission("aegis.admin")) {
                try {
                    admin.sendMessage(ChatColor.RED + "[AegisAC] " + ChatColor.GRAY + msg);
                } catch (Exception ignored) {}
            }
        }
        getLogger().info("[AegisAC] " + msg);
    }

    private boolean shouldIgnore(Player p) {
        // Exempts players with aegis.bypass, allowed flight, creative mode or a vehicle; a null
        // player is treated as ignored.
        if (p == null) return true;
        return p.hasPermission("aegis.bypass") || p.getAllowFlight() || p.getGameMode() == GameMode.CREATIVE || p.isInsideVehicle();
    }

    private double getWeight(String reason) {
        String path = "violation-weight." + reason;
        // A configured value always wins; the switch only supplies fallbacks when the path is
        // missing, and any other check weighs 1.0.
        if (config.contains(path)) return config.getDouble(path);
        switch (reason) {
            case "Timer": return config.getDouble("violation-weight.Timer", 1.5);
            case "AimAssist": return config.getDouble("violation-weight.AimAssist", 2.4);
            case "VelocitySpoof": return config.getDouble("violation-weight.VelocitySpoof", 2.0);
            case "VClip": return config.getDouble("violation-weight.VClip", 2.0);
            default: return 1.0;
        }
    }

    /* ============================
       Streaks
       ============================ */
    private int getStreakThreshold(String check) {
        // A missing key yields 1, so such checks report on their first hit; values below 1 are
        // raised to 1.
        String path = "streak." + check;
        int v = config.getInt(path, 1);
        return Math.max(1, v);
    }

    private void recordCheckStreak(Player p, String check) {
        // On each hit the streak rises by one, and reaching the threshold resets it to 0 and
        // reports one violation; with streak.Timer at 3, the third consecutive hit calls
        // handleViolation and the sixth does so again.
        if (p == null || check == null) return;
        UUID id = p.getUniqueId();
        // The per-player map is created on first use and then fetched, so both lines refer to the
        // same map.
        checkStreaks.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        Map<String, Integer> map = checkStreaks.get(id);
        int cur = map.getOrDefault(check, 0) + 1;
        map.put(check, cur);
        int threshold = getStreakThreshold(check);
        if (cur >= threshold) {
            map.put(check, 0);
            handleViolation(p, check);
        }
    }

    private void resetCheckStreak(UUID id, String check) {
        // Removing the entry instead of storing 0 keeps the per-player map small; getOrDefault
        // treats a missing entry as 0.
        Map<String, Integer> map = checkStreaks.get(id);
        if (map != null) map.remove(check);
    }

    /* ============================
       Client brand detection
       ============================ */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Both channels deliver the brand payload here; null input is ignored.
        if (player == null || message == null) return;
        try {
            String brand = "";
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
                // readUTF expects a two-byte length prefix; when that fails, the whole payload is
                // decoded as UTF-8 and trimmed instead.
                brand = in.readUTF();
            } catch (Exception ex) {
                brand = new String(message, StandardCharsets.UTF_8).trim();
            }
            String client = mapBrandToClient(brand);
            // Kept for the join alert, which reads it after a delay, and for /aegis info.
            clientBrand.put(player.getUniqueId(), client);
            logToFile("BRAND: " + player.getName() + " -> " + brand + " -> mapped=" + client);
        } catch (Exception ex) {
            getLogger().warning("Failed to parse brand msg: " + ex.getMessage());
        }
    }

    private String mapBrandToClient(String brand) {
        // A null or blank brand maps to "Unknown".
        if (brand == null || brand.isBlank()) return "Unknown";
        String b = brand.toLowerCase(Locale.ROOT);
        // The first match wins, so the order matters; for example, a brand containing both
        // "fabric" and "vanilla" maps to Fabric. An unmatched brand is returned unchanged, with
        // its original case.
        if (b.contains("fabric")) return "Fabric";
        if (b.contains("forge") || b.contains("fml")) return "Forge";
        if (b.contains("meteor")) return "Meteor";
        if (b.contains("lunar")) return "Lunar";
        if (b.contains("badlion")) return "Badlion";
        if (b.contains("vanilla") || b.contains("minecraft")) return "Vanilla";
        return brand;
    }

    /* ============================
       Join with client alert
       ============================ */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        // Reading the brand after this delay lets a brand message that arrives after the join be
        // reported; if none has arrived, the client shows as Unknown.
        int delay = Math.max(1, config.getInt("client-join-alerts.delay-ticks"));
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!p.isOnline()) return;
            String client = clientBrand.getOrDefault(p.getUniqueId(), "Unknown");
            String msg = p.getName() + " joined using " + client;
            if (config.getBoolean("client-join-alerts.enabled", true)) alertAdmins(msg);
            logToFile("JOIN: " + p.getName() + " client=" + client);
            // notifyWebhook repeats these checks itself; here they only skip the call early.
            if (config.getBoolean("webhook.enabled", false) && config.getBoolean("webhook.notify_on_join", true)) {
                notifyWebhook("Player Joined: " + p.getName(), "Client: " + client);
            }
        }, delay);
    }

    /* ============================
       Movement-based checks
       ============================ */
    @EventHandler(ignoreCancelled = true)
    public void onMoveTrackAir(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        UUID id = p.getUniqueId();
        // putIfAbsent keeps the time the player first left the ground, and landing clears it, so
        // now minus this value is the time spent airborne so far.
        if (!p.isOnGround()) airTime.putIfAbsent(id, System.currentTimeMillis());
        else airTime.remove(id);
    }

    @EventHandler(ignoreCancelled = true)
    public void onMoveChecks(PlayerMoveEvent e) {
        // Runs every movement check against the previous move's position and time. Each check
        // either advances its streak or resets it, and ignored players always reset.
        Player p = e.getPlayer();
        if (p == null) return;
        final UUID id = p.getUniqueId();
        final long now = System.currentTimeMillis();
        Location to = e.getTo(); Location from = e.getFrom();
        if (to == null || from == null) return;

        // rotation analysis (yaw/pitch delta histories)
        float yawDiff = Math.abs(normalizeAngle(to.getYaw() - from.getYaw()));
        // normalizeAngle maps the difference into -180 to 180, so turning from 359 to 1 degree
        // counts as 2 degrees, not 358.
        float pitchDiff = Math.abs(normalizeAngle(to.getPitch() - from.getPitch()));
        yawChanges.computeIfAbsent(id, k -> new ArrayDeque<>()).addLast(yawDiff);
        pitchChanges.computeIfAbsent(id, k -> new ArrayDeque<>()).addLast(pitchDiff);
        while (yawChanges.get(id) != null && yawChanges.get(id).size() > 20) yawChanges.get(id).pollFirst();
        while (pitchChanges.get(id) != null && pitchChanges.get(id).size() > 20) pitchChanges.get(id).pollFirst();

        Location prev = lastMoveLocation.get(id);
        Long prevTime = lastMoveTime.get(id);

        // The baseline is updated before the early returns below, so the first event of a player
        // only seeds it; the clone keeps later changes to the event location from altering the
        // stored one.
        lastMoveLocation.put(id, to.clone());
        lastMoveTime.put(id, now);

        if (prev == null || prevTime == null) return;
        // dt is wall-clock time between move events, not server ticks, and a zero interval is
        // skipped to avoid division by zero.
        long dt = now - prevTime;
        if (dt < 1) return;

        double dx = to.getX() - prev.getX(), dz = to.getZ() - prev.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Example: 0.5 blocks horizontally in 50 ms gives 10 blocks per second, above the default
        // speed-threshold-bps of 7.0.
        double dtSec = Math.max(0.001, dt / 1000.0);
        double speedBps = horizontal / dtSec;

        // Speed
        if (speedBps > config.getDouble("speed-threshold-bps") && !shouldIgnore(p)) recordCheckStreak(p, "Speed");
        else resetCheckStreak(id, "Speed");

        // Fly
        double dy = to.getY() - prev.getY();
        // Defaulting to now makes inAir 0 when the player has no airborne record.
        long airSince = airTime.getOrDefault(id, now);
        long inAir = now - airSince;
        // Counts a player who is off the ground, has a vertical change under 1e-6 and has been
        // airborne longer than fly-threshold-ms (default 1600).
        if (!p.isOnGround() && Math.abs(dy) < 1e-6 && inAir > config.getInt("fly-threshold-ms") && !shouldIgnore(p)) {
            recordCheckStreak(p, "Fly");
        } else resetCheckStreak(id, "Fly");

        // Spider
        double verticalPerTick = dy / (Math.max(1, dt) / 50.0);
        // dy is scaled to a 50 ms tick; for example, 0.6 blocks over 100 ms gives 0.3 per tick,
        // which is compared with spider-vertical-threshold while a solid block is within
        // spider-near-wall-radius.
        if (!shouldIgnore(p) && verticalPerTick > config.getDouble("spider-vertical-threshold") && nearSolidWall(to, Math.max(1, config.getInt("spider-near-wall-radius")))) {
            recordCheckStreak(p, "Spider");
        } else resetCheckStreak(id, "Spider");

        // Jesus
        boolean feetInWater = isInLiquid(to.clone().subtract(0, 0.1, 0));
        // The sample point 0.1 below the feet must be water or a bubble column while the player is
        // neither swimming nor on ground and barely moving vertically.
        double vertVel = p.getVelocity().getY();
        if (feetInWater && !p.isSwimming() && !p.isOnGround() && Math.abs(vertVel) < config.getDouble("jesus-vertical-tolerance") && inAir > config.getInt("jesus-min-air-ms") && !shouldIgnore(p)) {
            recordCheckStreak(p, "Jesus");
        } else resetCheckStreak(id, "Jesus");

        // Phase (inside blocks)
        if (!shouldIgnore(p) && insideSolidBlock(p)) {
            // insideSolidBlock looks only at the block at the player's feet, excluding the
            // climbable materials listed in CLIMBABLE.
            long insideSince = airTime.getOrDefault(id, now);
            long insideTime = now - insideSince;
            if (insideTime > config.getInt("phase-inside-block-threshold-ms")) recordCheckStreak(p, "Phase");
            else resetCheckStreak(id, "Phase");
        } else resetCheckStreak(id, "Phase");

        // Elytra speed
        if (p.isGliding() && !shouldIgnore(p) && speedBps > config.getDouble("elytra-speed-threshold-bps")) recordCheckStreak(p, "Elytra");
        else resetCheckStreak(id, "Elytra");

        // VClip
        double vertAbs = Math.abs(to.getY() - prev.getY());
        // Compares the absolute vertical change since the previous move event with
        // phase-teleport-distance.
        if (!shouldIgnore(p) && vertAbs > config.getDouble("phase-teleport-distance")) recordCheckStreak(p, "VClip");
        else resetCheckStreak(id, "VClip");

        // Timer: statistics over the intervals between recent move events
        Deque<Long> dq = actionIntervals.computeIfAbsent(id, k -> new ArrayDeque<>());
        // Each move event adds its time; the deque is then trimmed to the newest
        // timer-interval-samples entries, with a minimum of 3.
        dq.addLast(now);
        int samples = Math.max(3, config.getInt("timer-interval-samples"));
        while (dq.size() > samples) dq.pollFirst();
        // Nothing is judged, not even a reset, until the window is full; with the default of 14
        // samples that gives 13 intervals.
        if (dq.size() == samples) {
            long[] intervals = new long[samples - 1];
            Long prevTs = null; int idx = 0;
            for (Long t : dq) { if (prevTs != null) intervals[idx++] = t - prevTs; prevTs = t; }
            if (idx == intervals.length) {
                double sum = 0.0; for (long it : intervals) sum += it;
                double mean = sum / intervals.length;

                double var = 0.0; for (long it : intervals) var += (it - mean) * (it - mean);
                // This is the population standard deviation; a very regular stream of events gives
                // a value near 0.
                double stddev = Math.sqrt(var / intervals.length);

                // mean deviation from expected 50ms tick
                double meanDev = Math.abs(mean - 50.0);

                // thresholds with lower bounds in case the config is misconfigured
                double meanThreshold = Math.max(1.0, config.getDouble("timer-deviation-threshold-ms"));
                // stddev at or below this means the intervals are steady rather than just noisy.
                double stddevThreshold = Math.max(0.5, config.getDouble("timer-stddev-threshold-ms"));

                // environment / state guards to reduce false positives
                boolean envOK = !p.isInsideVehicle() && !p.isGliding() && !isInLiquid(to) && !shouldIgnore(p);

                // only evaluated while the player moves slowly
                boolean speedCalm = speedBps <= Math.max(0.5, config.getDouble("timer-min-speed-threshold-bps"));

                // Because meanDev is absolute, a steady mean interval of 25 ms and one of 75 ms
                // both deviate by 25 ms and pass the default 22 ms threshold.
                boolean spikyEnough = meanDev >= meanThreshold;

                // if everything calm and interval mean deviates and stddev small -> fast timer
                if (envOK && speedCalm && spikyEnough && stddev <= stddevThreshold) {
                    // The streak, and the Timer hit, also needs envOK and speedCalm; with
                    // defaults, speedCalm means at most max(0.5, 0.30) = 0.5 blocks per second.
                    recordCheckStreak(p, "Timer"); // fires handleViolation after streak.Timer consecutive hits
                } else {
                    resetCheckStreak(id, "Timer");
                }
            }
        }
    }

    /* ============================
       Combat checks
       ============================ */
    @EventHandler(ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent e) {
        // Only damage dealt directly by a player counts; each such hit is one click for
        // AutoClicker and one attack for KillAura.
        Entity damager = e.getDamager();
        if (!(damager instanceof Player)) return;
        Player attacker = (Player) damager;
        if (attacker == null) return;
        UUID id = attacker.getUniqueId();
        long now = System.currentTimeMillis();
        // AutoClicker CPS
        Deque<Long> deque = attackTimestamps.computeIfAbsent(id, k -> new ArrayDeque<>());
        deque.addLast(now);
        // The window has a 100 ms minimum; cps is hits in the window times 1000 / window, so with
        // 1000 ms it equals the hit count and 21 hits in a second exceed the default 20.
        long window = Math.max(100, config.getInt("autoclicker-window-ms"));
        while (!deque.isEmpty() && (now - deque.peekFirst()) > window) deque.pollFirst();
        double cps = deque.size() * (1000.0 / Math.max(1, window));
        // KillAura below has no shouldIgnore guard; handleViolation drops ignored players when a
        // streak completes.
        if (cps > config.getDouble("autoclicker-cps-threshold") && !shouldIgnore(attacker)) recordCheckStreak(attacker, "AutoClicker");
        else resetCheckStreak(id, "AutoClicker");

        // KillAura
        long last = lastAttackTime.getOrDefault(id, 0L);
        // Two attacks closer than killaura-hit-delay-ms (default 170) count as a hit; the first
        // attack compares against 0 and never counts.
        if (now - last < config.getInt("killaura-hit-delay-ms")) recordCheckStreak(attacker, "KillAura");
        else resetCheckStreak(id, "KillAura");
        lastAttackTime.put(id, now);

        // Reach
        if (e.getEntity() instanceof Player) {
            Player victim = (Player) e.getEntity();
            // Distance is between the two players' feet locations and is checked only for player
            // victims.
            double reach = attacker.getLocation().distance(victim.getLocation());
            if (reach > config.getDouble("reach-limit") && !shouldIgnore(attacker)) recordCheckStreak(attacker, "Reach");
            else resetCheckStreak(id, "Reach");

            // AimAssist: simple rotation stability test
            Deque<Float> yq = yawChanges.getOrDefault(id, new ArrayDeque<>());
            // getOrDefault with a fresh deque does not store it; fewer than 6 samples leaves the
            // AimAssist streak untouched.
            Deque<Float> pq = pitchChanges.getOrDefault(id, new ArrayDeque<>());
            // The histories are the last 20 moves before the hit; standard deviations under 1.2
            // degrees on both axes count as a hit.
            if (yq.size() >= 6 && pq.size() >= 6) {
                double yawStd = stddevFloats(yq);
                double pitchStd = stddevFloats(pq);
                // If rotations are extremely stable and small, may indicate aim assist
                if (yawStd < 1.2 && pitchStd < 1.2 && !shouldIgnore(attacker)) recordCheckStreak(attacker, "AimAssist");
                else resetCheckStreak(id, "AimAssist");
            }
        }
    }

    /* ============================
       Knockback / Velocity
       ============================ */
    @EventHandler(ignoreCancelled = true)
    public void onKnockback(EntityDamageByEntityEvent e) {
        // A second listener on the same damage event compares the victim's velocity at hit time
        // with its velocity velocity-delay-ticks later (minimum 1).
        if (!(e.getEntity() instanceof Player)) return;
        Player p = (Player) e.getEntity();
        Vector before = p.getVelocity();
        int delay = Math.max(1, config.getInt("velocity-delay-ticks"));
        Bukkit.getScheduler().runTaskLater(this, () -> {
            try {
                if (!p.isOnline()) return;
                Vector after = p.getVelocity();
                // An unchanged velocity vector after the delay counts as a hit; any change resets
                // the streak.
                if (before.equals(after) && !shouldIgnore(p)) recordCheckStreak(p, "VelocitySpoof");
                else resetCheckStreak(p.getUniqueId(), "VelocitySpoof");
            } catch (Exception ex) {
                getLogger().warning("Error in knockback check: " + ex.getMessage());
            }
        }, delay);
    }

    /* ============================
       Block break / Nuker / FastBreak
       ============================ */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent e) {
        Player p = e.getPlayer();
        // Ignored players return before their break is recorded, so their breaks never fill the
        // window.
        if (p == null || shouldIgnore(p)) return;
        UUID id = p.getUniqueId();
        long now = System.currentTimeMillis();
        Deque<Long> dq = breakTimestamps.computeIfAbsent(id, k -> new ArrayDeque<>());
        dq.addLast(now);
        while (!dq.isEmpty() && (now - dq.peekFirst()) > 2000L) dq.pollFirst();
        int breaks = dq.size();
        // With the default of 72, the 73rd break within 2 seconds is a Nuker hit.
        if (breaks > config.getInt("nuker-breaks-per-2s")) recordCheckStreak(p, "Nuker");
        else resetCheckStreak(id, "Nuker");

        int fastWindow = Math.max(50, config.getInt("fastbreak-window-ms"));
        int fastLimit = Math.max(1, config.getInt("fastbreak-breaks-per-window"));
        Deque<Long> fastDeque = new ArrayDeque<>();
        // FastBreak is counted from the same 2-second deque, so a fastbreak-window-ms above 2000
        // acts like 2000; by default the 6th break within 500 ms is a hit.
        for (Long t : dq) if (now - t <= fastWindow) fastDeque.addLast(t);
        if (fastDeque.size() >= fastLimit) recordCheckStreak(p, "FastBreak");
        else resetCheckStreak(id, "FastBreak");
    }

    /* ============================
       Projectile / FastBow
       ============================ */
    @EventHandler(ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent e) {
        if (!(e.getEntity() instanceof Arrow)) return;
        // Only arrows shot by a player are counted; other projectiles and non-player shooters
        // return early.
        if (!(e.getEntity().getShooter() instanceof Player)) return;
        Player p = (Player) e.getEntity().getShooter();
        if (p == null || shouldIgnore(p)) return;
        long now = System.currentTimeMillis();
        Deque<Long> dq = arrowTimestamps.computeIfAbsent(p.getUniqueId(), k -> new ArrayDeque<>());
        dq.addLast(now);
        while (!dq.isEmpty() && (now - dq.peekFirst()) > 2000L) dq.pollFirst();
        // Counts launches in a sliding 2000 ms window and records a hit when they exceed
        // fastbow-shots-per-2s.
        if (dq.size() > config.getInt("fastbow-shots-per-2s")) recordCheckStreak(p, "FastBow");
        else resetCheckStreak(p.getUniqueId(), "FastBow");
    }

    /* ============================
       Consume / FastEat
       ============================ */
    @EventHandler(ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent e) {
        Player p = e.getPlayer();
        if (p == null || shouldIgnore(p)) return;
        long now = System.currentTimeMillis();
        Deque<Long> dq = consumeTimestamps.computeIfAbsent(p.getUniqueId(), k -> new ArrayDeque<>());
        dq.addLast(now);
        while (!dq.isEmpty() && (now - dq.peekFirst()) > 3000L) dq.pollFirst();
        // Counts consumed items in a sliding 3000 ms window and records a hit when they exceed
        // fastconsume-per-3s.
        if (dq.size() > config.getInt("fastconsume-per-3s")) recordCheckStreak(p, "FastConsume");
        else resetCheckStreak(p.getUniqueId(), "FastConsume");
    }

    /* ============================
       AutoArmor
       ============================ */
    @EventHandler(ignoreCancelled = true)
    public void onItemPickup(EntityPickupItemEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        Player p = (Player) e.getEntity();
        if (p == null || shouldIgnore(p)) return;
        Item item = e.getItem();
        if (item == null) return;
        ItemStack stack = item.getItemStack();
        if (stack == null) return;
        Material mat = stack.getType();
        // Only armor the player is not already wearing as that exact material starts the check.
        if (isArmorMaterial(mat) && !checkEquippedArmor(p, mat)) {
            UUID id = p.getUniqueId();
            lastArmorEquipTime.put(id, System.currentTimeMillis());
            // Two ticks after the pickup, the picked-up material being worn counts as an AutoArmor
            // hit, meaning it was equipped almost at once.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                try {
                    if (!p.isOnline()) return;
                    if (shouldIgnore(p)) return;
                    boolean equipped = checkEquippedArmor(p, mat);
                    if (equipped) recordCheckStreak(p, "AutoArmor");
                    else resetCheckStreak(id, "AutoArmor");
                } catch (Exception ex) { getLogger().warning("AutoArmor check error: " + ex.getMessage()); }
            }, 2L);
        }
    }

    /* ============================
       Chat blacklist
       ============================ */
    /**
     * Watch for chat messages that contain blacklisted phrases and kick players
     * Phrase config: chat-blacklist (list of strings)
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onPlayerChat(AsyncPlayerChatEvent e) {
        // Runs on the async chat thread. Exempt players are skipped, and the first blacklist entry
        // found as a case-insensitive substring cancels the message and kicks the sender.
        if (e == null) return;
        Player p = e.getPlayer();
        if (p == null) return;

        if (p.hasPermission("aegis.chat.bypass") || p.hasPermission("aegis.kick.exempt") || p.hasPermission("aegis.admin")) {
            return;
        }

        if (!config.getBoolean("chat-blacklist-kick-enabled", true)) return;

        String raw = e.getMessage();
        if (raw == null || raw.isEmpty()) return;

        // Entries are lowercased and trimmed; null and empty entries are skipped so they cannot
        // match every message.
        for (String token : config.getStringList("chat-blacklist")) {
            if (token == null) continue;
            String t = token.toLowerCase(Locale.ROOT).trim();
            if (t.isEmpty()) continue;
            if (raw.toLowerCase(Locale.ROOT).contains(t)) {

                // Cancelling stops the matched message from being broadcast.
                e.setCancelled(true);

                final String kickMsg = config.getString("chat-blacklist-kick-message", "You cannot use this command.");
                logToFile("CHAT KICK: " + p.getName() + " message matched: " + t);
                alertAdmins(p.getName() + " kicked for blacklisted phrase.");

                if (config.getBoolean("webhook.enabled", false) && config.getBoolean("webhook.notify_on_kick", true)) {
                    notifyWebhook("Chat Kick: " + p.getName(), "Message: " + raw);
                }

                final String playerName = p.getName();
                // The kick is run as a main-thread task because this handler is async; the player
                // is looked up again by exact name and skipped if already gone.
                Bukkit.getScheduler().runTask(this, () -> {
                    try {
                        Player np = Bukkit.getPlayerExact(playerName);
                        if (np != null && np.isOnline()) {
                            np.kickPlayer(ChatColor.RED + kickMsg);
                        }
                    } catch (Exception ex) {
                        getLogger().warning("Failed to kick player for chat: " + ex.getMessage());
                    }
                });

                // counts toward the kick-based ban
                incrementKickCountAndMaybeBan(p.getUniqueId(), p.getName());
                // Returning after the first match ensures one message causes only one kick and one
                // count increment.
                return;
            }
        }
    }

    /* ============================
       Cleanup on quit
       ============================ */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        // Drops all per-session state for the leaving player; kickCounts stays, because it
        // persists across sessions for the ban threshold.
        if (e == null || e.getPlayer() == null) return;
        UUID id = e.getPlayer().getUniqueId();
        airTime.remove(id);
        lastPlaceTime.remove(id);
        lastAttackTime.remove(id);
        lastMoveTime.remove(id);
        lastMoveLocation.remove(id);
        lastTotem.remove(id);
        lastArmorEquipTime.remove(id);
        lastBreakTime.remove(id);
        violationScore.remove(id);
        violationTypes.remove(id);
        attackTimestamps.remove(id);
        arrowTimestamps.remove(id);
        consumeTimestamps.remove(id);
        breakTimestamps.remove(id);
        actionIntervals.remove(id);
        flagCounts.remove(id);
        flaggedPlayers.remove(id);
        clientBrand.remove(id);
        checkStreaks.remove(id);
        yawChanges.remove(id);
        pitchChanges.remove(id);
    }

    /* ============================
       Handle violations
       ============================ */
    private synchronized void handleViolation(Player p, String reason) {
        // Synchronized so that score, types and flag updates for a violation happen one at a time;
        // ignored players are dropped even when a streak completed.
        if (p == null) return;
        if (shouldIgnore(p)) return;
        UUID id = p.getUniqueId();

        double weight = getWeight(reason);
        // The weight comes from getWeight; for example, a Timer violation at 1.5 raises a score of
        // 7.5 to 9.0.
        double newScore = violationScore.getOrDefault(id, 0.0) + weight;
        violationScore.put(id, newScore);

        // The set is created on first use and wrapped for synchronized access; adding a check name
        // twice leaves it unchanged.
        violationTypes.computeIfAbsent(id, k -> Collections.synchronizedSet(new HashSet<>())).add(reason);

        int distinct = violationTypes.getOrDefault(id, Collections.emptySet()).size();
        double flagThreshold = config.getDouble("flag-threshold");
        int requiredDistinct = Math.max(1, config.getInt("required-distinct-checks"));

        // Example: "Steve -> Speed (+1.0) score=1.00 distinct=1/2 flagThreshold=9.0".
        String shortMsg = p.getName() + " -> " + reason + " (+" + weight + ") score=" + String.format("%.2f", newScore) + " distinct=" + distinct + "/" + requiredDistinct + " flagThreshold=" + flagThreshold;

        alertAdmins(shortMsg);
        logToFile(shortMsg);

        // With defaults, a flag needs a score of at least 9.0 from at least 2 different checks; a
        // high score from a single check is not enough.
        if (newScore >= flagThreshold && distinct >= requiredDistinct) {
            // add returns false when already flagged, so repeat violations skip the flag alert and
            // counter but still reach evaluateKick.
            boolean newlyFlagged = flaggedPlayers.add(id);
            if (newlyFlagged) {
                int prev = flagCounts.getOrDefault(id, 0);
                flagCounts.put(id, prev + 1);
                String m = p.getName() + " flagged as suspicious (score=" + String.format("%.2f", newScore) + ").";
                alertAdmins(m);
                logToFile(m);
                if (config.getBoolean("webhook.enabled", false) && config.getBoolean("webhook.notify_on_flag", true)) {
                    notifyWebhook("Player Flagged: " + p.getName(), shortMsg);
                }
            }
            // Called on every violation while over the flag thresholds, not just when the player
            // is first flagged.
            evaluateKick(p, id, newScore);
        }
    }

    /* ============================
       Kick/Ban logic
       ============================ */
    private void evaluateKick(Player p, UUID id, double currentScore) {
        // Kicks when the flag count reaches kick-flag-count or the score reaches
        // kick-violation-threshold, provided enough distinct checks were seen; exempt players are
        // never kicked.
        if (p == null) return;
        if (!config.getBoolean("kick-enabled")) return;
        if (p.hasPermission("aegis.kick.exempt") || p.hasPermission("aegis.admin")) return;

        int kickFlagCount = Math.max(1, config.getInt("kick-flag-count"));
        double kickScore = config.getDouble("kick-violation-threshold");

        int playerFlagCount = flagCounts.getOrDefault(id, 0);
        int distinct = violationTypes.getOrDefault(id, Collections.emptySet()).size();
        int requiredDistinct = Math.max(1, config.getInt("required-distinct-checks"));

        if ((playerFlagCount >= kickFlagCount || currentScore >= kickScore) && distinct >= requiredDistinct) {
            String reason = config.getString("ban.reason", "Unfair Advantage");
            String details = "score=" + String.format("%.2f", currentScore) + " flags=" + playerFlagCount;
            logToFile("KICK: " + p.getName() + " -> " + details);
            alertAdmins(p.getName() + " was kicked for " + reason + " (" + details + ")");

            final String playerName = p.getName();
            // The kick runs on the next main-thread tick, looked up by exact name, and is skipped
            // if the player already left.
            Bukkit.getScheduler().runTask(this, () -> {
                try {
                    Player np = Bukkit.getPlayerExact(playerName);
                    if (np != null && np.isOnline()) np.kickPlayer(ChatColor.RED + "[AegisAC] " + reason);
                } catch (Exception ex) {
                    getLogger().warning("Failed to kick player: " + ex.getMessage());
                }
            });

            if (config.getBoolean("webhook.enabled", false) && config.getBoolean("webhook.notify_on_kick", true)) {
                notifyWebhook("Player Kicked: " + p.getName(), p.getName() + " was kicked: " + details);
            }

            // The persistent kick count is raised before the session state is cleared, so a ban
            // may follow this kick.
            incrementKickCountAndMaybeBan(id, p.getName());

            // Clearing score, types, flags and streaks makes a rejoining player start from zero.
            flaggedPlayers.remove(id);
            violationScore.remove(id);
            violationTypes.remove(id);
            flagCounts.remove(id);
            checkStreaks.remove(id);
        }
    }

    private void incrementKickCountAndMaybeBan(UUID id, String playerName) {
        // Each kick raises the count and saves the config at once, so totals survive a crash. With
        // ban.kicks-to-ban at 5, the fifth kick adds a name ban expiring ban.days-duration days
        // later and clears the count.
        if (id == null || playerName == null) return;
        int newCount = kickCounts.getOrDefault(id, 0) + 1;
        kickCounts.put(id, newCount);
        config.set("kick-counts." + id.toString(), newCount);
        saveConfig();

        getLogger().info("Kick count for " + playerName + " is now " + newCount);

        if (!config.getBoolean("ban.enabled", true)) return;
        int threshold = Math.max(1, config.getInt("ban.kicks-to-ban"));
        if (newCount >= threshold) {
            int banDays = Math.max(1, config.getInt("ban.days-duration"));
            String banReason = config.getString("ban.reason", "Unfair Advantage");
            // The ban list is modified in a main-thread task because this method is also called
            // from the async chat handler.
            Bukkit.getScheduler().runTask(this, () -> {
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_YEAR, banDays);
                    Date expires = cal.getTime();
                    Bukkit.getBanList(BanList.Type.NAME).addBan(playerName, banReason, expires, "AegisAC");
                    logToFile("BAN: " + playerName + " banned for " + banDays + " day(s) due to " + newCount + " kicks.");
                    alertAdmins(playerName + " was banned for " + banDays + " day(s): " + banReason);

                    if (config.getBoolean("webhook.enabled", false) && config.getBoolean("webhook.notify_on_kick", true)) {
                        notifyWebhook("Player Banned: " + playerName, playerName + " was banned for " + banDays + " day(s) - reason: " + banReason);
                    }
                } catch (Exception ex) {
                    getLogger().warning("Failed to ban player: " + ex.getMessage());
                }
            });

            // The count is cleared straight away, before the scheduled ban runs, so the next cycle
            // starts from zero.
            kickCounts.remove(id);
            config.set("kick-counts." + id.toString(), null);
            saveConfig();
        }
    }

    private void loadPersistentKickCounts() {
        // Values may be stored as numbers or numeric strings; keys that are not UUIDs or values
        // that fail to parse are logged and skipped, and counts of 0 or less are ignored.
        if (config == null) config = getConfig();
        if (!config.contains("kick-counts")) return;
        try {
            if (config.getConfigurationSection("kick-counts") == null) return;
            Map<String, Object> map = config.getConfigurationSection("kick-counts").getValues(false);
            for (Map.Entry<String, Object> e : map.entrySet()) {
                try {
                    UUID id = UUID.fromString(e.getKey());
                    Object val = e.getValue();
                    int count = 0;
                    if (val instanceof Number) count = ((Number) val).intValue();
                    else if (val instanceof String) count = Integer.parseInt((String) val);
                    if (count > 0) kickCounts.put(id, count);
                } catch (Exception ex) {
                    getLogger().warning("Failed to load kick-count for key " + e.getKey() + ": " + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            getLogger().warning("Failed loading kick-counts: " + ex.getMessage());
        }
    }

    private void savePersistentKickCounts() {
        try {
            // Writes only the players in memory; entries removed by a ban or reset were already
            // set to null in the config.
            for (Map.Entry<UUID, Integer> e : kickCounts.entrySet())
                config.set("kick-counts." + e.getKey().toString(), e.getValue());
            saveConfig();
        } catch (Exception ex) {
            getLogger().warning("Failed to save kick counts: " + ex.getMessage());
        }
    }

    /* ============================
       Math helpers
       ============================ */
    private double stddevFloats(Deque<Float> dq) {
        // Returns the population standard deviation, and 0 for a null or empty deque.
        if (dq == null || dq.isEmpty()) return 0.0;
        double sum = 0.0; int n = 0;
        for (Float f : dq) { sum += f; n++; }
        double mean = sum / n;
        double var = 0.0;
        for (Float f : dq) var += (f - mean) * (f - mean);
        return Math.sqrt(var / n);
    }

    /**
     * Java's % keeps the sign, so both ends are corrected; for example -350 becomes 10 and 270
     * becomes -90.
     */
    private float normalizeAngle(float angle) {
        angle = angle % 360.0f;
        if (angle < -180.0f) angle += 360.0f;
        if (angle > 180.0f) angle -= 360.0f;
        return angle;
    }

    /* ============================
       Public API & Admin helpers
       ============================ */
    public void unflagPlayer(UUID id) {
        // Clears score, types, flag count and streaks, but not the persistent kick count; the name
        // falls back to the UUID text when the player is offline.
        if (id == null) return;
        boolean wasFlagged = flaggedPlayers.remove(id);
        violationScore.remove(id);
        violationTypes.remove(id);
        flagCounts.remove(id);
        checkStreaks.remove(id);
        String name = id.toString();
        Player p = Bukkit.getPlayer(id);
        if (p != null) name = p.getName();
        if (wasFlagged) {
            alertAdmins("Player " + name + " has been unflagged by admin.");
            logToFile("UNFLAG: " + name + " unflagged by admin.");
        } else {
            logToFile("UNFLAG: attempt for " + name + " (no active flag).");
        }
    }

    private void resetKickCount(UUID id) {
        // Removes the count from memory and the config together, so a later save cannot write it
        // back.
        if (id == null) return;
        kickCounts.remove(id);
        config.set("kick-counts." + id.toString(), null);
        saveConfig();
    }

    private void sendDiagnostics(CommandSender sender, UUID id) {
        // Shows the live score, flags, kick count, checks seen, current streaks and client brand;
        // missing data shows as 0, none or Unknown.
        if (sender == null || id == null) return;
        String name = id.toString();
        Player p = Bukkit.getPlayer(id);
        if (p != null) name = p.getName();

        double score = violationScore.getOrDefault(id, 0.0);
        int flags = flagCounts.getOrDefault(id, 0);
        int kicks = kickCounts.getOrDefault(id, 0);
        Set<String> types = violationTypes.getOrDefault(id, Collections.emptySet());
        Map<String, Integer> streaks = checkStreaks.getOrDefault(id, Collections.emptyMap());

        sender.sendMessage(ChatColor.AQUA + "AegisAC info for: " + name);
        sender.sendMessage(ChatColor.YELLOW + "Score: " + String.format("%.2f", score) + "  Flags: " + flags + "  Kicks: " + kicks);
        sender.sendMessage(ChatColor.YELLOW + "Active detections: " + String.join(", ", types.isEmpty() ? Collections.singleton("none") : types));
        sender.sendMessage(ChatColor.YELLOW + "Streaks: " + (streaks.isEmpty() ? "none" : streaks.toString()));
        sender.sendMessage(ChatColor.YELLOW + "Client brand: " + clientBrand.getOrDefault(id, "Unknown"));
    }

    /* ============================
       Utility checks
       ============================ */
    private boolean isArmorMaterial(Material m) {
        // Covers every helmet, chestplate, leggings and boots material listed below plus the
        // turtle helmet; everything else, including null, is not armor.
        if (m == null) return false;
        switch (m) {
            case LEATHER_HELMET: case LEATHER_CHESTPLATE: case LEATHER_LEGGINGS: case LEATHER_BOOTS:
            case CHAINMAIL_HELMET: case CHAINMAIL_CHESTPLATE: case CHAINMAIL_LEGGINGS: case CHAINMAIL_BOOTS:
            case IRON_HELMET: case IRON_CHESTPLATE: case IRON_LEGGINGS: case IRON_BOOTS:
            case GOLDEN_HELMET: case GOLDEN_CHESTPLATE: case GOLDEN_LEGGINGS: case GOLDEN_BOOTS:
            case DIAMOND_HELMET: case DIAMOND_CHESTPLATE: case DIAMOND_LEGGINGS: case DIAMOND_BOOTS:
            case NETHERITE_HELMET: case NETHERITE_CHESTPLATE: case NETHERITE_LEGGINGS: case NETHERITE_BOOTS:
            case TURTLE_HELMET:
                return true;
            default: return false;
        }
    }

    private boolean checkEquippedArmor(Player p, Material picked) {
        // True when any of the four armor slots holds exactly the given material; null slots are
        // skipped.
        if (p == null || picked == null) return false;
        ItemStack head = p.getInventory().getHelmet();
        ItemStack chest = p.getInventory().getChestplate();
        ItemStack legs = p.getInventory().getLeggings();
        ItemStack boots = p.getInventory().getBoots();
        return (head != null && head.getType() == picked) ||
                (chest != null && chest.getType() == picked) ||
                (legs != null && legs.getType() == picked) ||
                (boots != null && boots.getType() == picked);
    }

    private boolean isInLiquid(Location loc) {
        if (loc == null) return false;
        // Only water and bubble columns count as liquid here; lava does not.
        Material m = loc.getBlock().getType();
        return m == Material.WATER || m == Material.BUBBLE_COLUMN;
    }

    private boolean insideSolidBlock(Player p) {
        // Looks only at the block at the player's feet location; climbable materials are excluded
        // even if solid.
        if (p == null) return false;
        Location loc = p.getLocation();
        if (loc == null) return false;
        Material m = loc.getBlock().getType();
        return m.isSolid() && !CLIMBABLE.contains(m);
    }

    private boolean nearSolidWall(Location loc, int radius) {
        // Scans a square of side 2r+1 at the feet's y level around the block position, skipping
        // the centre; radius 1 checks 8 blocks.
        if (loc == null) return false;
        World w = loc.getWorld();
        if (w == null) return false;
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            // The centre is the player's own block, which is skipped so a player standing in a
            // block does not count as next to a wall.
            if (Math.abs(dx) + Math.abs(dz) == 0) continue;
            Material t = w.getBlockAt(x + dx, y, z + dz).getType();
            if (t.isSolid() && !CLIMBABLE.contains(t)) return true;
        }
        return false;
    }
}

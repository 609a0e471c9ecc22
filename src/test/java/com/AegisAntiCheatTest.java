/*
 * Runs the anti-cheat plug-in end to end on the test Server, which loads it through plugin.yml
 * into a fresh temporary plugins folder. Each test can seed config.yml, starts the server, and
 * feeds it console lines that join players, move them, attack, shoot, chat or run /aegis. It then
 * checks the printed lines, the violations log or, for webhooks, the POST bodies a local
 * WebhookReceiver collected. Server.run returns only after the main thread has handled a line, so
 * most checks read the output at once. Work the plug-in finishes later or on other threads is
 * polled with await. The server field holds the running server so stopServer can shut it down
 * after each test.
 */
package com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import discord.WebhookReceiver;

/** Runs the plug-in on the stand-in server, loaded through plugin.yml, with the console lines of shared/standin.md. */
class AegisAntiCheatTest {
    /**
     * JUnit gives each test a new empty folder, so config, logs and kick counts never carry over
     * between tests; the server puts the plug-in's data folder inside it, named after plugin.yml.
     */
    @TempDir
    File plugins;
    /**
     * Null until start assigns it; restart clears it between stop and start, so a start that
     * throws is not stopped a second time by stopServer.
     */
    private Server server;

    @AfterEach
    void stopServer() throws Exception {
        // The null check covers a test whose start threw before the field was set.
        if (server != null) server.stop();
    }

    /** Starts the server; settings (path, value, ...) go into the data folder's config.yml first. */
    private void start(Object... settings) throws Exception {
        // With no settings, an existing config.yml is left as the previous run left it; this is
        // what restart relies on.
        if (settings.length > 0) configure(settings);
        // The constructor loads plugin.yml through the test class loader and returns only after
        // the plug-in's onEnable has run on the server thread.
        server = new Server(plugins, getClass().getClassLoader());
    }

    private void restart() throws Exception {
        // Stopping runs onDisable first, which is where the plug-in writes state such as kick
        // counts back to disk before the new server reads it.
        server.stop();
        server = null;
        start();
    }

    /** Sets values in the data folder's config.yml, the shipped one when there is none yet. */
    private void configure(Object... settings) throws IOException {
        // This path must be the data folder the server builds: the plugins folder plus the name in
        // plugin.yml.
        File file = new File(plugins, "AegisAC/config.yml");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            // The bundled config.yml is copied first, so the given settings are laid over the full
            // set of shipped values rather than replacing them.
            try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                Files.copy(in, file.toPath());
            }
        }
        FileConfiguration config = FileConfiguration.loadConfiguration(file);
        // Settings come in path/value pairs, so an odd count runs past the end of the array; for
        // example ("violation-weight.Reach", 9.0, "ban.kicks-to-ban", 2) sets two keys.
        for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
        config.save(file);
    }

    private void run(String... lines) throws Exception {
        for (String line : lines) server.run(line);
    }

    private void repeat(int times, String line) throws Exception {
        for (int i = 0; i < times; i++) server.run(line);
    }

    private List<String> output() {
        // Returns a copy because other threads may print while a test streams the lines; copying a
        // synchronized list takes its lock, but iterating it directly would not.
        return new ArrayList<>(server.output);
    }

    private boolean printed(String line) {
        // Only a whole line matches; use raised or a stream filter for fragments.
        return output().contains(line);
    }

    /** Whether a violation of check was raised for the player. */
    private boolean raised(String player, String check) {
        // The leading "] " and trailing " (" pin the match to the alert form, so "[AegisAC] Alice
        // -> Reach (+9.0) ..." counts for Alice and Reach, but a player or check whose name only
        // contains those words does not.
        return output().stream().anyMatch(line -> line.contains("] " + player + " -> " + check + " ("));
    }

    private String log() {
        try {
            return Files.readString(new File(plugins, "AegisAC/logs/violations.log").toPath());
        } catch (IOException ex) {
            // A log that is missing or unreadable reads as empty, so a caller polling with await
            // keeps waiting instead of failing on the exception.
            return "";
        }
    }

    /** Waits, up to 20 s, until the condition holds. */
    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // 400 polls of 50 ms give the 20 s limit; the final check after the loop supplies the
        // failure message.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean(), what);
    }

    private void awaitLine(String line) throws InterruptedException {
        await(() -> printed(line), line + " in " + output());
    }

    /** Alice, on line, hits Victim from 10 blocks (Reach) and shoots 9 arrows (FastBow). */
    private void cheat() throws Exception {
        // Every player joins at 0,64,0, so after this move Alice is 10 blocks from Victim when she
        // attacks.
        run("move Alice 10 64 0", "attack Alice Victim");
        // Nine shots: elsewhere in this class eight shots stay quiet and nine raise FastBow.
        repeat(9, "shoot Alice");
    }

    @Test
    void startWritesDefaultsAndLogAndStopSavesKickCounts() throws Exception {
        // The blacklist lets Alice's chat below be kicked, which gives her the one kick the
        // restart must keep.
        start("chat-blacklist", List.of("hack"));
        assertTrue(printed("[INFO] [AegisAC] AegisAC v2.5-beta enabled."));
        assertTrue(new File(plugins, "AegisAC/logs/violations.log").exists());
        FileConfiguration config = FileConfiguration.loadConfiguration(new File(plugins, "AegisAC/config.yml"));
        // None of these keys is among the settings passed, so their values come from the shipped
        // config.
        assertEquals(9.0, config.getDouble("flag-threshold"));
        assertEquals(3, config.getInt("streak.Timer"));
        assertEquals(2.4, config.getDouble("violation-weight.AimAssist"));
        assertEquals(4.0, config.getDouble("phase-teleport-distance"));

        run("join Alice", "chat Alice hack");
        configure("kick-counts", null); // the file loses the kick count: stopping must write it back
        restart();
        run("join Alice", "/aegis info Alice");
        assertTrue(printed("to console: Score: 0.00  Flags: 0  Kicks: 1"));
    }

    @Test
    void joinAlertNamesTheClientBrand() throws Exception {
        start();
        run("join Admin aegis.alerts", "join Alice", "brand Alice fabric");
        // Awaited because the alert comes after the brand message, which may be handled later than
        // the join line.
        awaitLine("to Admin: [AegisAC] Alice joined using Fabric");
        run("/aegis status");
        assertTrue(log().contains("BRAND: Alice -> fabric -> mapped=Fabric"));
        assertTrue(log().contains("JOIN: Alice client=Fabric"));
    }

    @Test
    void joinAlertsCanBeTurnedOff() throws Exception {
        start("client-join-alerts.enabled", false);
        run("join Admin aegis.admin", "join Alice");
        // The join is still logged with the alerts off, and Admin, who holds aegis.admin, gets no
        // "joined using" line.
        await(() -> log().contains("JOIN: Alice client=Unknown"), "JOIN logged");
        assertFalse(output().stream().anyMatch(line -> line.contains("joined using")));
    }

    @Test
    void brandsMapToClients() throws Exception {
        start();
        // Each pair is a raw brand and the client name expected in /aegis info; the last shows an
        // unrecognised brand shown exactly as sent.
        String[][] brands = {{"FML", "Forge"}, {"forge", "Forge"}, {"meteor-client", "Meteor"}, {"lunarclient:1.8", "Lunar"},
            {"Badlion", "Badlion"}, {"vanilla", "Vanilla"}, {"myclient", "myclient"}};
        for (String[] brand : brands) {
            // Quitting after each brand clears the runtime record, so every brand is read from a
            // fresh join.
            run("join Alice", "brand Alice " + brand[0], "/aegis info Alice", "quit Alice");
            assertTrue(printed("to console: Client brand: " + brand[1]), brand[0]);
        }
        run("join Bob", "/aegis info Bob");
        // Bob never sends a brand, so the default Unknown is shown.
        assertTrue(printed("to console: Client brand: Unknown"));
    }

    @Test
    void movementChecksRaiseTheirViolations() throws Exception {
        start("timer-stddev-threshold-ms", 30);
        // Each player is named after the check its moves should trip, so raised(check, check) can
        // test all of them; Walker is the control.
        for (String name : List.of("Walker", "Speed", "Fly", "Spider", "Jesus", "Phase", "Elytra", "VClip", "Timer")) {
            run("join " + name);
        }
        // Walker moves 0.2 blocks per 50 ms on the ground, a pace that must raise nothing.
        for (int i = 1; i <= 10; i++) run("move Walker " + (0.2 * i) + " 64 0", "wait 50");
        // Three 10-block moves 100 ms apart; in the quiet test two such moves do not raise Speed.
        run("move Speed 10 64 0", "wait 100", "move Speed 20 64 0", "wait 100", "move Speed 30 64 0");
        // The stone block stands next to the climb target, so Spider rises 3.9 blocks in 20 ms in
        // the air beside a wall.
        run("block 10 67 11 STONE", "move Spider 10 64 10", "wait 20", "move Spider 10 67.9 10 air");
        run("state Elytra gliding true", "move Elytra 0 64 0", "wait 50", "move Elytra 10 64 0");
        // VClip jumps 6 blocks up and back down every 5 ms while on the ground.
        run("move VClip 0 64 0", "wait 5", "move VClip 0 70 0", "wait 5", "move VClip 0 64 0", "wait 5", "move VClip 0 70 0");
        for (int i = 0; i < 20; i++) run("move Timer 0 64 0", "wait 5");
        // Fly stays in the air at y=70, Jesus is in the air just above the water block at 5,63,5,
        // and Phase stands inside the stone block at 20,70,20; each move is sent again after 1700
        // ms.
        run("block 5 63 5 WATER", "block 20 70 20 STONE", "move Fly 0 70 0 air", "move Jesus 5 64 5 air",
                "move Phase 20 70 20 air", "wait 1700", "move Fly 0 70 0 air", "move Jesus 5.1 64 5 air",
                "move Phase 20 70 20 air", "wait 20", "move Fly 0 70 0 air");
        for (String check : List.of("Speed", "Fly", "Spider", "Jesus", "Phase", "Elytra", "VClip", "Timer")) {
            assertTrue(raised(check, check), check);
        }
        // Any alert line for Walker contains "Walker ->".
        assertFalse(output().stream().anyMatch(line -> line.contains("Walker ->")));
    }

    @Test
    void combatChecksRaiseTheirViolations() throws Exception {
        start();
        run("join Victim", "join AutoClicker", "join KillAura", "join Reach", "join AimAssist");
        // Twenty-two attacks in a burst; the quiet test shows twenty-one do not raise AutoClicker.
        repeat(22, "attack AutoClicker Victim");
        repeat(3, "attack KillAura Victim");
        run("move Reach 10 64 0", "attack Reach Victim");
        // AimAssist turns its yaw by 5 degrees on each of six moves before attacking.
        for (int i = 1; i <= 6; i++) run("move AimAssist 0 64 0 " + 5 * i + " 0");
        repeat(3, "attack AimAssist Victim");
        for (String check : List.of("AutoClicker", "KillAura", "Reach", "AimAssist")) assertTrue(raised(check, check), check);
    }

    @Test
    void unchangedVelocityAfterDamageIsVelocitySpoof() throws Exception {
        start();
        // Bob takes two hits with no attacker, and Alice takes two hits from Bob, while neither
        // velocity ever changes.
        run("join Bob", "join Alice", "damage Bob", "damage Bob", "attack Bob Alice", "attack Bob Alice");
        // Awaited because the velocity check runs after a delay.
        await(() -> raised("Alice", "VelocitySpoof"), "VelocitySpoof");
        // Damage with no attacker brings no knockback, so an unchanged velocity for Bob is not a
        // violation.
        assertFalse(raised("Bob", "VelocitySpoof"), "damage with no knockback");
    }

    @Test
    void changedVelocityClearsTheVelocityStreak() throws Exception {
        start("velocity-delay-ticks", 10);
        // The 1000 ms waits let each delayed check run; the velocity change after the second hit
        // clears Alice's streak, so the third hit starts a new streak instead of raising
        // VelocitySpoof.
        run("join Bob", "join Alice", "attack Bob Alice", "wait 1000", "attack Bob Alice", "velocity Alice 0 0.4 0", "wait 1000",
                "attack Bob Alice", "wait 1000");
        assertFalse(raised("Alice", "VelocitySpoof"));
    }

    @Test
    void blockChecksRaiseTheirViolations() throws Exception {
        start();
        run("join FastBreak", "join Nuker");
        // Seven breaks raise FastBreak, while six stay quiet in the quiet test.
        repeat(7, "break FastBreak");
        repeat(74, "break Nuker");
        assertTrue(raised("FastBreak", "FastBreak"));
        assertTrue(raised("Nuker", "Nuker"));
    }

    @Test
    void bowConsumeAndArmorChecksRaiseTheirViolations() throws Exception {
        start();
        run("join FastBow", "join FastConsume", "join AutoArmor");
        repeat(9, "shoot FastBow");
        repeat(3, "eat FastConsume");
        // The helmet is equipped right after it is picked up; AutoArmor is awaited because that
        // check runs after a delay.
        run("pickup AutoArmor DIAMOND_HELMET", "equip AutoArmor DIAMOND_HELMET");
        assertTrue(raised("FastBow", "FastBow"));
        assertTrue(raised("FastConsume", "FastConsume"));
        await(() -> raised("AutoArmor", "AutoArmor"), "AutoArmor");
    }

    @Test
    void checksStayQuietBelowThresholdsAndStreaks() throws Exception {
        start();
        // Alice equips a helmet before picking one up and never equips the boots she picks up; she
        // also makes only two 10-block moves where the Speed player makes three.
        run("join Victim", "join Alice", "pickup Alice IRON_BOOTS", "equip Alice IRON_HELMET", "pickup Alice IRON_HELMET",
                "move Alice 10 64 0", "wait 50", "move Alice 20 64 0");
        // Each count is one below the count that raises the check elsewhere in this class: 8
        // shots, 2 eats, 6 breaks and 21 attacks.
        repeat(8, "shoot Alice");
        repeat(2, "eat Alice");
        repeat(6, "break Alice");
        repeat(21, "attack Alice Victim");
        // The pause gives delayed checks time to run before their absence is asserted.
        run("wait 500");
        for (String check : List.of("AutoArmor", "Speed", "FastBow", "FastConsume", "FastBreak", "AutoClicker")) {
            assertFalse(raised("Alice", check), check);
        }
    }

    @Test
    void exemptPlayersRaiseNothing() throws Exception {
        start();
        // Victim holds aegis.bypass too, and each attacker is exempt in a different way:
        // permission, creative mode, allowed flight or riding a vehicle.
        run("join Victim aegis.bypass", "join Bypass aegis.bypass", "join Creative", "join Flyer", "join Rider",
                "state Creative creative true", "state Flyer allow-flight true", "state Rider vehicle true");
        for (String name : List.of("Bypass", "Creative", "Flyer", "Rider")) {
            run("move " + name + " 10 64 0");
            repeat(3, "attack " + name + " Victim");
            repeat(9, "shoot " + name);
        }
        // Every alert line contains " -> ".
        assertFalse(output().stream().anyMatch(line -> line.contains(" -> ")));
    }

    @Test
    void violationsAddWeightsAndFlagOnceOverDistinctChecks() throws Exception {
        // With Reach weighted 9.0, one hit scores exactly the flag threshold, yet distinct=1/2
        // keeps Alice unflagged.
        start("violation-weight.Reach", 9.0);
        run("join Admin aegis.admin", "join Victim", "join Alice", "move Alice 10 64 0", "attack Alice Victim");
        String reach = "Alice -> Reach (+9.0) score=9.00 distinct=1/2 flagThreshold=9.0";
        assertTrue(printed("to Admin: [AegisAC] " + reach));
        assertTrue(log().contains(reach));
        assertFalse(output().stream().anyMatch(line -> line.contains("flagged")));

        // The first FastBow raise adds 1.0, giving 9.0 + 1.0 = 10.00 over 2 distinct checks, which
        // flags Alice; the count that follows requires one flag line across all eighteen shots.
        repeat(18, "shoot Alice");
        assertTrue(printed("to Admin: [AegisAC] Alice -> FastBow (+1.0) score=10.00 distinct=2/2 flagThreshold=9.0"));
        assertEquals(1, output().stream().filter(line -> line.startsWith("to Admin: [AegisAC] Alice flagged")).count());
        assertTrue(printed("to Admin: [AegisAC] Alice flagged as suspicious (score=10.00)."));
    }

    @Test
    void kicksAreCountedAcrossRestartsAndBan() throws Exception {
        // cheat scores 9.0 + 1.0 = 10.0, which reaches the kick threshold, and the second kick,
        // after the restart, reaches kicks-to-ban.
        start("violation-weight.Reach", 9.0, "kick-violation-threshold", 10.0, "ban.kicks-to-ban", 2);
        run("join Victim", "join Alice");
        cheat();
        awaitLine("Alice was kicked: [AegisAC] Unfair Advantage");
        run("/aegis status");
        assertTrue(log().contains("KICK: Alice -> score=10.00 flags=1"));

        restart();
        run("join Victim", "join Alice", "/aegis info Alice");
        // The kick count survived the restart while the score and flags started again.
        assertTrue(printed("to console: Score: 0.00  Flags: 0  Kicks: 1"));
        cheat();
        // The ban line carries the expiry date, so it is matched by its start and end only.
        await(() -> output().stream().anyMatch(line -> line.startsWith("Alice was banned until ") && line.endsWith(": Unfair Advantage")), "ban");
        run("join Alice");
        assertTrue(printed("Alice is banned"));
    }

    @Test
    void blacklistedChatIsCancelledAndKicks() throws Exception {
        start("chat-blacklist", List.of("hack"));
        // "HACKS" matches "hack" even though the case differs and the word is longer.
        run("join Alice", "chat Alice I use HACKS now");
        awaitLine("Alice was kicked: You cannot use this command.");
        assertFalse(printed("<Alice> I use HACKS now"));
        run("/aegis status");
        assertTrue(log().contains("CHAT KICK: Alice message matched: hack"));
        // Alice must join again after the kick before she can be looked up.
        run("join Alice", "/aegis info Alice");
        // A chat kick counts toward the same kick total as a score kick.
        assertTrue(printed("to console: Score: 0.00  Flags: 0  Kicks: 1"));
    }

    @Test
    void chatExemptionsAndReloadedSwitchLetChatThrough() throws Exception {
        start("chat-blacklist", List.of("hack"));
        // Each of the first three is exempt by one permission: aegis.chat.bypass,
        // aegis.kick.exempt and aegis.admin.
        run("join Bypass aegis.chat.bypass", "join Exempt aegis.kick.exempt", "join Admin aegis.admin", "join Alice");
        run("chat Bypass hack", "chat Exempt hack", "chat Admin hack");
        // The switch is changed on disk and only takes effect through /aegis reload, which is why
        // Alice chats after it.
        configure("chat-blacklist-kick-enabled", false);
        run("/aegis reload", "chat Alice hack", "wait 200");
        for (String name : List.of("Bypass", "Exempt", "Admin", "Alice")) assertTrue(printed("<" + name + "> hack"), name);
        assertFalse(output().stream().anyMatch(line -> line.contains("was kicked")));
    }

    @Test
    void scoresDecayToNothing() throws Exception {
        // At 5.0 per 1 s interval, at least two decay rounds fit in the 2.5 s wait that follows.
        start("decay-interval-seconds", 1, "decay-amount", 5.0);
        run("join Victim", "join Alice", "move Alice 10 64 0", "attack Alice Victim", "wait 2500", "/aegis info Alice");
        assertTrue(raised("Alice", "Reach"));
        assertTrue(printed("to console: Score: 0.00  Flags: 0  Kicks: 0"));
        // Decay clears the raised check as well, not only the score.
        assertTrue(printed("to console: Active detections: none"));
    }

    @Test
    void webhookIsToldOfJoinFlagKickChatKickAndBan() throws Exception {
        // Port 0 lets the system pick a free loopback port, which port() reports.
        WebhookReceiver hook = new WebhookReceiver(0);
        try {
            // kicks-to-ban 1 makes Alice's first kick also ban her, so one run produces all five
            // messages.
            start("webhook.enabled", true, "webhook.url", "http://localhost:" + hook.port() + "/", "webhook.avatar_url", "http://localhost/a.png",
                    "violation-weight.Reach", 9.0, "kick-violation-threshold", 10.0, "ban.kicks-to-ban", 1, "chat-blacklist", List.of("hack"));
            run("join Victim", "join Bob", "chat Bob hack", "join Alice");
            cheat();
            // The fixed start of each JSON body; the \\n in the contents below is the JSON escape
            // for a newline.
            String head = "{\"username\":\"AegisAC\",\"avatar_url\":\"http://localhost/a.png\",\"allowed_mentions\":{\"parse\":[]},\"content\":\"";
            for (String content : List.of("Player Joined: Victim\\nClient: Unknown", "Chat Kick: Bob\\nMessage: hack",
                    "Player Flagged: Alice\\nAlice -> FastBow (+1.0) score=10.00 distinct=2/2 flagThreshold=9.0",
                    "Player Kicked: Alice\\nAlice was kicked: score=10.00 flags=1",
                    "Player Banned: Alice\\nAlice was banned for 3 day(s) - reason: Unfair Advantage")) {
                // Each body is awaited on its own, since the plug-in sends webhooks off the main
                // thread; their order is not checked.
                await(() -> hook.bodies.contains(head + content + "\"}"), content + " in " + hook.bodies);
            }
        } finally {
            hook.stop();
        }
    }

    @Test
    void webhookSwitchesAndFailingUrl() throws Exception {
        WebhookReceiver hook = new WebhookReceiver(0);
        WebhookReceiver gone = new WebhookReceiver(0);
        // Stopping this receiver leaves a port that nothing listens on, so posting to it must
        // fail.
        gone.stop();
        try {
            start("webhook.enabled", true, "webhook.url", "http://localhost:" + hook.port() + "/", "webhook.notify_on_join", false,
                    "violation-weight.Reach", 9.0);
            run("join Victim", "join Alice");
            cheat();
            // With join notices off, the flag is the only message sent.
            await(() -> hook.bodies.size() == 1, "the flag in " + hook.bodies);
            run("wait 1500");
            // The pause confirms that no further body arrives late.
            assertEquals(1, hook.bodies.size(), hook.bodies.toString());

            configure("webhook.notify_on_join", true, "webhook.url", "http://localhost:" + gone.port() + "/");
            run("/aegis reload", "join Bob");
            // The failed post is reported as a warning in the server log.
            await(() -> output().stream().anyMatch(line -> line.startsWith("[WARNING] [AegisAC] Failed to send Discord webhook: ")), "warning");
        } finally {
            hook.stop();
        }
    }

    @Test
    void aegisCommandShowsUnflagsAndResetsKicks() throws Exception {
        start("violation-weight.Reach", 9.0, "chat-blacklist", List.of("hack"));
        // Bob is chat-kicked, then joins again, so he has one kick and a record to look up.
        run("join Admin aegis.admin", "join Victim", "join Bob", "chat Bob hack", "wait 200", "join Bob", "join Alice");
        cheat();
        run("as Admin /aegis status", "as Admin /aegis info Alice");
        assertTrue(printed("to Admin: [AegisAC] Enabled. Flag threshold: 9.0"));
        assertTrue(printed("to Admin: AegisAC info for: Alice"));
        assertTrue(printed("to Admin: Score: 10.00  Flags: 1  Kicks: 0"));
        // Either order is accepted, since the order of active detections is not fixed.
        assertTrue(printed("to Admin: Active detections: Reach, FastBow") || printed("to Admin: Active detections: FastBow, Reach"));
        assertTrue(output().stream().anyMatch(line -> line.startsWith("to Admin: Streaks: {") && line.contains("Reach=0")));
        assertTrue(printed("to Admin: Client brand: Unknown"));

        run("as Admin /aegis unflag Alice", "as Admin /aegis info Alice");
        assertTrue(printed("to Admin: [AegisAC] Player Alice has been unflagged by admin."));
        assertTrue(printed("to Admin: Player Alice unflagged."));
        assertTrue(printed("to Admin: Score: 0.00  Flags: 0  Kicks: 0"));

        run("/aegis info Bob", "/aegis resetkicks Bob");
        // Bob's one kick from the chat kick, shown before the reset.
        assertTrue(printed("to console: Score: 0.00  Flags: 0  Kicks: 1"));
        assertTrue(printed("to console: Kick count reset for Bob"));
        restart();
        run("join Bob", "/aegis info Bob");
        // The reset is persisted, so it still holds after the restart.
        assertTrue(printed("to console: Score: 0.00  Flags: 0  Kicks: 0"));
    }

    @Test
    void aegisCommandRefusesAndExplains() throws Exception {
        start();
        // Alice has no permission, and Helper has only aegis.reload, so his unflag and resetkicks
        // are refused while his reload succeeds; the console has every permission.
        run("join Alice", "join Helper aegis.reload", "as Alice /aegis status", "as Helper /aegis reload",
                "as Helper /aegis unflag Alice", "as Helper /aegis resetkicks Alice", "/aegis", "/aegis frobnicate", "/aegis info Nobody");
        assertTrue(printed("to Alice: [AegisAC] No permission."));
        assertEquals(2, output().stream().filter(line -> line.equals("to Helper: [AegisAC] No permission.")).count());
        assertTrue(printed("to Helper: [AegisAC] Reloaded."));
        // A bare /aegis and an unknown subcommand both print the usage line.
        assertEquals(2, output().stream().filter(line -> line.equals("to console: Usage: /aegis reload|status|info|unflag|resetkicks <player>")).count());
        assertTrue(printed("to console: Player not found."));
    }

    @Test
    void quitClearsTheRuntimeRecord() throws Exception {
        start();
        // Alice gets a brand and a raised Reach before quitting and joining again.
        run("join Victim", "join Alice", "brand Alice lunar", "move Alice 10 64 0", "attack Alice Victim", "quit Alice",
                "join Alice", "/aegis info Alice");
        assertTrue(raised("Alice", "Reach"));
        // Kicks, which persist, are 0 here, while score, detections, streaks and brand are all
        // reset by the quit.
        assertTrue(printed("to console: Score: 0.00  Flags: 0  Kicks: 0"));
        assertTrue(printed("to console: Active detections: none"));
        assertTrue(printed("to console: Streaks: none"));
        assertTrue(printed("to console: Client brand: Unknown"));
    }
}

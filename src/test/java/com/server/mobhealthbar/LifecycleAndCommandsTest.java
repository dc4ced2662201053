/*
 * Covers the plug-in's start and stop, and the /advancedhealthbar command (alias ahb) with its
 * help, reload, check, info and debug subcommands and tab completion. Each test starts a fresh
 * server, optionally writing config keys first, then runs console lines. It matches the printed
 * messages, § colour codes included, against expected lines. Several tests also read the
 * scheduler's pending tasks and the list of text displays to see what reload and stop change.
 */
package com.server.mobhealthbar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.junit.jupiter.api.Test;

/** Jobs 1 and 8 to 13: start and stop, and /advancedhealthbar with its subcommands. */
class LifecycleAndCommandsTest extends StandInServer {

    @Test
    void startWritesTheDefaultConfigAndStartsTheTimerAndStopCleansUp() throws Exception {
        start();
        // With no keys given, start writes no file, so the file the plug-in saves must equal the
        // bundled target/classes copy exactly.
        assertEquals(Files.readString(Path.of("target/classes/config.yml")), Files.readString(configFile()));
        // Starting schedules exactly one repeating task.
        assertEquals(1, console.getServer().getScheduler().getPendingTasks().size());
        run("join alice 0 64 0", "summon zombie z1 2 64 0", "damage z1 1 by alice");
        // One hit gives a bar and its number, two displays in all.
        assertEquals(2, displays().size());
        // Stopping must remove every display and cancel the task.
        assertTrue(run("stop").contains("Stopped; 0 text display(s) left."));
        assertTrue(console.getServer().getScheduler().getPendingTasks().isEmpty());
        assertTrue(displays().isEmpty());
    }

    @Test
    void startDropsALegacyConfigVersionAndKeepsAnExistingFile() throws Exception {
        // Passing keys makes the file exist before start, so the plug-in meets an existing config
        // holding an old config-version key.
        start("config-version", 3, "display.view-range", 10.0);
        String saved = Files.readString(configFile());
        // The saved file loses config-version but keeps the user's view-range, so an existing file
        // is edited rather than replaced by the default.
        assertFalse(saved.contains("config-version"));
        assertTrue(saved.contains("view-range: 10.0"));
        assertTrue(run("ahb check").contains("No configuration issues found."));
    }

    @Test
    void commandShowsHelpDeniesPlayersAndRejectsUnknownSubcommands() throws Exception {
        start();
        String help = run("ahb");
        assertTrue(help.contains("AdvancedHealthBar §7v1.0.0"), help);
        assertTrue(help.contains("§7/ahb §freload §8- §7Reload configuration safely"), help);
        // Help for the long alias equals the short help with only the command name swapped.
        assertEquals(help.replace("/ahb", "/advancedhealthbar"), run("advancedhealthbar help"));
        run("join alice 0 64 0");
        // The [alice] prefix shows the refusal went to the player, not the console.
        assertEquals("[alice] §8[§bAHB§8] §r§cYou do not have permission to use this command.\n", run("as alice ahb reload"));
        assertTrue(run("ahb nope").contains("§cUnknown subcommand. Use §f/ahb help§c."));
    }

    @Test
    void reloadAppliesAValidFileAndRefusesABrokenOne() throws Exception {
        start();
        run("join alice 0 64 0", "summon zombie z1 2 64 0", "damage z1 1 by alice");
        // Kept so the test can show that reload replaces the timer.
        BukkitTask timer = console.getServer().getScheduler().getPendingTasks().get(0);
        config("update.interval-ticks", 5, "health.show-numbers", false, "display.shadow", false);
        String reloaded = run("ahb reload");
        assertTrue(reloaded.contains("§aConfiguration reloaded successfully."), reloaded);
        assertTrue(reloaded.contains("§a0 errors §7/ §e0 warning(s)"), reloaded);
        // With numbers off, only the bar display remains.
        assertEquals(1, displays().size());
        assertEquals(false, displays().get(0).settings.get("shadow"));
        List<BukkitTask> timers = console.getServer().getScheduler().getPendingTasks();
        assertEquals(1, timers.size());
        // A changed interval gives a new task, and only one task is pending, so the old one was
        // cancelled.
        assertNotEquals(timer, timers.get(0));

        // An interval of 0 is an error, so the whole reload is refused, including the otherwise
        // valid view-range 8.
        config("update.interval-ticks", 0, "display.view-range", 8);
        String refused = run("ahb reload");
        assertTrue(refused.contains("§cReload cancelled: configuration contains 1 error(s)."), refused);
        assertTrue(refused.contains("§cupdate.interval-ticks must be an integer between 1.0 and 2.147483647E9."), refused);
        String debug = run("ahb debug");
        // debug confirms that the earlier interval of 5 and the default range of 32.0 are still in
        // force.
        assertTrue(debug.contains("Update interval: §f5 tick(s)") && debug.contains("view range: §f32.0 blocks"), debug);
    }

    @Test
    void reloadListsWarningsAfterApplying() throws Exception {
        start();
        // A giant threshold below large is only a warning, so reload applies the file and then
        // lists the warning.
        config("size-thresholds.giant", 2.0);
        String reloaded = run("ahb reload");
        assertTrue(reloaded.contains("§a0 errors §7/ §e1 warning(s)§7."), reloaded);
        assertTrue(reloaded.contains("§esize-thresholds.giant is below size-thresholds.large; it will be normalized when loaded."), reloaded);
    }

    @Test
    void checkReportsEveryRuleWithoutApplying() throws Exception {
        start();
        // Each value breaks a rule: wrong types, out-of-range numbers, a non-text list entry, an
        // unknown entity type, near-duplicate world names, a short teleport duration and
        // misspelled keys.
        config("mob-types.vanilla-monsters", "yes", "visibility.hide-after-seconds", 2.5, "display.text-opacity", 256,
            "height.large-extra", 65, "display.view-range", "far", "mythicmobs.blacklist", List.of("a", 1), "worlds.blacklist", List.of("Nether", " nether"),
            "mob-types.vanilla-blacklist", List.of("zombie", "dragonfly", "ZOMBIE"), "height.custom.ZOMBIE", "high",
            "size-thresholds.giant", 2.0, "display.teleport-duration-ticks", 1, "display.colour", "red",
            "player-health.blacklist", List.of(1));
        String check = run("ahb check");
        // Errors print in §c and warnings in §e. ' nether' is reported as a duplicate of 'Nether',
        // so the comparison ignores case and surrounding spaces.
        for (String line : List.of(
            "Configuration check: §cNEEDS ATTENTION",
            "§cmob-types.vanilla-monsters must be true or false.",
            "§cvisibility.hide-after-seconds must be an integer between 0.0 and 2147483.0.",
            "§cdisplay.text-opacity must be an integer between 0.0 and 255.0.",
            "§cheight.large-extra must be between -64.0 and 64.0.",
            "§cdisplay.view-range must be a number.",
            "§cevery entry in mythicmobs.blacklist must be text.",
            "§cheight.custom.ZOMBIE must be a finite number.",
            "§eUnknown EntityType in mob-types.vanilla-blacklist: dragonfly",
            "§eDuplicate entry ' nether' in worlds.blacklist.",
            "§esize-thresholds.giant is below size-thresholds.large; it will be normalized when loaded.",
            "§edisplay.teleport-duration-ticks is below 3; smooth movement and HP/bar alignment may suffer.",
            "§eUnknown configuration key 'display.colour'; check its spelling or remove it.",
            "§eUnknown configuration key 'player-health.blacklist'; check its spelling or remove it.")) {
            assertTrue(check.contains(line), line + " in\n" + check);
        }
        // check applies nothing, so debug still shows the teleport duration 3 rather than the 1 in
        // the file.
        assertTrue(run("ahb debug").contains("Teleport interpolation: §f3 tick(s)"));

        // A plain value where a map or a list is expected is an error of its own.
        config("worlds", "nether", "mob-types.vanilla-blacklist", "zombie");
        String scalars = run("ahb check");
        assertTrue(scalars.contains("§cworlds must be a YAML section/map."), scalars);
        assertTrue(scalars.contains("§cmob-types.vanilla-blacklist must be a YAML list."), scalars);
    }

    @Test
    void infoAndDebugReportVersionsStateAndHooks() throws Exception {
        start("player-health.enabled", true);
        String info = run("ahb info");
        for (String line : List.of("§b§lAdvancedHealthBar §7v1.0.0", "§7Server: §fPaper stand-in 1.0.0 (MC: 1.21.4)",
            "§7Minecraft: §f1.21.4-R0.1-SNAPSHOT", "§7Java: §f" + System.getProperty("java.version"), "§7Active mob bars: §f0",
            "§7MythicMobs: §cNot detected", "§7ModelEngine: §cNot detected", "§7Player Health: §aEnabled")) {
            assertTrue(info.contains(line), line + " in\n" + info);
        }
        run("join alice 0 64 0", "summon zombie z1 2 64 0", "damage z1 1 by alice");
        String debug = run("ahb debug");
        // Without the hook jars, both hooks report Unavailable, and one hit yields one tracked
        // bar.
        for (String line : List.of("§7Tracked mob bars: §f1", "§7Update interval: §f1 tick(s)", "§7Teleport interpolation: §f3 tick(s)",
            "§7Configured view range: §f32.0 blocks", "§7MythicMobs hook: §cUnavailable", "§7ModelEngine hook: §cUnavailable",
            "§7Update task: §aRunning")) {
            assertTrue(debug.contains(line), line + " in\n" + debug);
        }
    }

    @Test
    void tabCompletesSubcommandsForAdminsOnly() throws Exception {
        start();
        // Completions are filtered by the typed prefix, and an empty prefix lists every subcommand
        // in a fixed order.
        assertEquals("[reload]\n", run("tab ahb re"));
        assertEquals("[help, reload, info, check, debug]\n", run("tab advancedhealthbar "));
        run("join alice 0 64 0");
        // alice lacks permission, so she gets an empty list.
        assertEquals(List.of(), console.getServer().getPluginManager().tabComplete((Player) entity("alice"), "ahb re"));
    }
}

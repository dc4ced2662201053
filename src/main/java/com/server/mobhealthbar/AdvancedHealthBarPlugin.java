/*
 * Shows a floating health bar, with an optional name and hit-point number, above mobs that qualify
 * under config.yml rules, using one or two TextDisplay entities per mob. Damage and targeting
 * events call showFor, which resolves a MobProfile and records a BarData in the bars map keyed by
 * entity UUID. A repeating timer then runs updateBars, which expires, hides or refreshes each
 * entry and calls updateOne to rebuild text only when it changed and to hand the displays to
 * CustomHologramEngine for placement. loadSettings must run before the timer starts, because the
 * timer's period comes from updateIntervalTicks. Optional MythicMobs and ModelEngine hooks are
 * resolved by reflection once at enable time and fall back to vanilla behaviour on any failure.
 */
package com.server.mobhealthbar;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.WaterMob;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Acts as both the plugin main class and its own event listener, registered in onEnable. The bars
 * map and every BarData are reached only from event handlers, command callbacks and the
 * runTaskTimer task, all of which Bukkit runs on the server thread.
 */
public final class AdvancedHealthBarPlugin extends JavaPlugin implements Listener {

    // ============================================================
    //  CONSTANTS
    // ============================================================

    private static final int BAR_STEPS = 16;
    /**
     * Code point drawn for an empty bar. updateOne subtracts the filled step count (0 to
     * BAR_STEPS, which is 16), so a full bar uses 2456 - 16 = 2440 and each of the 17 fill levels
     * gets its own code point; the chosen bar font decides how each one renders.
     */
    private static final int EMPTY_GLYPH_CODE_POINT = 2456;

    /**
     * One bar font per MobSizeClass, so the same code points can be drawn at three sizes;
     * updateOne picks the key from data.sizeClass. These keys name fonts the client has to receive
     * from a resource pack.
     */
    private static final Key HEALTH_BAR_FONT = Key.key("mobhealthbar", "hud");
    private static final Key LARGE_HEALTH_BAR_FONT = Key.key("mobhealthbar", "hud_large");
    private static final Key GIANT_HEALTH_BAR_FONT = Key.key("mobhealthbar", "hud_giant");
    /**
     * Applied only to the hit-point number in the separate number display.
     */
    private static final Key DIGITS_FONT = Key.key("mobhealthbar", "digits");

    /**
     * Turns MythicMobs display names, which may carry section-sign colour codes, into Components
     * in resolveMob.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    /**
     * Looked up once when the class loads; resolveMaxHealthAttribute holds the name fallback. If
     * neither name exists, class initialisation fails and the plugin cannot load.
     */
    private static final Attribute MAX_HEALTH_ATTRIBUTE = resolveMaxHealthAttribute();

    /**
     * Checked in both onCommand and onTabComplete, so senders without it get neither subcommands
     * nor completions.
     */
    private static final String ADMIN_PERMISSION = "advancedhealthbar.admin";
    /**
     * Uses legacy section-sign formatting; messages are sent as plain strings that carry these
     * codes.
     */
    private static final String PREFIX = "§8[§bAHB§8] §r";

    // ============================================================
    //  RUNTIME STATE
    // ============================================================

    private final Map<UUID, BarData> bars = new HashMap<>();

    /**
     * Kept so startUpdateTask and onDisable can cancel the running timer; null before onEnable and
     * after onDisable.
     */
    private BukkitTask updateTask;
    /**
     * Created in onEnable before events are registered; updateOne and removeDisplay call into it
     * and rely on it being non-null.
     */
    private CustomHologramEngine hologramEngine;
    /**
     * Handles player health bars separately; it is started in onEnable, told to reload on /reload
     * and closed in onDisable.
     */
    private PlayerHealthBarManager playerHealthBarManager;
    /**
     * Counts updateBars calls. Profile refreshes and viewer checks are scheduled in passes, not
     * ticks: with update.interval-ticks at 2, a 40-pass profile refresh spans 80 ticks.
     */
    private long updatePassCounter;

    // ============================================================
    //  SETTINGS (loaded from config.yml on startup + reload)
    // ============================================================

    private boolean vanillaMonstersEnabled;
    /**
     * These mob-type toggles gate resolveMob. Mythic mobs check mythicEnabled, plus
     * mythicBossesEnabled when they use a boss bar. Wither and Ender Dragon check
     * vanillaBossesEnabled. Every other mob checks the animal or the monster toggle.
     */
    private boolean mythicEnabled;
    private boolean vanillaAnimalsEnabled;
    private boolean vanillaBossesEnabled;
    private boolean mythicBossesEnabled;
    /**
     * When showOnAnyDamage is true it wins, and any damage shows the bar, but only if a player is
     * already in range. Otherwise showOnPlayerDamage needs a player, or a player's projectile, as
     * the damager.
     */
    private boolean showOnPlayerDamage;
    private boolean showOnAnyDamage;
    private boolean hideInvisibleMonsters;
    private boolean showMythicName;
    /**
     * When set, a mob targeting a player both opens a bar and keeps restarting its hide timer
     * while the target holds.
     */
    private boolean showOnPlayerTarget;
    private boolean showNumbers;
    /**
     * Chooses Math.ceil or Math.floor for the displayed hit points.
     */
    private boolean roundUp;
    /**
     * Milliseconds after the last combat moment before a bar is dropped. A value of 0 disables
     * expiry, so bars last until death, unload or a failed profile.
     */
    private int hideAfterMillis;
    /**
     * Timer period in ticks, never below 1.
     */
    private int updateIntervalTicks;
    /**
     * Mob heights strictly above largeThreshold count as LARGE, and heights strictly above
     * giantThreshold count as GIANT. loadSettings keeps giantThreshold at or above largeThreshold.
     */
    private double largeThreshold;
    private double giantThreshold;
    /**
     * Blocks added above the measured top of the mob for each size class, unless a height.custom
     * entry replaces them.
     */
    private double normalExtraHeight;
    private double largeExtraHeight;
    private double giantExtraHeight;
    /**
     * These display.* values are applied to every TextDisplay by configureDisplay, both at spawn
     * and again on reload.
     */
    private boolean seeThrough;
    private int textOpacity;
    private boolean shadow;
    private boolean background;
    private int teleportDurationTicks;
    private boolean showName;
    /**
     * Player search radius for hasNearbyViewer, from 0 to 512; 0 means any player in the same
     * world counts.
     */
    private double viewRangeBlocks;

    /**
     * Entity type names stored upper case after EntityType validation, so lookups can use
     * entity.getType().name() directly.
     */
    private final Set<String> vanillaBlacklist = new HashSet<>();
    /**
     * Mythic internal names and world names, stored trimmed and lower case; lookups lower-case the
     * candidate to match.
     */
    private final Set<String> mythicBlacklist = new HashSet<>();
    private final Set<String> worldBlacklist = new HashSet<>();
    /**
     * height.custom entries keyed upper case. A key is a plain entity type, MYTHIC:internalName or
     * MODEL:blueprintName, and each value replaces the size-class extra height.
     */
    private final Map<String, Double> customHeightOffsets = new HashMap<>();

    // ============================================================
    //  INTEGRATIONS — optional; hooked via reflection and skipped
    //  when absent or when hooking fails
    // ============================================================

    // MythicMobs — all reflection handles resolved once in setupMythicMobsHook()
    private boolean mythicAvailable;
    /**
     * Invoked on mythicMobManager with an entity UUID and expected to return an Optional of the
     * active mob. All these handles stay null unless mythicAvailable is true, and getMythicProfile
     * checks that flag first.
     */
    private Method mobManagerGetActiveMob;
    private Object mythicMobManager;
    private Method activeMobGetType;
    private Method activeMobGetDisplayName;
    private Method mythicTypeGetInternalName;
    private Method mythicTypeUsesBossBar;

    // ModelEngine — all reflection handles resolved once in setupModelEngineHook()
    private boolean modelEngineAvailable;
    /**
     * Static handle, invoked with a null receiver. findModelTopY and findModelHeightOverride use
     * these handles only when modelEngineAvailable is true.
     */
    private Method modelEngineGetModeledEntity;
    private Method modeledEntityGetModels;
    private Method activeModelGetBones;
    private Method modelBoneGetLocation;
    private Method modelBoneIsRenderer;
    private Method modelBoneIsVisible;
    private Method modelBoneIsEffectivelyInvisible;
    private Method activeModelGetBlueprint;
    private Method modelBlueprintGetName;

    // ============================================================
    //  LIFECYCLE
    // ============================================================

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists on disk.
        saveDefaultConfig();
        // Runs before loadSettings so the obsolete key is gone before any later validation sees
        // it.
        removeLegacyConfigVersion();
        // Must come before startUpdateTask, which reads updateIntervalTicks, and before any
        // display is configured from these settings.
        loadSettings();

        playerHealthBarManager = new PlayerHealthBarManager(this);
        playerHealthBarManager.start();

        // Must exist before events are registered and the timer starts, because both paths end in
        // updateOne or removeDisplay, which call into it.
        hologramEngine = new CustomHologramEngine(this);
        getLogger().info("Using native Paper/Purpur display-follow tracking; no PacketEvents integration is used.");

        // Hooks resolve before registerEvents, so the first damage event already sees the mythic
        // and model flags.
        setupMythicMobsHook();
        setupModelEngineHook();

        Bukkit.getPluginManager().registerEvents(this, this);
        // The first pass runs one tick later, then repeats every updateIntervalTicks.
        startUpdateTask();
        getLogger().info("AdvancedHealthBar enabled. Vanilla and optional MythicMobs support initialized.");
    }

    /**
     * Cancels the timer first, then removes every display entity and clears the map, then closes
     * the player bar manager.
     */
    @Override
    public void onDisable() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        removeAllBars();
        if (playerHealthBarManager != null) {
            playerHealthBarManager.close();
            playerHealthBarManager = null;
        }
    }

    /**
     * Deletes the config-version key and saves only when the key is present. Left in place,
     * warnOnUnknownConfigKeys would report it as unknown, because it is not in the known-key set.
     */
    private void removeLegacyConfigVersion() {
        reloadConfig();
        if (getConfig().contains("config-version")) {
            getConfig().set("config-version", null);
            saveConfig();
        }
    }

    // ============================================================
    //  CONFIGURATION — load and validate all settings from disk
    // ============================================================

    private void loadSettings() {
        // Re-reads config.yml from disk; each value falls back to the default given in its getter
        // when the key is missing.
        reloadConfig();

        vanillaMonstersEnabled = getConfig().getBoolean("mob-types.vanilla-monsters", true);
        mythicEnabled = getConfig().getBoolean("mob-types.mythicmobs", true);
        vanillaAnimalsEnabled = getConfig().getBoolean("mob-types.vanilla-animals", false);
        vanillaBossesEnabled = getConfig().getBoolean("mob-types.vanilla-bosses", false);
        mythicBossesEnabled = getConfig().getBoolean("mob-types.mythicmobs-bosses", false);

        // Negative values become 0, then seconds become milliseconds: 5 gives 5000. The check
        // command caps seconds at 2,147,483, so the product, 2,147,483,000, still fits in an int.
        hideAfterMillis = Math.max(0, getConfig().getInt("visibility.hide-after-seconds", 5)) * 1000;
        showOnPlayerDamage = getConfig().getBoolean("visibility.show-on-player-damage", true);
        showOnAnyDamage = getConfig().getBoolean("visibility.show-on-any-damage", false);
        hideInvisibleMonsters = getConfig().getBoolean("visibility.hide-invisible-monsters", true);
        showOnPlayerTarget = getConfig().getBoolean("visibility.show-on-player-target", false);

        // Kept at 1 or more because runTaskTimer takes it as the period.
        updateIntervalTicks = Math.max(1, getConfig().getInt("update.interval-ticks", 1));

        // Both thresholds are floored at 0, and giant is raised to at least large. With large 3
        // and giant 2, both become 3 and every height over 3 is GIANT, so LARGE is never chosen.
        largeThreshold = Math.max(0.0D, getConfig().getDouble("size-thresholds.large", 3.0D));
        giantThreshold = Math.max(largeThreshold, getConfig().getDouble("size-thresholds.giant", 6.0D));

        // Height extras are taken as given, negatives included; only the check command range-tests
        // them.
        normalExtraHeight = getConfig().getDouble("height.normal-extra", 0.50D);
        largeExtraHeight = getConfig().getDouble("height.large-extra", 1.00D);
        giantExtraHeight = getConfig().getDouble("height.giant-extra", 2.00D);

        seeThrough = getConfig().getBoolean("display.see-through", false);
        // Clamped to the unsigned byte range before configureDisplay casts it to byte.
        textOpacity = clamp(getConfig().getInt("display.text-opacity", 255), 0, 255);
        shadow = getConfig().getBoolean("display.shadow", true);
        background = getConfig().getBoolean("display.background", false);
        // Clamped to 0..59, the same range the check command enforces; values under 3 still load
        // but log a warning.
        teleportDurationTicks = clamp(getConfig().getInt("display.teleport-duration-ticks", 3), 0, 59);
        if (teleportDurationTicks < 3) {
            getLogger().warning("display.teleport-duration-ticks is set to " + teleportDurationTicks
                + ". Values below 3 ticks are not smoothly aligned with normal living-entity "
                + "interpolation; the mob health bar and HP number may visibly lead, lag, or move out "
                + "of sync. Use 3 for the recommended smooth movement.");
        }
        // Separate name toggles for vanilla and mythic profiles; updateOne picks one by
        // profile.mythic.
        showName = getConfig().getBoolean("display.show-name", true);
        showMythicName = getConfig().getBoolean("display.show-mythic-name", true);
        // Clamped to 0..512 blocks; the value feeds both the viewer search and the display
        // view-range multiplier.
        viewRangeBlocks = Math.max(0.0D, Math.min(512.0D, getConfig().getDouble("display.view-range", 32.0D)));

        // Each collection is cleared first, so a reload never keeps entries removed from the file.
        // Blank and null entries are skipped, and an unknown type is logged and left out instead
        // of failing the load.
        vanillaBlacklist.clear();
        for (String type : getConfig().getStringList("mob-types.vanilla-blacklist")) {
            if (type == null || type.isBlank()) {
                continue;
            }
            String normalized = type.trim().toUpperCase(Locale.ROOT);
            try {
                EntityType.valueOf(normalized);
                vanillaBlacklist.add(normalized);
            } catch (IllegalArgumentException ex) {
                getLogger().warning("Unknown EntityType in mob-types.vanilla-blacklist: " + type);
            }
        }

        // Stored lower case to match the lowered internal name in resolveMob; mythic names are
        // free text, so they cannot be validated here.
        mythicBlacklist.clear();
        for (String name : getConfig().getStringList("mythicmobs.blacklist")) {
            if (name != null && !name.isBlank()) {
                mythicBlacklist.add(name.trim().toLowerCase(Locale.ROOT));
            }
        }

        // Compared against the lowered world name in resolveMob and updateBars.
        worldBlacklist.clear();
        for (String world : getConfig().getStringList("worlds.blacklist")) {
            if (world != null && !world.isBlank()) {
                worldBlacklist.add(world.trim().toLowerCase(Locale.ROOT));
            }
        }

        // Keys are upper-cased so that MYTHIC:, MODEL: and type keys match lookups whatever case
        // the file uses.
        customHeightOffsets.clear();
        if (getConfig().isConfigurationSection("height.custom")) {
            for (String key : getConfig().getConfigurationSection("height.custom").getKeys(false)) {
                customHeightOffsets.put(key.toUpperCase(Locale.ROOT), getConfig().getDouble("height.custom." + key));
            }
        }
        // Read last; the cache reset below then forces every tracked bar to rebuild with these
        // values.
        showNumbers = getConfig().getBoolean("health.show-numbers", true);
        roundUp = getConfig().getBoolean("health.round-up", true);

        // Reset cached state so tracked bars re-evaluate size, height and text
        // with the freshly loaded values.
        for (BarData data : bars.values()) {
            data.sizeClassified = false;
            data.fixedVerticalOffset = null;
            data.cachedProfile = null;
            // A refresh pass of 0 is always reached, so the next updateBars re-runs resolveMob for
            // every entry.
            data.nextProfileRefreshPass = 0L;
            data.lastDisplayComponent = null;
            data.lastHpValueComponent = null;
            // The sentinels -1 and Integer.MIN_VALUE never equal a real step count (0 to 16) or a
            // rounded HP (0 or more), so the next updateOne rebuilds both texts.
            data.lastFilledSteps = -1;
            data.lastRoundedHp = Integer.MIN_VALUE;
            data.lastProfileName = null;
        }
    }

    // ============================================================
    //  SCHEDULING
    // ============================================================

    private void startUpdateTask() {
        // Cancels any previous timer so a restart never leaves two timers running updateBars.
        if (updateTask != null) {
            updateTask.cancel();
        }
        // Waits 1 tick, then repeats every updateIntervalTicks; Bukkit runs the method reference
        // on the server thread.
        updateTask = Bukkit.getScheduler().runTaskTimer(this, this::updateBars, 1L, updateIntervalTicks);
    }

    // ============================================================
    //  COMMANDS — /advancedhealthbar
    // ============================================================

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returns false for any other command, so Bukkit shows that command's usage text.
        if (!command.getName().equalsIgnoreCase("advancedhealthbar")) {
            return false;
        }

        // Permission is checked before the arguments are parsed, so unauthorised senders see only
        // the denial, even for help.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            sender.sendMessage(PREFIX + "§cYou do not have permission to use this command.");
            return true;
        }

        // No argument, or the word help, shows the help page; other subcommands are matched
        // case-insensitively.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender, label);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> reloadConfiguration(sender);
            case "info" -> sendPluginInfo(sender);
            case "check" -> runConfigCheck(sender);
            case "debug" -> sendDebugInfo(sender);
            default -> sender.sendMessage(PREFIX + "§cUnknown subcommand. Use §f/" + label + " help§c.");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Gives no completions for other commands or for senders without the admin permission.
        if (!command.getName().equalsIgnoreCase("advancedhealthbar") || !sender.hasPermission(ADMIN_PERMISSION)) {
            return List.of();
        }

        if (args.length == 1) {
            // Prefix-matches the first argument: "re" yields only reload, and an empty argument
            // yields all five subcommands.
            String prefix = args[0].toLowerCase(Locale.ROOT);
            return List.of("help", "reload", "info", "check", "debug").stream()
                .filter(value -> value.startsWith(prefix))
                .toList();
        }

        return List.of();
    }

    private void sendHelp(CommandSender sender, String label) {
        sender.sendMessage("§8§m----------------------------------------");
        sender.sendMessage("§b§lAdvancedHealthBar §7v" + getDescription().getVersion());
        sender.sendMessage("§7/" + label + " §fhelp §8- §7Show this help page");
        sender.sendMessage("§7/" + label + " §freload §8- §7Reload configuration safely");
        sender.sendMessage("§7/" + label + " §finfo §8- §7Show plugin and integration status");
        sender.sendMessage("§7/" + label + " §fcheck §8- §7Validate configuration values");
        sender.sendMessage("§7/" + label + " §fdebug §8- §7Show diagnostic information");
        sender.sendMessage("§8§m----------------------------------------");
    }

    /**
     * Re-reads the file, validates it, and applies it only when there are no ERROR lines. On
     * errors the settings fields keep their previous values and the sender gets the issue list.
     */
    private void reloadConfiguration(CommandSender sender) {
        reloadConfig();
        List<String> issues = collectConfigIssues();
        long errors = issues.stream().filter(line -> line.startsWith("ERROR:")).count();
        if (errors > 0L) {
            sender.sendMessage(PREFIX + "§cReload cancelled: configuration contains " + errors + " error(s).");
            sendIssueLines(sender, issues);
            sender.sendMessage(PREFIX + "§7Fix the errors, then run §f/ahb reload§7 again.");
            return;
        }

        // Remembered so the timer is restarted only when the period changed or the task is gone.
        int previousInterval = updateIntervalTicks;
        loadSettings();
        // The player bar manager reloads right after the mob settings.
        if (playerHealthBarManager != null) {
            playerHealthBarManager.reloadSettings();
        }
        if (previousInterval != updateIntervalTicks || updateTask == null || updateTask.isCancelled()) {
            startUpdateTask();
        }

        // Push new display properties to every live mob bar immediately.
        for (BarData data : bars.values()) {
            // configureDisplay reapplies opacity, shadow, background, view range and teleport
            // duration to the existing entities, so live bars change without respawning.
            if (data.display != null && data.display.isValid()) {
                configureDisplay(data.display);
            }
            if (data.numberDisplay != null && data.numberDisplay.isValid()) {
                configureDisplay(data.numberDisplay);
            }
            if (data.tracking != null) {
                hologramEngine.resetVisibility(data.tracking);
            }
        }

        // Runs one pass immediately, so text and positions reflect the new settings before the
        // next timer tick.
        updateBars();

        // Warnings never block the reload; they are listed after the success message.
        long warnings = issues.stream().filter(line -> line.startsWith("WARN:")).count();
        sender.sendMessage(PREFIX + "§aConfiguration reloaded successfully.");
        sender.sendMessage(PREFIX + "§7Validation: §a0 errors §7/ §e" + warnings + " warning(s)§7.");
        if (warnings > 0L) {
            sendIssueLines(sender, issues);
        }
    }

    /**
     * Reads versions from Bukkit, the plugin descriptor and system properties. The Player Health
     * line reads the config directly, not any loaded field.
     */
    private void sendPluginInfo(CommandSender sender) {
        sender.sendMessage("§8§m----------------------------------------");
        sender.sendMessage("§b§lAdvancedHealthBar §7v" + getDescription().getVersion());
        sender.sendMessage("§7Server: §f" + Bukkit.getName() + " " + Bukkit.getVersion());
        sender.sendMessage("§7Minecraft: §f" + Bukkit.getBukkitVersion());
        sender.sendMessage("§7Java: §f" + System.getProperty("java.version"));
        sender.sendMessage("§7Active mob bars: §f" + bars.size());
        sender.sendMessage("§7MythicMobs: " + integrationStatus("MythicMobs"));
        sender.sendMessage("§7ModelEngine: " + integrationStatus("ModelEngine"));
        sender.sendMessage("§7Player Health: " + (getConfig().getBoolean("player-health.enabled", false) ? "§aEnabled" : "§cDisabled"));
        sender.sendMessage("§8§m----------------------------------------");
    }

    /**
     * Reports only whether the named plugin is loaded and enabled, regardless of whether this
     * plugin's reflection hook succeeded; sendDebugInfo shows the hook state instead.
     */
    private String integrationStatus(String pluginName) {
        Plugin hooked = Bukkit.getPluginManager().getPlugin(pluginName);
        return hooked != null && hooked.isEnabled()
            ? "§aDetected §7(v" + hooked.getDescription().getVersion() + ")"
            : "§cNot detected";
    }

    /**
     * Reloads the file and reports issues without applying anything; the settings fields stay
     * untouched.
     */
    private void runConfigCheck(CommandSender sender) {
        reloadConfig();
        List<String> issues = collectConfigIssues();
        long errors = issues.stream().filter(line -> line.startsWith("ERROR:")).count();
        // Every issue begins with ERROR: or WARN:, so all non-errors are warnings.
        long warnings = issues.size() - errors;

        sender.sendMessage(PREFIX + "§7Configuration check: " + (errors == 0L ? "§aPASS" : "§cNEEDS ATTENTION"));
        sender.sendMessage(PREFIX + "§7Errors: §c" + errors + " §7| Warnings: §e" + warnings);
        if (issues.isEmpty()) {
            sender.sendMessage(PREFIX + "§aNo configuration issues found.");
        } else {
            sendIssueLines(sender, issues);
        }
    }

    /**
     * Builds issue lines, each prefixed ERROR: or WARN:; callers count them by prefix and
     * sendIssueLines strips the prefix. Errors are type or range problems that block a reload, and
     * warnings are normalisations, unknown keys or duplicate entries.
     */
    private List<String> collectConfigIssues() {
        List<String> issues = new ArrayList<>();
        // A top-level key set to a scalar instead of a map is an error. A missing section is fine,
        // because every getter in loadSettings has a default.
        for (String section : List.of("mob-types", "mythicmobs", "worlds", "visibility", "update", "size-thresholds", "height", "display", "health", "player-health")) {
            checkSection(issues, section);
        }
        // With decimal set to false, the range also demands a whole number. Each range matches the
        // clamp loadSettings applies where one exists.
        checkNumber(issues, "visibility.hide-after-seconds", 0D, 2_147_483.0D, false);
        checkNumber(issues, "update.interval-ticks", 1D, Integer.MAX_VALUE, false);
        checkNumber(issues, "size-thresholds.large", 0D, Double.MAX_VALUE, true);
        checkNumber(issues, "size-thresholds.giant", 0D, Double.MAX_VALUE, true);
        checkNumber(issues, "height.normal-extra", -64D, 64D, true);
        checkNumber(issues, "height.large-extra", -64D, 64D, true);
        checkNumber(issues, "height.giant-extra", -64D, 64D, true);
        checkNumber(issues, "display.text-opacity", 0D, 255D, false);
        checkNumber(issues, "display.teleport-duration-ticks", 0D, 59D, false);
        checkNumber(issues, "display.view-range", 0D, 512.0D, true);
        for (String path : List.of(
            "mob-types.vanilla-monsters", "mob-types.mythicmobs", "mob-types.vanilla-animals",
            "mob-types.vanilla-bosses", "mob-types.mythicmobs-bosses",
            "visibility.show-on-player-damage", "visibility.show-on-player-target",
            "visibility.show-on-any-damage", "visibility.hide-invisible-monsters", "display.show-name",
            "display.show-mythic-name", "display.see-through", "display.shadow", "display.background",
            "health.show-numbers", "health.round-up",
            "player-health.enabled", "player-health.show-to-attacker", "player-health.always-visible",
            "player-health.show-on-any-damage"
        )) {
            checkBoolean(issues, path);
        }
        checkStringList(issues, "mob-types.vanilla-blacklist");
        checkStringList(issues, "mythicmobs.blacklist");
        checkStringList(issues, "worlds.blacklist");

        // A scalar height.custom is an error. Otherwise every child must be a finite number, and
        // strings or booleans are reported per key.
        Object customSection = getConfig().get("height.custom");
        if (customSection != null && !(customSection instanceof ConfigurationSection)) {
            issues.add("ERROR: height.custom must be a YAML section/map of mob IDs to numeric offsets.");
        } else if (getConfig().isConfigurationSection("height.custom")) {
            for (String key : getConfig().getConfigurationSection("height.custom").getKeys(false)) {
                Object value = getConfig().get("height.custom." + key);
                if (key == null || key.isBlank()) {
                    issues.add("ERROR: height.custom contains an empty mob/model key.");
                } else if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) {
                    issues.add("ERROR: height.custom." + key + " must be a finite number.");
                }
            }
        }

        // Only a warning, because loadSettings raises giant to large.
        double large = getConfig().getDouble("size-thresholds.large", 3.0D);
        double giant = getConfig().getDouble("size-thresholds.giant", 6.0D);
        if (Double.isFinite(large) && Double.isFinite(giant) && giant < large) {
            issues.add("WARN: size-thresholds.giant is below size-thresholds.large; it will be normalized when loaded.");
        }
        // Read with getInt, so a non-number yields the default 3 here and is reported by the
        // earlier checkNumber call instead.
        int teleport = getConfig().getInt("display.teleport-duration-ticks", 3);
        if (teleport < 3) {
            issues.add("WARN: display.teleport-duration-ticks is below 3; smooth movement and HP/bar alignment may suffer.");
        }
        // Unknown entity types and duplicate names are warnings, since loadSettings skips or
        // merges them.
        validateEntityBlacklist(issues);
        warnOnDuplicateEntries(issues, "mythicmobs.blacklist", true);
        warnOnDuplicateEntries(issues, "worlds.blacklist", true);
        warnOnUnknownConfigKeys(issues);
        return issues;
    }

    /**
     * A missing section passes; only a present non-map value is an error.
     */
    private void checkSection(List<String> issues, String path) {
        Object value = getConfig().get(path);
        if (value != null && !(value instanceof ConfigurationSection)) {
            issues.add("ERROR: " + path + " must be a YAML section/map.");
        }
    }

    /**
     * Applies the same type check as loadSettings but reports a WARN instead of logging. Non-list
     * values and non-string entries are left to checkStringList.
     */
    private void validateEntityBlacklist(List<String> issues) {
        Object value = getConfig().get("mob-types.vanilla-blacklist");
        if (!(value instanceof List<?> entries)) {
            return;
        }
        for (Object entry : entries) {
            if (entry instanceof String type && !type.isBlank()) {
                try {
                    EntityType.valueOf(type.trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ex) {
                    issues.add("WARN: Unknown EntityType in mob-types.vanilla-blacklist: " + type);
                }
            }
        }
    }

    /**
     * Compares trimmed entries, lower-cased when ignoreCase is set, so " Nether" and "nether"
     * count as the same. Each repeat after the first adds a warning that quotes the raw entry.
     */
    private void warnOnDuplicateEntries(List<String> issues, String path, boolean ignoreCase) {
        Object value = getConfig().get(path);
        if (!(value instanceof List<?> entries)) {
            return;
        }

        Set<String> seen = new HashSet<>();
        for (Object entry : entries) {
            if (entry instanceof String text && !text.isBlank()) {
                String normalized = text.trim();
                if (ignoreCase) {
                    normalized = normalized.toLowerCase(Locale.ROOT);
                }
                if (!seen.add(normalized)) {
                    issues.add("WARN: Duplicate entry '" + text + "' in " + path + ".");
                }
            }
        }
    }

    /**
     * Any leaf key outside this set is reported, except those under height.custom, whose child
     * names are free-form.
     */
    private void warnOnUnknownConfigKeys(List<String> issues) {
        Set<String> known = Set.of(
            "mob-types.vanilla-monsters", "mob-types.mythicmobs", "mob-types.vanilla-animals",
            "mob-types.vanilla-bosses", "mob-types.mythicmobs-bosses", "mob-types.vanilla-blacklist",
            "mythicmobs.blacklist", "worlds.blacklist", "visibility.hide-after-seconds",
            "visibility.show-on-player-damage", "visibility.show-on-player-target",
            "visibility.show-on-any-damage", "visibility.hide-invisible-monsters",
            "update.interval-ticks", "size-thresholds.large", "size-thresholds.giant",
            "height.normal-extra", "height.large-extra", "height.giant-extra", "height.custom",
            "display.show-name", "display.show-mythic-name", "display.view-range",
            "display.see-through", "display.text-opacity",
            "display.shadow", "display.background", "display.teleport-duration-ticks",
            "health.show-numbers", "health.round-up",
            "player-health.enabled", "player-health.show-to-attacker", "player-health.always-visible",
            "player-health.show-on-any-damage"
        );
        // getKeys(true) walks every depth; sections are skipped because only leaf paths appear in
        // the known set.
        for (String path : getConfig().getKeys(true)) {
            if (!getConfig().isConfigurationSection(path) && !known.contains(path) && !path.startsWith("height.custom.")) {
                issues.add("WARN: Unknown configuration key '" + path + "'; check its spelling or remove it.");
            }
        }
    }

    /**
     * A missing key passes. A quoted "true" is a String, not a Boolean, and is reported.
     */
    private void checkBoolean(List<String> issues, String path) {
        Object value = getConfig().get(path);
        if (value != null && !(value instanceof Boolean)) {
            issues.add("ERROR: " + path + " must be true or false.");
        }
    }

    /**
     * A missing list passes. The scan stops at the first non-text item, so a list gets at most one
     * such error.
     */
    private void checkStringList(List<String> issues, String path) {
        Object value = getConfig().get(path);
        if (value == null) {
            return;
        }
        if (!(value instanceof List<?> values)) {
            issues.add("ERROR: " + path + " must be a YAML list.");
            return;
        }
        for (Object item : values) {
            if (!(item instanceof String)) {
                issues.add("ERROR: every entry in " + path + " must be text.");
                return;
            }
        }
    }

    /**
     * A missing key passes, since the loaders default it. NaN and infinities are reported as
     * non-numbers.
     */
    private void checkNumber(List<String> issues, String path, double min, double max, boolean decimal) {
        Object value = getConfig().get(path);
        if (value == null) {
            return;
        }
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) {
            issues.add("ERROR: " + path + " must be a number.");
            return;
        }
        double actual = number.doubleValue();
        // With decimal false, the value must equal its Math.rint: 3.0 passes and 3.5 fails. For
        // interval-ticks, 0 fails the minimum of 1.
        if (actual < min || actual > max || (!decimal && actual != Math.rint(actual))) {
            issues.add("ERROR: " + path + " must be " + (decimal ? "between " : "an integer between ") + min + " and " + max + ".");
        }
    }

    /**
     * Shows the loaded settings fields and hook flags, which can differ from the file on disk
     * after a reload that was cancelled.
     */
    private void sendDebugInfo(CommandSender sender) {
        sender.sendMessage(PREFIX + "§bDiagnostics");
        sender.sendMessage("§7Tracked mob bars: §f" + bars.size());
        sender.sendMessage("§7Update interval: §f" + updateIntervalTicks + " tick(s)");
        sender.sendMessage("§7Teleport interpolation: §f" + teleportDurationTicks + " tick(s)");
        sender.sendMessage("§7Configured view range: §f" + viewRangeBlocks + " blocks");
        sender.sendMessage("§7MythicMobs hook: " + (mythicAvailable ? "§aReady" : "§cUnavailable"));
        sender.sendMessage("§7ModelEngine hook: " + (modelEngineAvailable ? "§aReady" : "§cUnavailable"));
        sender.sendMessage("§7Update task: " + ((updateTask != null && !updateTask.isCancelled()) ? "§aRunning" : "§cStopped"));
        sender.sendMessage("§8Note: this command reports state only; it does not change tracking behavior.");
    }

    /**
     * Drops the text up to the first colon and trims it: "WARN: Duplicate entry ..." is sent in
     * yellow as "Duplicate entry ...", and ERROR lines are sent in red.
     */
    private void sendIssueLines(CommandSender sender, List<String> issues) {
        for (String issue : issues) {
            boolean error = issue.startsWith("ERROR:");
            sender.sendMessage(PREFIX + (error ? "§c" : "§e") + issue.substring(issue.indexOf(':') + 1).trim());
        }
    }

    // ============================================================
    //  EVENTS
    // ============================================================

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMobDamaged(EntityDamageEvent event) {
        // MONITOR priority with ignoreCancelled means only damage that went through shows a bar.
        // Players are filtered out later by resolveMob.
        if (!(event.getEntity() instanceof LivingEntity target)) {
            return;
        }

        // Any-damage mode passes false, so a bar is created only when a player is already within
        // view range.
        if (showOnAnyDamage) {
            showFor(target, false);
            return;
        }

        if (!showOnPlayerDamage || !(event instanceof EntityDamageByEntityEvent byEntity)) {
            return;
        }

        // A projectile's shooter stands in for the projectile, so arrows fired by players count as
        // player damage. A non-entity shooter, such as a dispenser, leaves the projectile as the
        // attacker, and nothing is shown.
        Entity attacker = byEntity.getDamager();
        if (attacker instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            attacker = shooter;
        }

        // Passing true keeps the bar data even with no viewer in range, so the bar appears if a
        // player comes near before the hide timeout.
        if (attacker instanceof Player) {
            showFor(target, true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMobTargetsPlayer(EntityTargetLivingEntityEvent event) {
        // Only targeting of a player counts, and only when the target option is on.
        if (!showOnPlayerTarget || !(event.getTarget() instanceof Player)) {
            return;
        }
        if (event.getEntity() instanceof LivingEntity living) {
            showFor(living, true);
        }
    }

    @EventHandler
    public void onMobDeath(EntityDeathEvent event) {
        // Runs at default priority; removeBar ignores UUIDs that have no bar.
        removeBar(event.getEntity().getUniqueId());
    }

    @EventHandler(ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Drops the entries of entities leaving with the chunk, deleting both of their displays at
        // once.
        for (Entity entity : event.getChunk().getEntities()) {
            removeBar(entity.getUniqueId());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onWorldUnload(WorldUnloadEvent event) {
        // Same cleanup for every entity of a world being unloaded.
        for (Entity entity : event.getWorld().getEntities()) {
            removeBar(entity.getUniqueId());
        }
    }

    // ============================================================
    //  MOB RESOLUTION — decides whether an entity qualifies for a bar
    // ============================================================

    private MobProfile resolveMob(LivingEntity entity) {
        // Returns null when the entity gets no bar. The cheap checks run first, and a null result
        // also makes updateBars drop an existing bar at its next profile refresh.
        if (!entity.isValid() || entity.isDead() || entity instanceof Player) {
            return null;
        }

        if (entity.getWorld() != null && worldBlacklist.contains(entity.getWorld().getName().toLowerCase(Locale.ROOT))) {
            return null;
        }

        if (isInvisibleMonster(entity)) {
            return null;
        }

        // Mythic status is checked before the boss and vanilla rules. A mythic mob therefore
        // ignores the vanilla blacklist and category toggles and obeys only the mythic switches
        // and the mythic blacklist.
        MythicProfile mythic = getMythicProfile(entity);
        if (mythic.isMythic) {
            // A mythic mob with a boss bar needs both the mythicmobs and the mythicmobs-bosses
            // toggles.
            if (!mythicEnabled || (mythic.usesBossBar && !mythicBossesEnabled)) {
                return null;
            }
            if (mythic.internalName != null && mythicBlacklist.contains(mythic.internalName.toLowerCase(Locale.ROOT))) {
                return null;
            }
            // Name precedence: the legacy-coded display name, then the internal name as plain
            // text, then the entity's own name.
            Component mythicName = mythic.displayName == null || mythic.displayName.isBlank()
                ? Component.text(mythic.internalName == null ? entity.getName() : mythic.internalName)
                : LEGACY.deserialize(mythic.displayName);
            return new MobProfile(mythicName, true, mythic.internalName);
        }

        // Wither and Ender Dragon follow the boss toggle and the vanilla blacklist, not the
        // monster or animal toggles.
        if (isVanillaBoss(entity)) {
            if (!vanillaBossesEnabled || vanillaBlacklist.contains(entity.getType().name().toUpperCase(Locale.ROOT))) {
                return null;
            }
            // A custom name Component is used as is; otherwise entity.getName() becomes plain
            // text.
            Component customName = entity.customName();
            Component bossName = customName != null ? customName : Component.text(entity.getName());
            return new MobProfile(bossName, false, null);
        }

        // Living entities that are not Mobs, such as armor stands, get no bar.
        if (!(entity instanceof Mob)) {
            return null;
        }

        if (vanillaBlacklist.contains(entity.getType().name().toUpperCase(Locale.ROOT))) {
            return null;
        }

        // Animals, ambient mobs and water mobs fall under the animal toggle. Every other Mob,
        // golems included, falls under the monster toggle.
        boolean animalCategory = entity instanceof Animals || entity instanceof Ambient || entity instanceof WaterMob;
        boolean enabledForCategory = animalCategory ? vanillaAnimalsEnabled : vanillaMonstersEnabled;
        if (!enabledForCategory) {
            return null;
        }

        Component customName = entity.customName();
        Component vanillaName = customName != null ? customName : Component.text(entity.getName());
        return new MobProfile(vanillaName, false, null);
    }

    private void showFor(LivingEntity entity, boolean retainUntilPlayerCanSee) {
        // Resolves before touching the map, so entities that do not qualify never get an entry.
        MobProfile profile = resolveMob(entity);
        if (profile == null) {
            return;
        }

        // With no nearby player, a bar is recorded only when retainUntilPlayerCanSee is true, and
        // nothing spawns until a pass finds a viewer.
        boolean hasViewer = hasNearbyViewer(entity.getLocation());
        if (!hasViewer && !retainUntilPlayerCanSee) {
            return;
        }

        UUID id = entity.getUniqueId();
        // Repeated hits reuse the existing entry, so its displays and caches survive. Each hit
        // refreshes the cached profile, pushes the next re-resolve 40 passes out and restarts the
        // hide timer.
        BarData data = bars.computeIfAbsent(id, ignored -> new BarData());
        data.entity = entity;
        data.cachedProfile = profile;
        data.nextProfileRefreshPass = updatePassCounter + 40L;
        // Setting the check to the current pass makes the next updateBars test for viewers at
        // once, instead of waiting up to 4 passes.
        data.nextViewerCheckPass = updatePassCounter;
        data.lastCombatMillis = System.currentTimeMillis();

        // With a viewer present, the bar is drawn now rather than on the next timer pass.
        if (hasViewer) {
            updateOne(entity, profile, data);
        }
    }

    // ============================================================
    //  UPDATE LOOP — runs every N ticks for all tracked entities
    // ============================================================

    private void updateBars() {
        updatePassCounter++;
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, BarData>> iterator = bars.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, BarData> entry = iterator.next();
            BarData data = entry.getValue();
            // The stored reference saves a lookup each pass; Bukkit.getEntity is only the fallback
            // when no reference was stored.
            Entity raw = data.entity != null ? data.entity : Bukkit.getEntity(entry.getKey());

            // A dead, invalid or non-living entity, or a display removed from outside, drops the
            // entry completely. The display test is skipped while no display exists.
            if (!(raw instanceof LivingEntity entity) || !entity.isValid() || entity.isDead() || data.display != null && !data.display.isValid()) {
                removeDisplay(data);
                iterator.remove();
                continue;
            }
            // Invisible monsters and blacklisted worlds hide the displays but keep the entry, so
            // the bar can return if the condition clears before the hide timeout. With
            // hideAfterMillis at 0, such an entry stays indefinitely.
            if (isInvisibleMonster(entity)
                || entity.getWorld() != null && worldBlacklist.contains(entity.getWorld().getName().toLowerCase(Locale.ROOT))) {
                removeDisplay(data);
                if (hideAfterMillis > 0 && now - data.lastCombatMillis >= hideAfterMillis) {
                    iterator.remove();
                }
                continue;
            }

            // While the mob still targets a player, its hide timer keeps restarting.
            if (showOnPlayerTarget && entity instanceof Mob mob && mob.getTarget() instanceof Player) {
                data.lastCombatMillis = now;
            }

            // Entries without a display are checked for viewers only every 4 passes: at passes n,
            // n+4, n+8, with the entry skipped in between. An entry whose timeout passes without
            // any viewer is dropped.
            if (data.display == null) {
                boolean checkViewersNow = updatePassCounter >= data.nextViewerCheckPass;
                if (checkViewersNow) {
                    data.nextViewerCheckPass = updatePassCounter + 4L;
                }
                if (!checkViewersNow || !hasNearbyViewer(entity.getLocation())) {
                    if (hideAfterMillis > 0 && now - data.lastCombatMillis >= hideAfterMillis) {
                        iterator.remove();
                    }
                    continue;
                }
            }

            // Profiles are re-resolved every 40 passes, so changes to toggles, blacklists,
            // invisibility and mythic status reach tracked mobs without a resolve on every pass.
            MobProfile profile = data.cachedProfile;
            if (profile == null || updatePassCounter >= data.nextProfileRefreshPass) {
                profile = resolveMob(entity);
                data.cachedProfile = profile;
                data.nextProfileRefreshPass = updatePassCounter + 40L;
            }

            // A mob that no longer qualifies loses its bar at once, whatever its timer says.
            if (profile == null) {
                removeDisplay(data);
                iterator.remove();
                continue;
            }

            // Timeout example: hide-after-seconds 5 and last combat at 10,000 ms. At 15,000 ms,
            // now minus last is 5000, which meets the limit and removes the bar.
            if (hideAfterMillis > 0 && now - data.lastCombatMillis >= hideAfterMillis) {
                removeDisplay(data);
                iterator.remove();
                continue;
            }

            updateOne(entity, profile, data);
        }
    }

    /**
     * Updates a single entity's health bar display. Handles text refresh,
     * font-size classification (cached once per entity), height anchoring,
     * and optional floating-number overlay.
     */
    private void updateOne(LivingEntity entity, MobProfile profile, BarData data) {
        // Compute health ratio
        AttributeInstance maxHealthAttribute = entity.getAttribute(MAX_HEALTH_ATTRIBUTE);
        // Without a max-health attribute, current health stands in and gives a full bar. A
        // non-positive maximum becomes 1 to avoid dividing by zero.
        double maxHealth = maxHealthAttribute != null ? maxHealthAttribute.getValue() : entity.getHealth();
        if (maxHealth <= 0.0D) {
            maxHealth = 1.0D;
        }
        // Example: 7.3 of 20 health gives a ratio of 0.365. Health above the maximum clamps the
        // ratio to 1.
        double currentHealth = Math.max(0.0D, entity.getHealth());
        double ratio = Math.max(0.0D, Math.min(1.0D, currentHealth / maxHealth));

        // The entity's location is the base; every Y below is measured from it.
        Location base = entity.getLocation();

        // Size classification + height offset (computed once per entity)
        if (!data.sizeClassified || data.fixedVerticalOffset == null || !Double.isFinite(data.fixedVerticalOffset)) {
            // Height is the larger of the hitbox top and the highest visible ModelEngine bone; a
            // missing or failed model lookup returns negative infinity and falls back to the
            // hitbox. Example: a 1.95 hitbox with a bone 3.4 above the base measures 3.4, which is
            // LARGE with the default thresholds of 3 and 6.
            double entityHeight = entity.getHeight();
            double entityTopY = base.getY() + entityHeight;
            double modelTopY = findModelTopY(entity, base);
            double topY = Double.isFinite(modelTopY) ? Math.max(modelTopY, entityTopY) : entityTopY;
            double measuredHeight = Math.max(entityHeight, topY - base.getY());

            data.sizeClass = measuredHeight > giantThreshold ? MobSizeClass.GIANT
                : measuredHeight > largeThreshold ? MobSizeClass.LARGE
                    : MobSizeClass.NORMAL;
            data.sizeClassified = true;

            double extraHeight = switch (data.sizeClass) {
                case NORMAL -> normalExtraHeight;
                case LARGE -> largeExtraHeight;
                case GIANT -> giantExtraHeight;
            };

            // Override precedence, lowest to highest: the plain entity type key, then the MYTHIC:
            // key for mythic profiles, then a MODEL: key from the first matching blueprint. The
            // chosen value replaces the size-class extra rather than adding to it.
            Double customOffset = customHeightOffsets.get(entity.getType().name().toUpperCase(Locale.ROOT));
            if (profile.mythic && profile.internalName != null) {
                Double mythicOffset = customHeightOffsets.get(("MYTHIC:" + profile.internalName).toUpperCase(Locale.ROOT));
                if (mythicOffset != null) {
                    customOffset = mythicOffset;
                }
            }
            Double modelOffset = findModelHeightOverride(entity);
            if (modelOffset != null) {
                customOffset = modelOffset;
            }
            if (customOffset != null) {
                extraHeight = customOffset;
            }

            // Example: a zombie hitbox of 1.95 with normal-extra 0.5 gives an offset of 2.45. The
            // offset is kept while the display exists, so it is measured again only after
            // removeDisplay or a reload clears it.
            data.fixedVerticalOffset = (topY - base.getY()) + extraHeight;
        }

        // Steps round to the nearest whole number: a ratio of 0.365 gives 5.84, which becomes 6
        // and selects code point 2450. A mob below 1/32 of its maximum shows 0 steps even though
        // it is alive.
        int filledSteps = (int) Math.round(ratio * BAR_STEPS);
        boolean displayNameEnabled = profile.mythic ? showMythicName : showName;
        // Text is rebuilt only when the step count, the name Component or the name toggle changed,
        // so unchanged text is not resent every pass.
        boolean displayTextChanged = data.lastDisplayComponent == null
            || data.lastFilledSteps != filledSteps
            || !profile.name.equals(data.lastProfileName)
            || data.lastDisplayNameEnabled != displayNameEnabled;

        if (displayTextChanged) {
            Key selectedBarFont = switch (data.sizeClass) {
                case NORMAL -> HEALTH_BAR_FONT;
                case LARGE -> LARGE_HEALTH_BAR_FONT;
                case GIANT -> GIANT_HEALTH_BAR_FONT;
            };

            // Character.toChars builds the string from the computed code point.
            String glyph = new String(Character.toChars(EMPTY_GLYPH_CODE_POINT - filledSteps));
            Component healthBarComponent = Component.text(glyph)
                .font(selectedBarFont)
                .color(NamedTextColor.WHITE);

            // With a name, the lines are the name, a blank line, the bar and a line holding one
            // space. Without a name, a single empty line replaces the name and the blank line.
            Component displayComponent = Component.empty();
            if (displayNameEnabled) {
                displayComponent = displayComponent.append(profile.name)
                    .append(Component.newline())
                    .append(Component.newline());
            } else {
                displayComponent = displayComponent.append(Component.newline());
            }

            displayComponent = displayComponent.append(healthBarComponent)
                .append(Component.newline())
                .append(Component.text(" "));

            // Stored so the next pass can compare against it and reuse the Component.
            data.lastDisplayComponent = displayComponent;
            data.lastFilledSteps = filledSteps;
            data.lastProfileName = profile.name;
            data.lastDisplayNameEnabled = displayNameEnabled;
        }
        Component finalDisplayComponent = data.lastDisplayComponent;

        Component hpValueComponent = null;
        boolean numberTextChanged = false;
        if (showNumbers) {
            // Rounding example: 7.3 HP shows 8 with round-up and 7 without, and 0.2 HP shows 1 or
            // 0.
            int currentHp = roundUp ? (int) Math.ceil(currentHealth) : (int) Math.floor(currentHealth);
            if (data.lastHpValueComponent == null || data.lastRoundedHp != currentHp) {
                // Three leading newlines push the digits down inside their own display, which is
                // spawned at the same location as the bar display.
                data.lastHpValueComponent = Component.text("\n\n\n" + currentHp)
                    .font(DIGITS_FONT)
                    .color(NamedTextColor.WHITE);
                data.lastRoundedHp = currentHp;
                numberTextChanged = true;
            }
            hpValueComponent = data.lastHpValueComponent;
        }
        // Copied into an effectively final local so the spawn lambdas can capture it.
        Component finalHpValueComponent = hpValueComponent;

        // X, Z, yaw and pitch come from the mob; Y adds the fixed offset.
        double displayY = base.getY() + data.fixedVerticalOffset;
        Location displayLocation = new Location(base.getWorld(), base.getX(), displayY, base.getZ(), base.getYaw(), base.getPitch());

        // Create the display if missing, otherwise only refresh its text when it changed
        if (data.display == null || !data.display.isValid()) {
            // A missing or externally removed display is respawned, with the engine's tracking
            // state reset first. The spawn consumer configures the display before it enters the
            // world, so it never appears with default settings.
            hologramEngine.reset(data.tracking);
            data.display = entity.getWorld().spawn(displayLocation, TextDisplay.class, text -> {
                configureDisplay(text);
                text.text(finalDisplayComponent);
            });
        } else if (displayTextChanged) {
            // Only changed text is sent to an existing display.
            data.display.text(finalDisplayComponent);
        }

        if (showNumbers && finalHpValueComponent != null) {
            // The number display is respawned on its own, independent of the bar display.
            if (data.numberDisplay == null || !data.numberDisplay.isValid()) {
                hologramEngine.resetVisibility(data.tracking);
                data.numberDisplay = entity.getWorld().spawn(displayLocation, TextDisplay.class, text -> {
                    configureDisplay(text);
                    text.text(finalHpValueComponent);
                    // Applied inside the consumer, so the digits start out offset from the bar.
                    bringDigitsInFront(text);
                });
            } else if (numberTextChanged) {
                data.numberDisplay.text(finalHpValueComponent);
            }
        } else {
            // Turning show-numbers off deletes any existing number display at the next update.
            removeNumberDisplay(data);
        }
        // Called on every update, even without text changes, with the target location, both
        // displays (the number display may be null) and the view range.
        hologramEngine.track(entity, data.display, data.numberDisplay, displayLocation, data.tracking, viewRangeBlocks);
    }

    /**
     * Shifts the digits 0.02 blocks along the display's local Z, with no rotation and unit scale,
     * so the two displays sharing one anchor do not draw at the same depth.
     */
    private void bringDigitsInFront(TextDisplay text) {
        text.setTransformation(new Transformation(
            new Vector3f(0.0f, 0.0f, 0.02f),
            new AxisAngle4f(),
            new Vector3f(1.0f, 1.0f, 1.0f),
            new AxisAngle4f()));
    }

    // ============================================================
    //  HELPERS
    // ============================================================

    private boolean hasNearbyViewer(Location location) {
        // Searches only players in the location's own world, so distanceSquared never compares
        // positions across worlds.
        if (location.getWorld() == null) {
            return false;
        }
        // A range of 0 means any player anywhere in the world counts.
        if (viewRangeBlocks == 0.0D) {
            return !location.getWorld().getPlayers().isEmpty();
        }
        // Squared distances avoid square roots: a 32-block range is tested against 1024.
        double maxDistanceSquared = viewRangeBlocks * viewRangeBlocks;
        for (Player player : location.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(location) <= maxDistanceSquared) {
                return true;
            }
        }
        return false;
    }

    /** True for hostile Mob types that are not animals, ambients, or water mobs. */
    private boolean isMonsterMob(LivingEntity entity) {
        return entity instanceof Mob
            && !(entity instanceof Animals)
            && !(entity instanceof Ambient)
            && !(entity instanceof WaterMob);
    }

    /** True if the monster has an active invisibility effect and hide-invisible-monsters is on. */
    private boolean isInvisibleMonster(LivingEntity entity) {
        return hideInvisibleMonsters
            && isMonsterMob(entity)
            && entity.hasPotionEffect(PotionEffectType.INVISIBILITY);
    }

    /** Wither and Ender Dragon are flagged as vanilla bosses for separate toggling. */
    private boolean isVanillaBoss(LivingEntity entity) {
        return entity.getType() == EntityType.WITHER || entity.getType() == EntityType.ENDER_DRAGON;
    }

    /**
     * Applies all configured visual properties, including the teleport
     * duration, to a TextDisplay.
     */
    private void configureDisplay(TextDisplay text) {
        // The CENTER billboard turns the text to face each viewer on both axes.
        text.setBillboard(Display.Billboard.CENTER);
        text.setSeeThrough(seeThrough);
        // The byte cast wraps 128..255 into negative bytes; 255 becomes -1.
        text.setTextOpacity((byte) textOpacity);
        text.setShadowed(shadow);
        text.setDefaultBackground(background);
        // With the default background off, the background colour is also set fully transparent.
        if (!background) {
            text.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
        }
        // A line width of 512 keeps names from wrapping onto extra lines.
        text.setLineWidth(512);
        // The range is divided by 64 with a floor of 1: 32 blocks gives 1.0 and 128 gives 2.0. A
        // range of 0 uses 8.0.
        float trackingMultiplier = viewRangeBlocks == 0.0D ? 8.0F : (float) Math.max(1.0D, viewRangeBlocks / 64.0D);
        text.setViewRange(trackingMultiplier);
        // Non-persistent, so displays are not saved with chunks; the unload handlers and onDisable
        // drop the entries that own them.
        text.setPersistent(false);
        text.setInvulnerable(true);
        text.setSilent(true);
        text.setGravity(false);
        // Teleports are interpolated over this many ticks; loadSettings warns that values under 3
        // may move out of step with the mob.
        text.setTeleportDuration(teleportDurationTicks);
    }

    /** Returns the glyph string for the given non-clamped ratio. */
    private String makeHealthBarGlyph(double ratio) {
        int filledSteps = (int) Math.round(ratio * BAR_STEPS);
        int glyphCodePoint = EMPTY_GLYPH_CODE_POINT - filledSteps;
        return new String(Character.toChars(glyphCodePoint));
    }

    // ============================================================
    //  MYTHICMOBS INTEGRATION — reflection-based, fail-open
    // ============================================================

    private void setupMythicMobsHook() {
        // Checks only that the plugin is loaded; the hook below can still fail.
        if (Bukkit.getPluginManager().getPlugin("MythicMobs") == null) {
            getLogger().info("MythicMobs not found; Vanilla Mob support remains available.");
            return;
        }

        try {
            // All lookups share one try block. If any class or method is missing, mythicAvailable
            // stays false and every mob is treated as non-mythic. LinkageError covers classes that
            // fail to load or link.
            Class<?> mythicBukkitClass = Class.forName("io.lumine.mythic.bukkit.MythicBukkit");
            Method inst = mythicBukkitClass.getMethod("inst");
            Object mythic = inst.invoke(null);
            Method getMobManager = mythicBukkitClass.getMethod("getMobManager");
            mythicMobManager = getMobManager.invoke(mythic);

            Class<?> mobExecutorClass = Class.forName("io.lumine.mythic.core.mobs.MobExecutor");
            // getActiveMob is resolved on the MobExecutor class with a UUID parameter and later
            // invoked on the manager instance.
            mobManagerGetActiveMob = mobExecutorClass.getMethod("getActiveMob", UUID.class);

            Class<?> activeMobClass = Class.forName("io.lumine.mythic.core.mobs.ActiveMob");
            activeMobGetType = activeMobClass.getMethod("getType");
            activeMobGetDisplayName = activeMobClass.getMethod("getDisplayName");

            Class<?> typeClass = Class.forName("io.lumine.mythic.api.mobs.MythicMob");
            mythicTypeGetInternalName = typeClass.getMethod("getInternalName");
            mythicTypeUsesBossBar = typeClass.getMethod("usesBossBar");

            mythicAvailable = true;
            getLogger().info("MythicMobs optional integration enabled.");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
            mythicAvailable = false;
            getLogger().warning("MythicMobs was detected but its API hook failed; Mythic mobs will be skipped. "
                + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    private MythicProfile getMythicProfile(Entity entity) {
        // Called on every resolve; it returns the shared NOT_MYTHIC instance when the hook is off
        // or a lookup fails.
        if (!mythicAvailable) {
            return MythicProfile.NOT_MYTHIC;
        }
        try {
            Object result = mobManagerGetActiveMob.invoke(mythicMobManager, entity.getUniqueId());
            // Anything other than a non-empty Optional means the entity is not a mythic mob.
            if (!(result instanceof Optional<?> optional) || optional.isEmpty()) {
                return MythicProfile.NOT_MYTHIC;
            }

            Object activeMob = optional.get();
            Object type = activeMobGetType.invoke(activeMob);
            String displayName = (String) activeMobGetDisplayName.invoke(activeMob);
            String internalName = (String) mythicTypeGetInternalName.invoke(type);
            // Boolean.TRUE.equals treats a null result as false.
            boolean usesBossBar = Boolean.TRUE.equals(mythicTypeUsesBossBar.invoke(type));
            return new MythicProfile(true, usesBossBar, displayName, internalName);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Logged at FINE only, so failures for single entities stay quiet at the default log
            // level.
            getLogger().fine("MythicMobs lookup failed for " + entity.getUniqueId() + ": " + ex.getMessage());
            return MythicProfile.NOT_MYTHIC;
        }
    }

    // ============================================================
    //  MODELENGINE INTEGRATION — reflection-based, fail-open
    // ============================================================

    private void setupModelEngineHook() {
        // Checks only that the plugin is loaded; a failed reflection lookup below still falls back
        // to hitbox height.
        if (Bukkit.getPluginManager().getPlugin("ModelEngine") == null) {
            getLogger().info("ModelEngine not found; using entity hitbox height.");
            return;
        }

        try {
            // Every handle is resolved here once; any missing class or method leaves
            // modelEngineAvailable false.
            Class<?> apiClass = Class.forName("com.ticxo.modelengine.api.ModelEngineAPI");
            modelEngineGetModeledEntity = apiClass.getMethod("getModeledEntity", Entity.class);

            Class<?> modeledEntityClass = Class.forName("com.ticxo.modelengine.api.model.ModeledEntity");
            modeledEntityGetModels = modeledEntityClass.getMethod("getModels");

            Class<?> activeModelClass = Class.forName("com.ticxo.modelengine.api.model.ActiveModel");
            activeModelGetBones = activeModelClass.getMethod("getBones");

            Class<?> modelBoneClass = Class.forName("com.ticxo.modelengine.api.model.bone.ModelBone");
            modelBoneGetLocation = modelBoneClass.getMethod("getLocation");
            modelBoneIsRenderer = modelBoneClass.getMethod("isRenderer");
            modelBoneIsVisible = modelBoneClass.getMethod("isVisible");
            modelBoneIsEffectivelyInvisible = modelBoneClass.getMethod("isEffectivelyInvisible");

            activeModelGetBlueprint = activeModelClass.getMethod("getBlueprint");
            Class<?> modelBlueprintClass = Class.forName("com.ticxo.modelengine.api.generator.blueprint.ModelBlueprint");
            modelBlueprintGetName = modelBlueprintClass.getMethod("getName");

            modelEngineAvailable = true;
            getLogger().info("ModelEngine hook enabled; only visible renderer bones are considered for height.");
        } catch (ReflectiveOperationException | LinkageError ex) {
            modelEngineAvailable = false;
            getLogger().warning("Could not hook ModelEngine API; using entity hitbox height. "
                + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    private double findModelTopY(LivingEntity entity, Location base) {
        // Negative infinity is the not-found value; updateOne treats any non-finite result as
        // having no model.
        if (!modelEngineAvailable) {
            return Double.NEGATIVE_INFINITY;
        }
        try {
            Object modeledEntity = modelEngineGetModeledEntity.invoke(null, entity);
            if (modeledEntity == null) {
                return Double.NEGATIVE_INFINITY;
            }
            Object modelsObject = modeledEntityGetModels.invoke(modeledEntity);
            // getModels must return a map; its values are the active models, and anything else
            // counts as no model.
            if (!(modelsObject instanceof Map<?, ?> models) || models.isEmpty()) {
                return Double.NEGATIVE_INFINITY;
            }

            double highestY = Double.NEGATIVE_INFINITY;
            for (Object activeModel : models.values()) {
                if (activeModel == null) {
                    continue;
                }
                Object bonesObject = activeModelGetBones.invoke(activeModel);
                if (!(bonesObject instanceof Map<?, ?> bones)) {
                    continue;
                }
                for (Object bone : bones.values()) {
                    // Only bones that are renderers, visible and not effectively invisible count,
                    // so hidden or helper bones do not raise the bar.
                    if (bone == null
                        || !Boolean.TRUE.equals(modelBoneIsRenderer.invoke(bone))
                        || !Boolean.TRUE.equals(modelBoneIsVisible.invoke(bone))
                        || Boolean.TRUE.equals(modelBoneIsEffectivelyInvisible.invoke(bone))) {
                        continue;
                    }
                    Object locationObject = modelBoneGetLocation.invoke(bone);
                    // Bones without a world, or in another world, are skipped.
                    if (!(locationObject instanceof Location boneLocation)
                        || boneLocation.getWorld() == null
                        || !boneLocation.getWorld().equals(base.getWorld())) {
                        continue;
                    }
                    double y = boneLocation.getY();
                    if (Double.isFinite(y) && y > highestY) {
                        highestY = y;
                    }
                }
            }
            // A top at or below the base Y is reported as not found, leaving the hitbox in charge.
            return highestY > base.getY() ? highestY : Double.NEGATIVE_INFINITY;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            getLogger().fine("ModelEngine bone lookup failed for " + entity.getUniqueId()
                + "; falling back to entity height: " + ex.getMessage());
            return Double.NEGATIVE_INFINITY;
        }
    }

    private Double findModelHeightOverride(LivingEntity entity) {
        if (!modelEngineAvailable) {
            return null;
        }
        try {
            Object modeledEntity = modelEngineGetModeledEntity.invoke(null, entity);
            if (modeledEntity == null) {
                return null;
            }
            Object modelsObject = modeledEntityGetModels.invoke(modeledEntity);
            if (!(modelsObject instanceof Map<?, ?> models) || models.isEmpty()) {
                return null;
            }
            // The first model whose blueprint name has a MODEL: key wins, in the order the models
            // map iterates.
            for (Object activeModel : models.values()) {
                if (activeModel == null) {
                    continue;
                }
                Object blueprint = activeModelGetBlueprint.invoke(activeModel);
                if (blueprint == null) {
                    continue;
                }
                Object nameObject = modelBlueprintGetName.invoke(blueprint);
                if (nameObject instanceof String modelName && !modelName.isBlank()) {
                    // Example: a blueprint named "dragon" looks up MODEL:DRAGON.
                    Double override = customHeightOffsets.get(("MODEL:" + modelName).toUpperCase(Locale.ROOT));
                    if (override != null) {
                        return override;
                    }
                }
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            getLogger().fine("ModelEngine height override lookup failed for " + entity.getUniqueId() + ": " + ex.getMessage());
            return null;
        }
    }

    // ============================================================
    //  CLEANUP
    // ============================================================

    private void removeBar(UUID id) {
        // The entry leaves the map first, then its displays are removed; UUIDs without an entry
        // are ignored.
        BarData data = bars.remove(id);
        if (data != null) {
            removeDisplay(data);
        }
    }

    private void removeAllBars() {
        // The map is cleared after the loop, not during it, so the iteration is not disturbed.
        for (BarData data : bars.values()) {
            removeDisplay(data);
        }
        bars.clear();
    }

    /**
     * Clears the display together with its cached text and height, so the next updateOne rebuilds
     * from scratch. sizeClassified stays set, but the null offset alone triggers re-measuring.
     */
    private void removeDisplay(BarData data) {
        if (data.display != null && data.display.isValid()) {
            data.display.remove();
        }
        data.display = null;
        data.lastDisplayComponent = null;
        data.fixedVerticalOffset = null;
        hologramEngine.reset(data.tracking);
        removeNumberDisplay(data);
    }

    private void removeNumberDisplay(BarData data) {
        // The engine's visibility state is reset only when a number display existed, so calls with
        // none leave the tracking state alone.
        boolean hadNumberDisplay = data.numberDisplay != null;
        if (data.numberDisplay != null && data.numberDisplay.isValid()) {
            data.numberDisplay.remove();
        }
        data.numberDisplay = null;
        data.lastHpValueComponent = null;
        // This sentinel forces the HP text to be rebuilt once a number display returns.
        data.lastRoundedHp = Integer.MIN_VALUE;
        if (hadNumberDisplay) {
            hologramEngine.resetVisibility(data.tracking);
        }
    }

    // ============================================================
    //  STATIC HELPERS
    // ============================================================

    private static Attribute resolveMaxHealthAttribute() {
        // Tries the MAX_HEALTH constant name first and falls back to GENERIC_MAX_HEALTH when that
        // name does not exist, so the attribute resolves under either API naming.
        try {
            return Attribute.valueOf("MAX_HEALTH");
        } catch (IllegalArgumentException ignored) {
            return Attribute.valueOf("GENERIC_MAX_HEALTH");
        }
    }

    /**
     * Example: clamp(300, 0, 255) gives 255, and clamp(-5, 0, 59) gives 0.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // ============================================================
    //  INNER TYPES
    // ============================================================

    private enum MobSizeClass {
        /**
         * Selects the bar font and the extra height; decided once per measured offset in
         * updateOne.
         */
        NORMAL, LARGE, GIANT
    }

    /**
     * name is the Component shown on the bar. mythic selects the mythic name toggle and enables
     * MYTHIC: height keys, which are looked up with internalName.
     */
    private record MobProfile(Component name, boolean mythic, String internalName) {
    }

    private static final class MythicProfile {
        /**
         * Shared result for every non-mythic entity and every failed lookup.
         */
        private static final MythicProfile NOT_MYTHIC = new MythicProfile(false, false, null, null);

        private final boolean isMythic;
        private final boolean usesBossBar;
        private final String displayName;
        private final String internalName;

        private MythicProfile(boolean isMythic, boolean usesBossBar, String displayName, String internalName) {
            this.isMythic = isMythic;
            this.usesBossBar = usesBossBar;
            this.displayName = displayName;
            this.internalName = internalName;
        }
    }

    /**
     * Per-entity state kept in bars between passes; loadSettings, removeDisplay and
     * removeNumberDisplay reset parts of it.
     */
    private static final class BarData {
        /**
         * Preferred over a UUID lookup in updateBars; set by showFor.
         */
        private LivingEntity entity;
        private TextDisplay display;
        private TextDisplay numberDisplay;
        /**
         * Wall-clock time of the last hit or target, compared against hideAfterMillis.
         */
        private long lastCombatMillis;
        private MobProfile cachedProfile;
        /**
         * These pass numbers are compared against updatePassCounter.
         */
        private long nextProfileRefreshPass;
        private long nextViewerCheckPass;
        /**
         * Set once the size class has been measured.
         */
        private boolean sizeClassified;
        private MobSizeClass sizeClass = MobSizeClass.NORMAL;
        private Component lastDisplayComponent;
        private Component lastHpValueComponent;
        /**
         * Sentinels that no real step count or rounded HP can equal, forcing the first build.
         */
        private int lastFilledSteps = -1;
        private int lastRoundedHp = Integer.MIN_VALUE;
        private Component lastProfileName;
        private boolean lastDisplayNameEnabled;
        /**
         * Blocks above the base Y; null means the height is measured again on the next update.
         */
        private Double fixedVerticalOffset;
        /**
         * Per-bar state owned by CustomHologramEngine; it is created with the entry and reset
         * rather than replaced.
         */
        private final CustomHologramEngine.TrackingState tracking = new CustomHologramEngine.TrackingState();
    }
}

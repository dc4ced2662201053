/*
 * Shows a health bar and an optional HP number above players who were recently damaged, and only
 * to the players who may see them. The damage listener records two kinds of expiry in a per-player
 * PlayerState: one window for any damage and one per attacking player. A timer task calls update
 * each interval. For each online player it checks those expiries and whether any viewer is in
 * range, then spawns or removes two TextDisplay passengers and sets per-viewer visibility through
 * hideEntity and showEntity. reloadSettings reads the config and starts, restarts or stops the
 * timer, and close cancels it and removes every display.
 */
package com.server.mobhealthbar;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public final class PlayerHealthBarManager implements Listener, AutoCloseable {
    /**
     * Health is mapped to 0 to 16 filled steps, so full health uses the code point 16 below the
     * empty glyph.
     */
    private static final int BAR_STEPS = 16;
    // Glyph of the empty bar; each filled step uses the code point one lower.
    private static final int EMPTY_GLYPH_CODE_POINT = 2456;
    private static final Key HEALTH_BAR_FONT = Key.key("mobhealthbar", "hud");
    private static final Key DIGITS_FONT = Key.key("mobhealthbar", "digits");
    /**
     * Resolved once when the class loads, by trying "MAX_HEALTH" first and then
     * "GENERIC_MAX_HEALTH".
     */
    private static final Attribute MAX_HEALTH_ATTRIBUTE = resolveMaxHealthAttribute();

    private final JavaPlugin plugin;
    private final Map<UUID, PlayerState> states = new HashMap<>();
    /**
     * Null whenever no timer is running.
     */
    private BukkitTask updateTask;

    private boolean enabled;
    private boolean showToAttacker;
    private boolean alwaysVisible;
    private boolean showOnAnyDamage;
    private boolean showNumbers;
    private boolean roundUp;
    private boolean seeThrough;
    private boolean shadow;
    private boolean background;
    private int textOpacity;
    /**
     * 0 means unlimited range, both in withinRange and in track-style distance checks; otherwise
     * clamped to 0 to 512 blocks.
     */
    private double viewRange;
    /**
     * 0 makes every expiry Long.MAX_VALUE, so a trigger never runs out.
     */
    private int hideAfterMillis;
    private int updateIntervalTicks;

    public PlayerHealthBarManager(JavaPlugin plugin) {
        this.plugin = plugin;
        reloadSettings();
    }

    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        if (enabled) {
            startUpdateTask();
        }
    }

    /**
     * The old interval and enabled flag are captured first, so the timer restarts only when it was
     * off, its interval changed, or it was cancelled. For example, changing interval-ticks from 1
     * to 5 restarts it. Disabling removes all displays and stops it.
     */
    public void reloadSettings() {
        int previousInterval = updateIntervalTicks;
        boolean wasEnabled = enabled;

        enabled = plugin.getConfig().getBoolean("player-health.enabled", false);
        showToAttacker = plugin.getConfig().getBoolean("player-health.show-to-attacker", true);
        alwaysVisible = plugin.getConfig().getBoolean("player-health.always-visible", false);
        showOnAnyDamage = plugin.getConfig().getBoolean("player-health.show-on-any-damage", false);
        showNumbers = plugin.getConfig().getBoolean("health.show-numbers", true);
        roundUp = plugin.getConfig().getBoolean("health.round-up", true);

        seeThrough = plugin.getConfig().getBoolean("display.see-through", false);
        shadow = plugin.getConfig().getBoolean("display.shadow", true);
        background = plugin.getConfig().getBoolean("display.background", false);
        textOpacity = clamp(plugin.getConfig().getInt("display.text-opacity", 255), 0, 255);
        viewRange = Math.max(0.0D, Math.min(512.0D, plugin.getConfig().getDouble("display.view-range", 32.0D)));
        // Seconds are converted to milliseconds, and a negative value becomes 0.
        hideAfterMillis = Math.max(0, plugin.getConfig().getInt("visibility.hide-after-seconds", 5)) * 1000;
        updateIntervalTicks = Math.max(1, plugin.getConfig().getInt("update.interval-ticks", 1));

        if (!enabled) {
            removeAllDisplays();
            stopUpdateTask();
            return;
        }
        if (!wasEnabled || previousInterval != updateIntervalTicks || updateTask == null || updateTask.isCancelled()) {
            startUpdateTask();
        }
    }

    @Override
    public void close() {
        stopUpdateTask();
        removeAllDisplays();
        states.clear();
    }

    /**
     * MONITOR with ignoreCancelled means only damage that went through is recorded, after other
     * handlers ran; the event is never changed.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDamaged(EntityDamageEvent event) {
        if (!enabled || !(event.getEntity() instanceof Player target)) {
            return;
        }

        long now = System.currentTimeMillis();
        // A state is created on any damage. The next update drops it again if no trigger is
        // active.
        PlayerState state = states.computeIfAbsent(target.getUniqueId(), ignored -> new PlayerState(target));
        if (showOnAnyDamage) {
            state.anyDamageUntil = expiryFrom(now);
        }
        if (showToAttacker && event instanceof EntityDamageByEntityEvent byEntity) {
            Player attacker = resolvePlayerAttacker(byEntity);
            // A player who hurts themselves, directly or with their own projectile, is not added
            // as a viewer.
            if (attacker != null && attacker != target) {
                state.attackerViewers.put(attacker.getUniqueId(), expiryFrom(now));
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID quitId = event.getPlayer().getUniqueId();
        // Removes the leaving player's own displays and also deletes them as an attacker viewer
        // from every other player's state.
        PlayerState own = states.remove(quitId);
        if (own != null) {
            removeDisplays(own);
        }
        for (PlayerState state : states.values()) {
            state.attackerViewers.remove(quitId);
        }
    }

    private void startUpdateTask() {
        stopUpdateTask();
        if (!enabled) {
            return;
        }
        // startUpdateTask cancels any running timer first, so calling it from both the constructor
        // and start leaves only one timer. The first run comes after 1 tick and then repeats every
        // updateIntervalTicks.
        updateTask = Bukkit.getScheduler().runTaskTimer(plugin, this::update, 1L, updateIntervalTicks);
    }

    private void stopUpdateTask() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
    }

    private void update() {
        long now = System.currentTimeMillis();

        for (Player target : Bukkit.getOnlinePlayers()) {
            PlayerState state = states.get(target.getUniqueId());
            // Keeps the stored Player equal to the current online object, because removeDisplays
            // uses it to find the world's viewers.
            if (state != null && state.player != target) {
                state.player = target;
            }

            // A dead player's displays are removed, but the state and its triggers are kept.
            if (target.isDead()) {
                if (state != null) {
                    removeDisplays(state);
                }
                continue;
            }

            // With no active trigger the state is dropped entirely. hasActiveTrigger also prunes
            // expired attacker entries as it scans.
            if (!alwaysVisible && (state == null || !state.hasActiveTrigger(now, showOnAnyDamage, showToAttacker))) {
                if (state != null) {
                    removeDisplays(state);
                    states.remove(target.getUniqueId());
                }
                continue;
            }

            boolean hasEligibleViewer = hasEligibleViewer(target, state, now);
            // When no one may see the bar, its displays are removed but the triggers stay, so the
            // bar reappears when an eligible viewer comes into range.
            if (!hasEligibleViewer) {
                if (state != null) {
                    removeDisplays(state);
                }
                continue;
            }

            // With alwaysVisible there may be no state yet, so one is created here.
            if (state == null) {
                state = new PlayerState(target);
                states.put(target.getUniqueId(), state);
            }
            updatePlayerDisplay(target, state, now);
        }

        // Clears out states of players no longer online, for example ones created by damage events
        // that update never reached.
        Iterator<Map.Entry<UUID, PlayerState>> iterator = states.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PlayerState> entry = iterator.next();
            if (Bukkit.getPlayer(entry.getKey()) == null) {
                removeDisplays(entry.getValue());
                iterator.remove();
            }
        }
    }

    private boolean hasEligibleViewer(Player target, PlayerState state, long now) {
        for (Player viewer : target.getWorld().getPlayers()) {
            // The target never counts as its own viewer.
            if (viewer == target || !withinRange(target.getLocation(), viewer.getLocation())) {
                continue;
            }
            if (isEligibleViewer(viewer, state, now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rules are checked in order: alwaysVisible, then the any-damage window shared by all viewers,
     * then this viewer's own attacker expiry. Example: with a 5 s window, a hit at t=1000 ms keeps
     * the attacker eligible up to and including t=6000.
     */
    private boolean isEligibleViewer(Player viewer, PlayerState state, long now) {
        if (alwaysVisible) {
            return true;
        }
        if (state == null) {
            return false;
        }
        if (showOnAnyDamage && state.anyDamageUntil >= now) {
            return true;
        }
        if (!showToAttacker) {
            return false;
        }
        Long expiry = state.attackerViewers.get(viewer.getUniqueId());
        return expiry != null && expiry >= now;
    }

    private boolean withinRange(Location target, Location viewer) {
        // Players in different worlds, or with no world, are never in range.
        if (target.getWorld() == null || !target.getWorld().equals(viewer.getWorld())) {
            return false;
        }
        return viewRange == 0.0D || target.distanceSquared(viewer) <= viewRange * viewRange;
    }

    private void updatePlayerDisplay(Player target, PlayerState state, long now) {
        // Falls back to current health when the attribute is missing, and a non-positive maximum
        // becomes 1 so the division cannot go by zero. Example: 7 of 20 HP gives a ratio of 0.35,
        // 0.35×16=5.6, rounded to 6 filled steps.
        double maxHealth = target.getAttribute(MAX_HEALTH_ATTRIBUTE) != null
                ? target.getAttribute(MAX_HEALTH_ATTRIBUTE).getValue()
                : target.getHealth();
        if (maxHealth <= 0.0D) {
            maxHealth = 1.0D;
        }
        double currentHealth = Math.max(0.0D, target.getHealth());
        double ratio = Math.max(0.0D, Math.min(1.0D, currentHealth / maxHealth));
        int filledSteps = (int) Math.round(ratio * BAR_STEPS);

        // Bar
        if (state.barDisplay == null || !state.barDisplay.isValid()) {
            state.barDisplay = spawnPassengerDisplay(target, state, false);
            // A newly spawned display has no text yet, so the cache is reset to force a write.
            state.lastFilledSteps = -1;
        }
        if (state.barDisplay != null) {
            // The text is sent only when the step count changes. The initial -1 forces the first
            // write.
            if (state.lastFilledSteps != filledSteps) {
                String glyph = new String(Character.toChars(EMPTY_GLYPH_CODE_POINT - filledSteps));
                state.barDisplay.text(Component.text(glyph).font(HEALTH_BAR_FONT).color(NamedTextColor.WHITE));
                state.lastFilledSteps = filledSteps;
            }
            ensurePassenger(target, state.barDisplay);
        }

        // Numbers
        if (showNumbers) {
            // With roundUp, 6.2 HP shows as 7; otherwise it shows as 6.
            int roundedHp = roundUp ? (int) Math.ceil(currentHealth) : (int) Math.floor(currentHealth);
            if (state.numberDisplay == null || !state.numberDisplay.isValid()) {
                state.numberDisplay = spawnPassengerDisplay(target, state, true);
                // A newly spawned display has no text yet, so the cache is reset to force a write.
                state.lastRoundedHp = Integer.MIN_VALUE;
            }
            if (state.numberDisplay != null) {
                if (state.lastRoundedHp != roundedHp) {
                    state.numberDisplay.text(Component.text(Integer.toString(roundedHp)).font(DIGITS_FONT).color(NamedTextColor.WHITE));
                    state.lastRoundedHp = roundedHp;
                }
                ensurePassenger(target, state.numberDisplay);
            }
        } else if (state.numberDisplay != null) {
            hideFromAll(target, state.numberDisplay);
            state.numberDisplay.remove();
            state.numberDisplay = null;
            state.lastRoundedHp = Integer.MIN_VALUE;
        }

        syncViewerVisibility(target, state, now);
    }

    /**
     * Properties are set in the spawn consumer, before the entity is added to the world. The new
     * display is then hidden from everyone before it is mounted, so only syncViewerVisibility
     * reveals it. If mounting fails, the display is removed and null is returned, and the caller
     * tries to spawn it again on the next update.
     */
    private TextDisplay spawnPassengerDisplay(Player target, PlayerState state, boolean digits) {
        Location spawnAt = target.getLocation();
        TextDisplay display = target.getWorld().spawn(spawnAt, TextDisplay.class, text -> {
            text.setBillboard(Display.Billboard.CENTER);
            text.setAlignment(TextDisplay.TextAlignment.CENTER);
            text.setSeeThrough(seeThrough);
            text.setTextOpacity((byte) textOpacity);
            text.setShadowed(shadow);
            text.setDefaultBackground(background);
            if (!background) {
                text.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            }
            text.setLineWidth(512);
            // Divides viewRange by 64: 32 blocks gives 0.5, which is raised to the 1.0 floor.
            // Unlimited range (0) uses 8.0.
            text.setViewRange(viewRange == 0.0D ? 8.0F : (float) Math.max(1.0D, viewRange / 64.0D));
            // Not persistent, so the display is not saved with the chunk.
            text.setPersistent(false);
            text.setInvulnerable(true);
            text.setSilent(true);
            text.setGravity(false);
            // Lift the display above the head; the digits sit slightly in front of the bar.
            text.setTransformation(new Transformation(
                    new Vector3f(0.0F, 1.25F, digits ? 0.025F : 0.0F),
                    new AxisAngle4f(),
                    new Vector3f(1.0F, 1.0F, 1.0F),
                    new AxisAngle4f()));
        });

        hideFromAll(target, display);
        if (!target.addPassenger(display)) {
            display.remove();
            return null;
        }
        return display;
    }

    /**
     * Mounts the display again if it was dismounted, without adding it twice.
     */
    private void ensurePassenger(Player target, TextDisplay display) {
        if (!display.isValid() || display.getVehicle() == target) {
            return;
        }
        if (!target.getPassengers().contains(display)) {
            target.addPassenger(display);
        }
    }

    /**
     * Works out this tick's eligible viewers, then shows or hides both displays against last
     * tick's visibleTo set. visibleTo is replaced only after both displays are processed, so both
     * compare against the same previous set.
     */
    private void syncViewerVisibility(Player target, PlayerState state, long now) {
        Set<UUID> eligibleNow = new HashSet<>();
        for (Player viewer : target.getWorld().getPlayers()) {
            if (viewer == target || !withinRange(target.getLocation(), viewer.getLocation())) {
                continue;
            }
            if (isEligibleViewer(viewer, state, now)) {
                eligibleNow.add(viewer.getUniqueId());
            }
        }

        boolean newlyShown = syncOneDisplay(target, state.barDisplay, state.visibleTo, eligibleNow);
        newlyShown |= syncOneDisplay(target, state.numberDisplay, state.visibleTo, eligibleNow);

        // Both displays are remounted whenever any viewer was newly shown either one.
        if (newlyShown) {
            // Remount the displays after showing them to new viewers.
            refreshPassengerMount(target, state.barDisplay);
            refreshPassengerMount(target, state.numberDisplay);
        }

        state.visibleTo.clear();
        state.visibleTo.addAll(eligibleNow);
    }

    /**
     * Shows the display to eligible viewers who cannot see it yet. Everyone else, the target
     * included, is hidden if they were a viewer last tick or can currently see it. Returns true if
     * anyone was newly shown.
     */
    private boolean syncOneDisplay(Player target, TextDisplay display, Set<UUID> previous, Set<UUID> eligible) {
        if (display == null || !display.isValid()) {
            return false;
        }
        boolean newlyShown = false;
        for (Player viewer : target.getWorld().getPlayers()) {
            UUID id = viewer.getUniqueId();
            if (viewer != target && eligible.contains(id)) {
                if (!viewer.canSee(display)) {
                    viewer.showEntity(plugin, display);
                    newlyShown = true;
                }
            } else if (previous.contains(id) || viewer.canSee(display)) {
                viewer.hideEntity(plugin, display);
            }
        }
        return newlyShown;
    }

    private void refreshPassengerMount(Player target, TextDisplay display) {
        if (display == null || !display.isValid()) {
            return;
        }
        // An already mounted display is removed and added back; one that is not mounted is simply
        // added.
        if (display.getVehicle() == target) {
            target.removePassenger(display);
            target.addPassenger(display);
        } else if (!target.getPassengers().contains(display)) {
            target.addPassenger(display);
        }
    }

    private void hideFromAll(Player target, TextDisplay display) {
        for (Player viewer : target.getWorld().getPlayers()) {
            viewer.hideEntity(plugin, display);
        }
    }

    /**
     * Caches are reset to -1 and MIN_VALUE, so displays spawned later get their text written
     * again.
     */
    private void removeDisplays(PlayerState state) {
        if (state.barDisplay != null) {
            hideFromAll(state.player, state.barDisplay);
            state.barDisplay.remove();
            state.barDisplay = null;
        }
        if (state.numberDisplay != null) {
            hideFromAll(state.player, state.numberDisplay);
            state.numberDisplay.remove();
            state.numberDisplay = null;
        }
        state.visibleTo.clear();
        state.lastFilledSteps = -1;
        state.lastRoundedHp = Integer.MIN_VALUE;
    }

    private void removeAllDisplays() {
        for (PlayerState state : states.values()) {
            removeDisplays(state);
        }
        states.clear();
    }

    private long expiryFrom(long now) {
        return hideAfterMillis == 0 ? Long.MAX_VALUE : now + hideAfterMillis;
    }

    /**
     * Only a player hitting directly or a projectile shot by a player counts; any other damager
     * yields null.
     */
    private static Player resolvePlayerAttacker(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player) {
            return player;
        }
        if (event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }

    private static Attribute resolveMaxHealthAttribute() {
        try {
            return Attribute.valueOf("MAX_HEALTH");
        } catch (IllegalArgumentException ignored) {
            return Attribute.valueOf("GENERIC_MAX_HEALTH");
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The displays, text caches, trigger expiries and last tick's visible viewers for one damaged
     * or always-visible player.
     */
    private static final class PlayerState {
        private Player player;
        private TextDisplay barDisplay;
        private TextDisplay numberDisplay;
        private long anyDamageUntil;
        private int lastFilledSteps = -1;
        private int lastRoundedHp = Integer.MIN_VALUE;
        /**
         * Attacker UUID mapped to the time in milliseconds until which that attacker may see the
         * bar.
         */
        private final Map<UUID, Long> attackerViewers = new HashMap<>();
        private final Set<UUID> visibleTo = new HashSet<>();

        private PlayerState(Player player) {
            this.player = player;
        }

        /**
         * Stops at the first live attacker entry and removes expired ones it passes, so entries
         * after it stay until a later scan. Nothing is pruned when attacker viewing is off.
         */
        private boolean hasActiveTrigger(long now, boolean anyDamageEnabled, boolean attackerEnabled) {
            if (anyDamageEnabled && anyDamageUntil >= now) {
                return true;
            }
            if (!attackerEnabled) {
                return false;
            }
            Iterator<Long> iterator = attackerViewers.values().iterator();
            while (iterator.hasNext()) {
                if (iterator.next() >= now) {
                    return true;
                }
                iterator.remove();
            }
            return false;
        }
    }
}

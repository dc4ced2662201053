/*
 * Keeps a health-bar text display and an optional numbers display at a target location, and shows
 * or hides both for each player in the world depending on their distance. Each call to track first
 * mounts the numbers display on the bar, or teleports it when mounting fails, and teleports the
 * bar only if it has moved. It then runs a visibility pass on the first call and on every fourth
 * call after that. A TrackingState per tracked mob holds the last location reached and each
 * player's last visibility, so show and hide are sent only when a player's visibility changes.
 */
package com.server.mobhealthbar;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.entity.TeleportFlag;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.java.JavaPlugin;

final class CustomHologramEngine {
    /**
     * Squared distance tolerance, so a display within 0.001 blocks of the target is not teleported
     * again.
     */
    private static final double POSITION_EPSILON_SQUARED = 0.000001D;

    private final JavaPlugin plugin;

    CustomHologramEngine(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    void track(LivingEntity mob, TextDisplay bar, TextDisplay numbers, Location target, TrackingState state, double viewRangeBlocks) {
        if (bar == null || !bar.isValid() || target.getWorld() == null) {
            return;
        }

        // True when there is no valid numbers display to place, so the teleport below is skipped;
        // otherwise true when the display already rides the bar or is mounted on it now.
        boolean numbersMounted = numbers == null || !numbers.isValid();
        if (!numbersMounted) {
            numbersMounted = numbers.getVehicle() == bar || bar.addPassenger(numbers);
        }

        boolean barMoved = true;
        if (!isAtLocation(bar, target)) {
            // The numbers display may ride the bar, and Paper refuses to teleport an entity that
            // carries passengers unless it is told to keep them.
            barMoved = bar.teleport(target, TeleportFlag.EntityState.RETAIN_PASSENGERS);
        }

        boolean numbersMoved = true;
        if (numbers != null && numbers.isValid() && !numbersMounted && !isAtLocation(numbers, target)) {
            numbersMoved = numbers.teleport(target);
        }
        // The location is recorded only when both displays reached the target or were already
        // there.
        if (barMoved && numbersMoved) {
            state.lastLocation = target.clone();
        }

        // After the first pass, passes count 1, 2 and 3 and return early, so the fourth call runs
        // the loop and resets the count to 0.
        if (state.visibilityInitialized && ++state.visibilityPasses < 4) {
            return;
        }
        state.visibilityInitialized = true;
        state.visibilityPasses = 0;

        double maxDistanceSquared = viewRangeBlocks * viewRangeBlocks;
        state.currentPlayers.clear();
        for (Player player : target.getWorld().getPlayers()) {
            UUID playerId = player.getUniqueId();
            state.currentPlayers.add(playerId);
            // A view range of 0 makes every player in the world a viewer.
            boolean visible = viewRangeBlocks == 0.0D || player.getLocation().distanceSquared(target) <= maxDistanceSquared;
            Boolean previous = state.viewerVisibility.put(playerId, visible);
            // Only players new to the map or whose visibility flipped get show or hide calls.
            if (previous != null && previous == visible) {
                continue;
            }

            setVisible(player, bar, visible);
            setVisible(player, numbers, visible);
        }
        // Players who left the world are dropped, so if they return they are treated as new and
        // sent a fresh show or hide.
        state.viewerVisibility.keySet().removeIf(playerId -> !state.currentPlayers.contains(playerId));
    }

    private boolean isAtLocation(TextDisplay entity, Location target) {
        if (entity == null || !entity.isValid()) {
            // An entity that is missing or invalid counts as already in place, so no teleport is
            // attempted.
            return true;
        }
        Location location = entity.getLocation();
        return location.getWorld() != null && location.getWorld().equals(target.getWorld()) && location.distanceSquared(target) <= POSITION_EPSILON_SQUARED;
    }

    private void setVisible(Player player, TextDisplay entity, boolean visible) {
        if (entity == null || !entity.isValid()) {
            return;
        }
        if (visible) {
            player.showEntity(plugin, entity);
            return;
        }
        player.hideEntity(plugin, entity);
    }

    /**
     * Clearing the map and the initialized flag makes the next track call run the visibility pass
     * at once and resend show or hide to every player.
     */
    void resetVisibility(TrackingState state) {
        state.viewerVisibility.clear();
        state.visibilityInitialized = false;
        state.visibilityPasses = 0;
    }

    void reset(TrackingState state) {
        state.lastLocation = null;
        resetVisibility(state);
    }

    static final class TrackingState {
        private Location lastLocation;
        private final Map<UUID, Boolean> viewerVisibility = new HashMap<>();
        private final Set<UUID> currentPlayers = new HashSet<>();
        private boolean visibilityInitialized;
        private int visibilityPasses;
    }
}

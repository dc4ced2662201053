/*
 * Checks player health bars: which damage puts a bar over a player, who sees it under the
 * show-to-attacker, show-on-any-damage and always-visible settings, and what removes it. viewers
 * names the online players who can see every display of a bar, in the server's player order.
 */
package com.server.mobhealthbar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;

/** Job 7: player health bars, who sees them and when they go. */
class PlayerHealthBarTest extends StandInServer {

    private List<String> viewers(String handle) {
        List<TextDisplay> bar = barsOf(handle);
        // A player counts only when the bar exists and all of its displays are visible to them, so
        // a missing bar gives no viewers.
        return console.getServer().getOnlinePlayers().stream()
            .filter(player -> !bar.isEmpty() && bar.stream().allMatch(player::canSee)).map(Player::getName).toList();
    }

    @Test
    void aDamagedPlayerCarriesABarShownToTheAttackerUntilTimeDeathOrQuit() throws Exception {
        start("player-health.enabled", true, "visibility.hide-after-seconds", 1);
        run("join alice 0 64 0", "join bob 1 64 1", "join carol 2 64 2", "damage bob 4 by alice", "damage carol 1 by carol", "wait 0.2");
        List<TextDisplay> bar = barsOf("bob");
        // A player bar has no name line, only the glyph and the number, here 16 after 4 damage
        // from 20.
        assertEquals(List.of("\u098B", "16"), bar.stream().map(StandInServer::text).toList());
        assertEquals(List.of("mobhealthbar:hud", "mobhealthbar:digits"), bar.stream().map(StandInServer::font).toList());
        assertEquals(List.of("alice"), viewers("bob"));
        // carol damaging herself gives no bar.
        assertEquals(List.of(), barsOf("carol"));
        run("wait 1.2");
        // After hide-after-seconds of 1, bob's bar is gone.
        assertEquals(List.of(), displays());

        run("damage bob 1 by alice", "damage carol 1 arrow alice", "wait 0.2");
        // An arrow from alice counts as her attack, just as a direct hit does.
        assertEquals(List.of("alice"), viewers("carol"));
        run("kill bob", "quit carol", "wait 0.1");
        // Death and quitting each remove the player's bar.
        assertEquals(List.of(), displays());
    }

    @Test
    void anyDamageShowsToEveryNearbyPlayerAndAlwaysVisibleToAll() throws Exception {
        start("player-health.enabled", true, "player-health.show-to-attacker", false, "player-health.show-on-any-damage", true);
        run("join alice 0 64 0", "join bob 1 64 1", "join carol 2 64 2", "join far 100 64 0", "damage bob 2", "damage carol 2 by alice", "wait 0.2");
        // Damage with or without an attacker shows the bar to nearby players, but never to the
        // damaged player.
        assertEquals(List.of("alice", "carol"), viewers("bob"));
        assertEquals(List.of("alice", "bob"), viewers("carol"));
        assertEquals(List.of(), barsOf("alice"));

        config("player-health.show-on-any-damage", false, "player-health.always-visible", true);
        run("ahb reload", "wait 0.2");
        // always-visible gives each player a bar seen by the others in range. far, 100 blocks out,
        // gets none until it comes near, and it cannot see its own.
        assertEquals(List.of("bob", "carol"), viewers("alice"));
        assertEquals(List.of(), barsOf("far"));
        run("tp far 3 64 3", "wait 0.2");
        assertEquals(List.of("alice", "bob", "carol"), viewers("far"));
        assertFalse(((Player) entity("far")).canSee(barsOf("far").get(0)));

        config("player-health.enabled", false);
        run("ahb reload");
        assertTrue(displays().isEmpty());
    }
}

/*
 * Exercises mob health bars: which damage or targeting creates one, the text and fonts of the bar
 * and its number, and the display settings. It also checks how the bar follows the mob's position
 * and health, who can see it, and when it expires or is removed. barsOf returns the bar display
 * first, then the number display that rides it.
 */
package com.server.mobhealthbar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;

/** Jobs 2 to 4: mob bars on damage and targeting, how they follow the mob, and when they go. */
class MobHealthBarTest extends StandInServer {

    @Test
    void playerHitShowsABarAndNumberThatFollowTheMobAndItsHealth() throws Exception {
        start();
        run("join alice 0 64 0", "summon zombie z1 3 64 0", "damage z1 5 by alice", "wait 0.2");
        List<TextDisplay> bar = barsOf("z1");
        // Two displays: the bar with the name and glyph, and the number.
        assertEquals(2, bar.size());
        assertEquals("Zombie\n\n\u098C\n ", text(bar.get(0)));
        assertEquals("mobhealthbar:hud", font(bar.get(0)));
        // A zombie starts at 20 health, so 5 damage leaves 15.
        assertEquals("\n\n\n15", text(bar.get(1)));
        assertEquals("mobhealthbar:digits", font(bar.get(1)));
        // The number rides the bar and so moves with it.
        assertEquals(bar.get(0), bar.get(1).getVehicle());
        assertEquals(66.45D, bar.get(0).getLocation().getY(), 1.0E-9D);
        // The mob rises 6 blocks to y 70, so the bar rises from 66.45 to 72.45, and the number
        // shares the new x of 6.
        run("damage z1 5 by alice", "tp z1 6 70 0", "wait 0.2");
        assertEquals("Zombie\n\n\u0990\n ", text(bar.get(0)));
        assertEquals("\n\n\n10", text(bar.get(1)));
        assertEquals(6.0D, bar.get(1).getLocation().getX());
        assertEquals(72.45D, bar.get(0).getLocation().getY(), 1.0E-9D);
    }

    @Test
    void displaySettingsApplyToEveryDisplay() throws Exception {
        start("display.see-through", true, "display.text-opacity", 128, "display.shadow", false, "display.background", true,
            "display.teleport-duration-ticks", 5, "display.view-range", 128.0);
        run("join alice 0 64 0", "summon zombie z1 3 64 0", "damage z1 1 by alice");
        for (TextDisplay display : barsOf("z1")) {
            assertEquals(true, display.settings.get("see-through"));
            // Opacity 128 is stored as a signed byte, so it reads back as -128.
            assertEquals((byte) -128, display.settings.get("text-opacity"));
            assertEquals(false, display.settings.get("shadow"));
            assertEquals(true, display.settings.get("default-background"));
            assertEquals(5, display.settings.get("teleport-duration"));
            assertEquals(2.0F, display.settings.get("view-range"));
            // With background on, the default-background flag is set and no colour is set. Turning
            // it off sets a fully transparent colour instead.
            assertFalse(display.settings.containsKey("background-color"));
        }
        config("display.background", false);
        run("ahb reload");
        assertEquals(Color.fromARGB(0, 0, 0, 0), barsOf("z1").get(0).settings.get("background-color"));
    }

    @Test
    void onlyDamageByAPlayerOrThePlayersArrowShowsABar() throws Exception {
        start();
        // Only z1, hit by alice's arrow, qualifies. Damage with no attacker, a skeleton attacker,
        // and an arrow shot by a zombie all show nothing.
        run("join alice 0 64 0", "summon zombie z1 3 64 0", "summon zombie z2 -3 64 0", "summon skeleton s1 0 64 3", "summon zombie z3 0 64 -3",
            "damage z1 1 arrow alice", "damage z2 1", "damage z3 1 by s1", "damage s1 1 arrow z3", "wait 0.2");
        assertEquals(2, barsOf("z1").size());
        assertEquals(List.of(), barsOf("z2"));
        assertEquals(List.of(), barsOf("z3"));
        assertEquals(List.of(), barsOf("s1"));
        // z2 still loses health, so its missing bar is not a missing hit.
        assertEquals(19.0D, ((LivingEntity) entity("z2")).getHealth());
    }

    @Test
    void barStepsRoundToNearestAndTheNumberFollowsRoundUp() throws Exception {
        start();
        // 7.3 damage leaves 12.7 and 19.8 leaves 0.2. The number rounds these up to 13 and 1, and
        // truncates them to 12 and 0 once round-up is off, while the bar glyph uses its own
        // rounding.
        run("join alice 0 64 0", "summon zombie z1 3 64 0", "summon zombie z2 -3 64 0", "damage z1 7.3 by alice", "damage z2 19.8 by alice", "wait 0.2");
        assertEquals("Zombie\n\n\u098E\n ", text(barsOf("z1").get(0)));
        assertEquals("\n\n\n13", text(barsOf("z1").get(1)));
        assertEquals("Zombie\n\n\u0998\n ", text(barsOf("z2").get(0)));
        assertEquals("\n\n\n1", text(barsOf("z2").get(1)));
        config("health.round-up", false);
        run("ahb reload");
        assertEquals("\n\n\n12", text(barsOf("z1").get(1)));
        assertEquals("\n\n\n0", text(barsOf("z2").get(1)));
        config("health.show-numbers", false);
        run("ahb reload");
        // With numbers off, only the bar display remains.
        assertEquals(1, barsOf("z1").size());
    }

    @Test
    void barsShowOnlyToPlayersInViewRangeAsTheyMove() throws Exception {
        start();
        // bob joins 500 blocks away, well beyond the 32-block default range.
        run("join alice 0 64 0", "summon zombie z1 3 64 0", "damage z1 1 by alice", "join bob 500 64 0", "wait 0.3");
        Player alice = (Player) entity("alice");
        Player bob = (Player) entity("bob");
        List<TextDisplay> bar = barsOf("z1");
        assertTrue(alice.canSee(bar.get(0)) && alice.canSee(bar.get(1)));
        assertFalse(bob.canSee(bar.get(0)) || bob.canSee(bar.get(1)));
        // Visibility is rechecked as players move, so when the two swap places the viewers swap
        // too.
        run("tp bob 10 64 0", "tp alice 100 64 0", "wait 0.3");
        assertTrue(bob.canSee(bar.get(0)) && bob.canSee(bar.get(1)));
        assertFalse(alice.canSee(bar.get(0)) || alice.canSee(bar.get(1)));
    }

    @Test
    void barsExpireAndAMobHitFromAfarGetsItsBarWhenAPlayerComesNear() throws Exception {
        start("visibility.hide-after-seconds", 1);
        // z2 is hit from 100 blocks away, out of range, so its bar appears only once alice comes
        // near.
        run("join alice 0 64 0", "summon zombie z1 3 64 0", "summon zombie z2 100 64 0", "damage z1 1 by alice", "damage z2 1 arrow alice");
        assertEquals(2, barsOf("z1").size());
        assertEquals(List.of(), barsOf("z2"));
        run("tp alice 100 64 3", "wait 0.3");
        assertEquals(2, barsOf("z2").size());
        // Past hide-after-seconds of 1, both bars expire and nothing stays tracked.
        run("wait 1");
        assertEquals(List.of(), displays());
        assertTrue(run("ahb debug").contains("Tracked mob bars: §f0"));
    }

    @Test
    void zeroMeansNoExpiryAndEveryPlayerInTheWorld() throws Exception {
        // Zero turns off both expiry and the range limit, so bob, 1000 blocks away, still sees the
        // bar after 1.2 seconds.
        start("visibility.hide-after-seconds", 0, "display.view-range", 0);
        run("join alice 0 64 0", "join bob 1000 64 0", "summon zombie z1 3 64 0", "damage z1 1 by alice", "wait 1.2");
        assertEquals(2, barsOf("z1").size());
        assertTrue(((Player) entity("bob")).canSee(barsOf("z1").get(0)));
    }

    @Test
    void deathAndUnloadsRemoveBarsAtOnce() throws Exception {
        start();
        run("join alice 0 64 0", "summon zombie z1 3 64 0", "summon zombie z2 40 64 0", "summon zombie z3 -3 64 0",
            "damage z1 1 by alice", "damage z2 1 arrow alice", "damage z3 20 by alice", "kill z1");
        assertEquals(List.of(), displays());
        assertTrue(run("ahb debug").contains("Tracked mob bars: §f1"));
        // x 40 lies in chunk 2, so unloading that chunk drops z2's tracking.
        run("unload chunk world 2 0");
        assertTrue(run("ahb debug").contains("Tracked mob bars: §f0"));
        // bob quits, but n1's bar stays tracked until the nether world itself unloads.
        run("join bob 0 64 0 nether", "summon zombie n1 2 64 0 nether", "damage n1 1 by bob", "quit bob");
        assertTrue(run("ahb debug").contains("Tracked mob bars: §f1"));
        run("unload world nether");
        assertTrue(run("ahb debug").contains("Tracked mob bars: §f0"));
    }

    @Test
    void anyDamageAndTargetingShowBarsWhenEnabled() throws Exception {
        start("visibility.show-on-any-damage", true, "visibility.show-on-player-target", true, "visibility.hide-after-seconds", 1);
        // z1 is damaged with no attacker, z2 only targets alice, and far is hit by alice from 200
        // blocks away.
        run("join alice 0 64 0", "summon zombie z1 3 64 0", "summon zombie z2 -3 64 0", "summon zombie far 200 64 0",
            "damage z1 2", "damage far 2 by alice", "target z2 alice");
        assertEquals(2, barsOf("z1").size());
        assertEquals(2, barsOf("z2").size());
        // z1's bar expires after the 1.5 seconds while z2's remains. far's hit has also expired by
        // the time alice arrives, so it never shows.
        run("wait 1.5", "tp alice 200 64 3", "wait 0.3");
        assertEquals(List.of(), barsOf("z1"));
        assertEquals(2, barsOf("z2").size());
        assertEquals(List.of(), barsOf("far"));
    }

    @Test
    void customNamesAndTheNameToggle() throws Exception {
        start();
        run("join alice 0 64 0", "summon zombie z1 3 64 0", "name z1 Big Bob", "damage z1 1 by alice");
        assertEquals("Big Bob\n\n\u0988\n ", text(barsOf("z1").get(0)));
        config("display.show-name", false);
        run("ahb reload");
        // With the name off, the text starts with a single newline.
        assertEquals("\n\u0989\n ", text(barsOf("z1").get(0)));
    }
}

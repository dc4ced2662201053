/*
 * Checks which entities get a mob bar under the default and changed mob-type toggles, blacklists
 * and invisibility rules. It also checks which font and height each bar gets from the mob's size.
 * hitEveryMob summons a fixed row of entities plus a nether zombie and a player and has them all
 * hit. withBars lists the handles that ended up with a bar, in MOBS order and then n1 and bob.
 */
package com.server.mobhealthbar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;

/** Jobs 5 and 6: which mobs get a bar, and the bar's size and height. */
class QualificationTest extends StandInServer {
    /**
     * Each entry holds a type, a handle and an x. hitEveryMob appends y 64 and z 0 to summon it,
     * and split(" ")[1] takes the handle.
     */
    private static final List<String> MOBS = List.of("zombie z1 3", "skeleton s1 -3", "cow c1 6", "bat b1 -6", "squid q1 9", "wither w1 -9",
        "ender_dragon d1 12", "armor_stand a1 -12", "zombie inv 15");

    /** Summons the mobs in a row, makes inv invisible and has alice and nina (in the nether) hit each. */
    private void hitEveryMob() {
        run("join alice 0 64 0", "join nina 0 64 0 nether", "summon zombie n1 2 64 0 nether", "damage n1 1 by nina");
        MOBS.forEach(mob -> run("summon " + mob + " 64 0"));
        // bob is a player hit by alice, which checks that player bars stay off by default.
        run("effect inv invisibility on", "join bob 1 64 1", "damage bob 1 by alice");
        MOBS.forEach(mob -> run("damage " + mob.split(" ")[1] + " 1 by alice"));
    }

    private List<String> withBars() {
        return Stream.concat(MOBS.stream().map(mob -> mob.split(" ")[1]), Stream.of("n1", "bob"))
            .filter(handle -> !barsOf(handle).isEmpty()).toList();
    }

    @Test
    void defaultsGiveBarsToVisibleMonstersOnly() throws Exception {
        start();
        hitEveryMob();
        // Animals, bosses, the armor stand, the invisible zombie and the player all stay bare
        // under the defaults.
        assertEquals(List.of("z1", "s1", "n1"), withBars());
    }

    @Test
    void togglesAndBlacklistsChooseTheMobs() throws Exception {
        start("mob-types.vanilla-animals", true, "mob-types.vanilla-bosses", true, "visibility.hide-invisible-monsters", false,
            "mob-types.vanilla-blacklist", List.of("Skeleton", "ender_dragon"), "worlds.blacklist", List.of("NETHER"));
        hitEveryMob();
        assertEquals(List.of("z1", "c1", "b1", "q1", "w1", "inv"), withBars());
        config("mob-types.vanilla-monsters", false, "mob-types.vanilla-animals", false, "worlds.blacklist", List.of());
        // n1 is hit again after the world blacklist is cleared, yet only the wither keeps a bar,
        // because monsters and animals are both off.
        run("ahb reload", "damage n1 1 by nina", "wait 0.1");
        assertEquals(List.of("w1"), withBars());
    }

    @Test
    void invisibilityHidesAMonstersBarUntilItEnds() throws Exception {
        start();
        run("join alice 0 64 0", "summon zombie z1 3 64 0", "damage z1 1 by alice", "effect z1 invisibility on", "wait 0.1");
        assertEquals(List.of(), barsOf("z1"));
        // The bar returns once invisibility ends, without a new hit.
        run("effect z1 invisibility off", "wait 0.1");
        assertEquals(2, barsOf("z1").size());
    }

    @Test
    void tallerMobsGetLargerFontsAndHeightCustomReplacesTheExtra() throws Exception {
        start("height.custom", Map.of("zombie", 1.5), "mob-types.vanilla-bosses", true);
        run("join alice 0 64 0");
        // The custom 1.5 puts the zombie a full block above the plain zombie's 66.45. Larger mobs
        // switch to the large and giant fonts.
        Map<String, String> expected = Map.of("zombie", "mobhealthbar:hud 67.45", "iron_golem", "mobhealthbar:hud 67.2",
            "ghast", "mobhealthbar:hud_large 69.0", "wither", "mobhealthbar:hud_large 68.5", "giant", "mobhealthbar:hud_giant 78.0");
        int x = 0;
        for (String type : expected.keySet()) {
            // Mobs are placed 5 blocks apart along x.
            x += 5;
            run("summon " + type + " m" + x + " " + x + " 64 0", "damage m" + x + " 1 by alice");
            TextDisplay bar = barsOf("m" + x).get(0);
            assertEquals(expected.get(type), font(bar) + " " + bar.getLocation().getY(), type);
        }
        // With giant set below large, the thresholds are normalized, so the ghast drops to the
        // normal font while the giant keeps the giant one.
        config("size-thresholds.large", 5.0, "size-thresholds.giant", 4.0);
        run("ahb reload", "summon ghast g 0 64 -5", "damage g 1 by alice", "summon giant gi 0 64 -10", "damage gi 1 by alice");
        assertEquals("mobhealthbar:hud 68.5", font(barsOf("g").get(0)) + " " + barsOf("g").get(0).getLocation().getY());
        assertEquals("mobhealthbar:hud_giant", font(barsOf("gi").get(0)));
    }
}

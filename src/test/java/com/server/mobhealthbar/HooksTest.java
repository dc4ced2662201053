/*
 * Checks how the plug-in behaves when the MythicMobs and ModelEngine plug-in jars load beside it.
 * It covers the info and debug reports, which MythicMobs mobs get a bar and what name the bar
 * carries, and how model bones and per-model heights move the bar. Each test starts a fresh server
 * through startWithHooks, drives it with console lines through run, and reads the resulting text
 * displays back through barOf and barsOf.
 */
package com.server.mobhealthbar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import com.ticxo.modelengine.api.ModelEngineAPI;
import com.ticxo.modelengine.api.model.bone.ModelBone;

import io.lumine.mythic.bukkit.MythicBukkit;

import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;

/** Jobs 11, 12, 14 and 15 with the MythicMobs and ModelEngine stand-in jars loaded beside the plug-in. */
class HooksTest extends StandInServer {

    /**
     * Both hook jars go into the plug-in list. The config pairs are written to config.yml before
     * the server starts, so they count from the first load.
     */
    private void startWithHooks(Object... config) throws Exception {
        start(List.of(jarOf(MythicBukkit.class), jarOf(ModelEngineAPI.class)), config);
    }

    /**
     * Locates the jar or class folder the class was loaded from through its code source, so the
     * test classpath itself supplies the hook plug-ins.
     */
    private static File jarOf(Class<?> type) throws URISyntaxException {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /**
     * Packs the bar display's joined text, first font and Y into one string, so a single
     * assertEquals checks all three. get(0) throws when the entity has no bar.
     */
    private String barOf(String handle) {
        TextDisplay bar = barsOf(handle).get(0);
        return text(bar) + " " + font(bar) + " " + bar.getLocation().getY();
    }

    @Test
    void infoAndDebugShowBothHooks() throws Exception {
        startWithHooks();
        String info = run("ahb info");
        assertTrue(info.contains("§7MythicMobs: §aDetected §7(v1.0.0)") && info.contains("§7ModelEngine: §aDetected §7(v1.0.0)"), info);
        String debug = run("ahb debug");
        assertTrue(debug.contains("§7MythicMobs hook: §aReady") && debug.contains("§7ModelEngine hook: §aReady"), debug);
    }

    @Test
    void mythicMobsShowTheirNamesAndFollowTheMythicRules() throws Exception {
        // The zombie entry on the vanilla blacklist does not hide these zombie-based MythicMobs,
        // while the ghoul entry on the MythicMobs blacklist hides k4. k2, the only one given true,
        // gets no bar until mob-types.mythicmobs-bosses is switched on.
        startWithHooks("mob-types.vanilla-blacklist", List.of("zombie"), "mythicmobs.blacklist", List.of("ghoul"),
            "height.custom", Map.of("MYTHIC:skeletonking", 2.0));
        run("join alice 0 64 0", "summon zombie k1 3 64 0", "mm k1 SkeletonKing false §6Skeleton King", "summon zombie k2 -3 64 0",
            "mm k2 Lich true §5Lich", "summon zombie k3 0 64 3", "mm k3 Imp false", "summon zombie k4 0 64 -3", "mm k4 Ghoul false",
            "damage k1 2 by alice", "damage k2 2 by alice", "damage k3 2 by alice", "damage k4 2 by alice");
        // The display name replaces the type name, and the § code is not part of the plain text.
        // The custom height of 2.0 puts this bar 1.5 above Imp's 66.45.
        assertEquals("Skeleton King\n\n\u0988\n  mobhealthbar:hud 67.95", barOf("k1"));
        // The look output shows that the colour code became gold styling on the name rather than
        // text.
        assertTrue(run("look").contains("  | Skeleton King <colour gold>"));
        // k3 has no display name, so its bar shows the mob id.
        assertEquals("Imp\n\n\u0988\n  mobhealthbar:hud 66.45", barOf("k3"));
        assertEquals(List.of(), barsOf("k2"));
        assertEquals(List.of(), barsOf("k4"));

        config("mob-types.mythicmobs-bosses", true, "display.show-mythic-name", false);
        run("ahb reload", "damage k2 2 by alice");
        // With show-mythic-name off, the name line is dropped and the text starts with a single
        // blank line.
        assertEquals("\n\u098A\n  mobhealthbar:hud 66.45", barOf("k2"));
        // Every entity here is a MythicMob and vanilla zombies are blacklisted, so turning
        // MythicMobs off leaves no display at all.
        config("mob-types.mythicmobs", false);
        run("ahb reload");
        assertEquals(List.of(), displays());
    }

    @Test
    void visibleRendererBonesRaiseTheBarAndModelHeightsReplaceTheExtra() throws Exception {
        startWithHooks();
        // m1 gets bones 4.2 and 2.0 above its feet, and m2 gets one at 1.0.
        run("join alice 0 64 0", "summon zombie m1 6 64 0", "meg m1 dragon 4.2 2.0", "summon zombie m2 -6 64 0", "meg m2 imp 1.0");
        Map<String, ModelBone> bones = ModelEngineAPI.getModeledEntity(entity("m2")).getModels().get("imp").getBones();
        // Each of these bones sits at 9.0 but changes one flag from the true, true, false pattern
        // that meg uses. m2's bar stays at the plain zombie height, so none of them count.
        bones.put("hidden", new ModelBone(entity("m2"), 9.0D, true, false, false));
        bones.put("helper", new ModelBone(entity("m2"), 9.0D, false, true, false));
        bones.put("faded", new ModelBone(entity("m2"), 9.0D, true, true, true));
        run("damage m1 1 by alice", "damage m2 1 by alice");
        // m1's highest bone, at 4.2, lifts the bar to 69.2 and selects the large font.
        assertEquals("Zombie\n\n\u0988\n  mobhealthbar:hud_large 69.2", barOf("m1"));
        assertEquals("Zombie\n\n\u0988\n  mobhealthbar:hud 66.45", barOf("m2"));

        // MODEL:dragon replaces m1's bone-based height, and ZOMBIE 0.0 lowers the plain zombie m2
        // by 0.5, from 66.45 to 65.95.
        config("height.custom", Map.of("MODEL:dragon", 3.0, "ZOMBIE", 0.0));
        // The teleport and the short wait let the update timer move the existing bars to their new
        // heights.
        run("ahb reload", "tp m1 10 64 0", "wait 0.1");
        assertEquals(71.2D, barsOf("m1").get(0).getLocation().getY(), 1.0E-9D);
        assertEquals(65.95D, barsOf("m2").get(0).getLocation().getY(), 1.0E-9D);
    }
}

/*
 * Stand-in for the Paper server (not the real one, and no Minecraft): worlds, online players, the
 * plug-in manager and the tick-driven scheduler, all in memory.
 */
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    /** The console's names for the entities it summoned. */
    public final Map<String, Entity> handles = new HashMap<>();
    /** Where the messages sent to players and the console are printed. */
    public final PrintStream out;

    /** Plug-in data folders go under root/plugins. */
    public Server(File root, PrintStream out) {
        this.out = out;
        pluginManager = new PluginManager(new File(root, "plugins"));
        Bukkit.setServer(this);
    }

    public String getName() {
        return "Paper stand-in";
    }

    public String getVersion() {
        return "1.0.0 (MC: 1.21.4)";
    }

    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Makes the world on first use. */
    public World getWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    public Entity getEntity(UUID id) {
        return worlds.values().stream().flatMap(world -> world.entities.stream())
            .filter(entity -> entity.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public Player getPlayerExact(String name) {
        return players.get(name);
    }

    public Player join(String name, Location at) {
        Player player = (Player) at.getWorld().spawnEntity(at, EntityType.PLAYER);
        player.setName(name);
        players.put(name, player);
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
        player.remove();
    }

    /** Refuses a world with players in it; otherwise fires the event, then takes out its entities. */
    public boolean unloadWorld(World world) {
        if (!world.getPlayers().isEmpty()) {
            return false;
        }
        pluginManager.callEvent(new WorldUnloadEvent(world));
        world.getEntities().forEach(Entity::remove);
        worlds.remove(world.getName());
        return true;
    }

    /** One server tick: runs the scheduler's due tasks. */
    public void tick() {
        scheduler.tick();
    }
}

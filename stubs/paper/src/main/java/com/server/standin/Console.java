/*
 * Stand-in for the Paper server's console (not the real server, and no Minecraft): loads the plug-in
 * jars named on its command line, enables them, ticks 20 times a second and runs the commands read
 * from standard input, one a line. A line that is none of its own commands runs as a plug-in
 * command, sent by the console, which holds every permission.
 */
package com.server.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.papermc.paper.entity.TeleportFlag;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.potion.PotionEffectType;

public final class Console implements CommandSender {
    private final Server server;
    private final PluginManager plugins;
    private boolean stopped;

    /** Loads and enables the plug-ins; root holds the plugins folder. */
    public Console(File root, List<File> pluginFiles, PrintStream out) throws Exception {
        server = new Server(root, out);
        plugins = server.getPluginManager();
        plugins.loadPlugins(pluginFiles);
        plugins.enablePlugins();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Console console = new Console(new File("."), Arrays.stream(args).map(File::new).toList(), out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The end of input stops the server all the same.
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        out.println("Ready; type commands, one a line.");
        while (!console.stopped) {
            // A line's command runs between ticks, and ticks happen here only when no line arrives
            // within 50 ms, unlike Paper, whose tick loop keeps its own 20-a-second pace.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                console.server.tick();
            } else {
                console.execute(line);
            }
        }
    }

    public Server getServer() {
        return server;
    }

    @Override
    public void sendMessage(String message) {
        server.out.println(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every permission is granted here, while Paper's console, though an operator, still lacks
        // any registered permission whose default is false.
        return true;
    }

    /** Runs one console line; a mistake in it is printed, and the server goes on. */
    public void execute(String line) {
        String[] a = line.trim().split(" +");
        try {
            switch (a[0]) {
                case "" -> { }
                case "stop" -> stop();
                case "tab" -> sendMessage(String.valueOf(plugins.tabComplete(this, rest(line, 1))));
                case "join" -> server.join(a[1], location(a, 2, null));
                case "quit" -> server.quit(player(a[1]));
                case "as" -> {
                    if (!plugins.dispatch(player(a[1]), rest(line, 2))) {
                        sendMessage("Unknown command: " + a[2]);
                    }
                }
                case "summon" -> {
                    Location at = location(a, 3, null);
                    server.handles.put(a[2], at.getWorld().spawnEntity(at, EntityType.valueOf(a[1].toUpperCase(Locale.ROOT))));
                }
                case "name" -> find(a[1]).customName(Component.text(rest(line, 2)));
                case "tp" -> {
                    Entity entity = find(a[1]);
                    // It walks there, so what it carries goes with it.
                    entity.teleport(location(a, 2, entity.getWorld()), TeleportFlag.EntityState.RETAIN_PASSENGERS);
                }
                case "damage" -> damage(a);
                case "target" -> {
                    Mob mob = (Mob) find(a[1]);
                    if (!plugins.callEvent(new EntityTargetLivingEntityEvent(mob, player(a[2]))).isCancelled()) {
                        mob.setTarget(player(a[2]));
                    }
                }
                case "effect" -> {
                    LivingEntity living = (LivingEntity) find(a[1]);
                    PotionEffectType type = PotionEffectType.valueOf(a[2].toUpperCase(Locale.ROOT));
                    if (a[3].equals("on")) {
                        living.addPotionEffect(type);
                    } else {
                        living.removePotionEffect(type);
                    }
                }
                case "kill" -> kill((LivingEntity) find(a[1]));
                case "unload" -> unload(a);
                case "wait" -> ticks((int) Math.round(Double.parseDouble(a[1]) * 20.0D));
                case "look" -> look();
                default -> {
                    if (!plugins.dispatch(this, line)) {
                        sendMessage("Unknown command: " + a[0]);
                    }
                }
            }
        } catch (RuntimeException ex) {
            sendMessage("Error: " + ex);
        }
    }

    private void stop() {
        plugins.disablePlugins();
        sendMessage("Stopped; " + displays().size() + " text display(s) left.");
        stopped = true;
    }

    /** The line less its first words. */
    private static String rest(String line, int words) {
        String text = line.stripLeading();
        for (int i = 0; i < words; i++) {
            text = text.substring(text.indexOf(' ') + 1).stripLeading();
        }
        return text;
    }

    /** x y z at a[from..from+2], then the world's name, else the given world, else "world". */
    private Location location(String[] a, int from, World world) {
        World in = a.length > from + 3 ? server.getWorld(a[from + 3]) : world != null ? world : server.getWorld("world");
        return new Location(in, Double.parseDouble(a[from]), Double.parseDouble(a[from + 1]), Double.parseDouble(a[from + 2]));
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    /** The entity the console summoned under that handle, else the online player of that name. */
    public Entity find(String handle) {
        Entity entity = server.handles.get(handle);
        return entity != null ? entity : player(handle);
    }

    /** Fires the event first; the damage is dealt only if no listener cancelled it. */
    private void damage(String[] a) {
        LivingEntity target = (LivingEntity) find(a[1]);
        double amount = Double.parseDouble(a[2]);
        Entity damager = a.length > 4 ? find(a[4]) : null;
        if (a.length > 4 && a[3].equals("arrow")) {
            Projectile arrow = (Projectile) damager.getWorld().spawnEntity(damager.getLocation(), EntityType.ARROW);
            arrow.setShooter((LivingEntity) damager);
            damager = arrow;
        }
        EntityDamageEvent event = plugins.callEvent(damager == null ? new EntityDamageEvent(target) : new EntityDamageByEntityEvent(damager, target));
        if (damager instanceof Projectile) {
            damager.remove();
        }
        if (!event.isCancelled()) {
            target.setHealth(Math.max(0.0D, target.getHealth() - amount));
            if (target.getHealth() <= 0.0D) {
                kill(target);
            }
        }
    }

    /** A player stays online, dead; anything else is removed after the event. */
    private void kill(LivingEntity entity) {
        entity.setHealth(0.0D);
        plugins.callEvent(new EntityDeathEvent(entity));
        if (!(entity instanceof Player)) {
            entity.remove();
        }
    }

    private void unload(String[] a) {
        World world = server.getWorld(a[2]);
        if (a[1].equals("world")) {
            sendMessage(server.unloadWorld(world) ? "Unloaded " + a[2] : "Players are in " + a[2]);
            return;
        }
        Chunk chunk = world.getChunkAt(Integer.parseInt(a[3]), Integer.parseInt(a[4]));
        plugins.callEvent(new ChunkUnloadEvent(chunk));
        Arrays.stream(chunk.getEntities()).filter(entity -> !(entity instanceof Player)).forEach(Entity::remove);
    }

    /** Runs ticks at 20 a second. */
    public void ticks(int count) {
        for (int i = 0; i < count; i++) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
            server.tick();
        }
    }

    /** Every text display in every world. */
    public List<TextDisplay> displays() {
        return server.getWorlds().stream().flatMap(world -> world.getEntities().stream())
            .filter(TextDisplay.class::isInstance).map(TextDisplay.class::cast).toList();
    }

    /** Prints every text display: where it is, what it rides, who sees it, its settings and its text line by line. */
    private void look() {
        List<TextDisplay> displays = displays();
        Map<Entity, String> names = new HashMap<>();
        server.handles.forEach((handle, entity) -> names.put(entity, handle));
        server.getOnlinePlayers().forEach(player -> names.put(player, player.getName()));
        displays.forEach(display -> names.put(display, "display " + (displays.indexOf(display) + 1)));
        for (TextDisplay display : displays) {
            Location at = display.getLocation();
            sendMessage(String.format(Locale.ROOT, "%s: %s %.2f %.2f %.2f, rides %s, seen by %s", names.get(display), at.getWorld().getName(),
                at.getX(), at.getY(), at.getZ(), display.getVehicle() == null ? "nothing" : names.getOrDefault(display.getVehicle(), "?"),
                at.getWorld().getPlayers().stream().filter(player -> player.canSee(display)).map(Player::getName).toList()));
            sendMessage("  settings " + display.settings);
            StringBuilder text = new StringBuilder();
            render(display.text(), null, null, text);
            for (String row : text.toString().split("\n", -1)) {
                sendMessage("  | " + row);
            }
        }
        sendMessage(displays.size() + " text display(s).");
    }

    /** Writes the text with each non-ASCII character as its code point and each part's font and colour after it. */
    private static void render(Component component, Key font, TextColor color, StringBuilder text) {
        Key partFont = component.style().font() != null ? component.style().font() : font;
        TextColor partColor = component.style().color() != null ? component.style().color() : color;
        if (component instanceof TextComponent part) {
            String[] rows = part.content().split("\n", -1);
            for (int i = 0; i < rows.length; i++) {
                if (i > 0) {
                    text.append('\n');
                }
                rows[i].codePoints().forEach(c -> text.append(c < 128 ? Character.toString(c) : String.format("U+%04X", c)));
                if (!rows[i].isEmpty() && (partFont != null || partColor != null)) {
                    text.append(" <").append(partFont == null ? "" : "font " + partFont.asString())
                        .append(partFont != null && partColor != null ? ", " : "")
                        .append(partColor == null ? "" : "colour " + (partColor instanceof NamedTextColor named ? named : partColor.asHexString())).append('>');
                }
            }
        }
        component.children().forEach(child -> render(child, partFont, partColor, text));
    }
}

package com.server.mobhealthbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.server.standin.Console;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs the stand-in server in a temporary folder, loading the plug-in from target/classes through its
 * plugin.yml as the server loads a jar, and types console lines into it.
 */
abstract class StandInServer {
    @TempDir
    Path root;
    Console console;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    Path configFile() {
        return root.resolve("plugins/AdvancedHealthBar/config.yml");
    }

    /** Sets config.yml keys, given as path and value pairs, in the file on disk (the bundled one at first). */
    @SuppressWarnings("unchecked")
    void config(Object... pathsAndValues) throws IOException {
        Path file = configFile();
        Files.createDirectories(file.getParent());
        Map<String, Object> yaml = new Yaml().load(Files.readString(Files.exists(file) ? file : Path.of("target/classes/config.yml")));
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            String[] keys = ((String) pathsAndValues[i]).split("\\.");
            Map<String, Object> section = yaml;
            for (int k = 0; k < keys.length - 1; k++) {
                section = (Map<String, Object>) section.computeIfAbsent(keys[k], ignored -> new LinkedHashMap<>());
            }
            section.put(keys[keys.length - 1], pathsAndValues[i + 1]);
        }
        Files.writeString(file, new Yaml().dump(yaml));
    }

    /** Starts the server with the plug-in and any other plug-in jars given, after setting the config keys given. */
    void start(List<File> otherPlugins, Object... config) throws Exception {
        if (config.length > 0) {
            config(config);
        }
        List<File> plugins = new ArrayList<>(List.of(new File("target/classes")));
        plugins.addAll(otherPlugins);
        console = new Console(root.toFile(), plugins, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    void start(Object... config) throws Exception {
        start(List.of(), config);
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) {
        output.reset();
        for (String line : lines) {
            console.execute(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    Entity entity(String handle) {
        return console.find(handle);
    }

    List<TextDisplay> displays() {
        return console.displays();
    }

    /** The displays riding the entity, the bar first, and for a mob bar the number riding that. */
    List<TextDisplay> barsOf(String handle) {
        Entity entity = entity(handle);
        List<TextDisplay> found = new ArrayList<>();
        for (TextDisplay display : displays()) {
            if (display.getVehicle() == entity || display.getVehicle() == null && display.getLocation().getX() == entity.getLocation().getX() && display.getLocation().getZ() == entity.getLocation().getZ()) {
                found.add(display);
                display.getPassengers().forEach(rider -> found.add((TextDisplay) rider));
            }
        }
        return found;
    }

    /** The display's text, every part joined. */
    static String text(TextDisplay display) {
        StringBuilder text = new StringBuilder();
        walk(display.text(), part -> text.append(part instanceof TextComponent plain ? plain.content() : ""));
        return text.toString();
    }

    /** The first font a part of the display's text names. */
    static String font(TextDisplay display) {
        List<String> fonts = new ArrayList<>();
        walk(display.text(), part -> {
            if (part.style().font() != null) {
                fonts.add(part.style().font().asString());
            }
        });
        return fonts.isEmpty() ? null : fonts.get(0);
    }

    private static void walk(Component component, Consumer<Component> visit) {
        visit.accept(component);
        component.children().forEach(child -> walk(child, visit));
    }
}

/*
 * Stand-in for the Paper API (not the real server): loads plug-ins from their plugin.yml, all in one
 * class loader, enables them after those they softdepend on, calls @EventHandler methods by
 * priority and runs the commands that the plug-ins name.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final File pluginsFolder;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final SharedLoader loader = new SharedLoader();

    public PluginManager(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    /** Reads a file from a plug-in jar, or from a folder laid out like one. */
    public static InputStream open(File plugin, String name) throws IOException {
        return plugin.isDirectory() ? new FileInputStream(new File(plugin, name)) : new URL("jar:" + plugin.toURI() + "!/" + name).openStream();
    }

    public void loadPlugins(List<File> files) throws Exception {
        for (File file : files) {
            // All jars share one class loader here, whereas Paper gives each plug-in its own
            // loader.
            loader.add(file.toURI().toURL());
        }
        for (File file : files) {
            PluginDescriptionFile description;
            try (InputStream in = open(file, "plugin.yml")) {
                description = new PluginDescriptionFile(in);
            }
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.initialize(description, file, new File(pluginsFolder, description.getName()));
            plugins.put(description.getName(), plugin);
            description.getCommands().forEach((name, settings) -> {
                Command command = new Command(name, plugin);
                commands.put(name.toLowerCase(Locale.ROOT), command);
                if (settings != null && settings.get("aliases") instanceof List<?> aliases) {
                    aliases.forEach(alias -> commands.put(String.valueOf(alias).toLowerCase(Locale.ROOT), command));
                }
            });
        }
    }

    /** Each plug-in is enabled once the loaded plug-ins it softdepends on are. */
    public void enablePlugins() {
        List<JavaPlugin> waiting = new ArrayList<>(plugins.values());
        while (!waiting.isEmpty()) {
            JavaPlugin next = waiting.stream()
                .filter(plugin -> plugin.getDescription().getSoftDepend().stream().noneMatch(name -> waiting.contains(plugins.get(name))))
                .findFirst().orElse(waiting.get(0));
            waiting.remove(next);
            try {
                next.setEnabled(true);
            } catch (RuntimeException | LinkageError ex) {
                Logger.getLogger("Server").log(Level.SEVERE, "Error enabling " + next.getName(), ex);
            }
        }
    }

    /**
     * Unlike Paper, disabling leaves the plug-in's event handlers registered and does not cancel
     * its scheduled tasks.
     */
    public void disablePlugins() {
        List<JavaPlugin> enabled = new ArrayList<>(plugins.values());
        for (int i = enabled.size() - 1; i >= 0; i--) {
            enabled.get(i).setEnabled(false);
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, and the plug-in argument is ignored; Bukkit also finds
        // non-public handlers and refuses a disabled plug-in.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(listener, method, handler));
            }
        }
    }

    /** Runs the handlers by priority; one that ignores cancelled events skips a cancelled one. */
    public <T extends Event> T callEvent(T event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Handler handler : List.copyOf(handlers)) {
                if (handler.info.priority() == priority && handler.method.getParameterTypes()[0].isInstance(event)
                    && !(handler.info.ignoreCancelled() && event.isCancelled())) {
                    try {
                        handler.method.invoke(handler.listener, event);
                    } catch (IllegalAccessException | InvocationTargetException ex) {
                        Logger.getLogger("Server").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), ex);
                    }
                }
            }
        }
        return event;
    }

    /** Runs a plug-in command line; false when no plug-in has that command. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            return false;
        }
        // The result of onCommand is ignored; Bukkit would send the command's usage message when
        // it returns false.
        command.getPlugin().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** The completions for the last word of a command line, which may be empty. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.stripLeading().split(" ", -1);
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        List<String> completions = command == null || words.length < 2 ? null
            : command.getPlugin().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        // A null from the plug-in gives no completions here, while Bukkit would offer online
        // player names.
        return completions == null ? List.of() : completions;
    }

    private record Handler(Listener listener, Method method, EventHandler info) {
    }

    /** One class loader for every plug-in, so that one can find another's classes. */
    private static final class SharedLoader extends URLClassLoader {
        SharedLoader() {
            super(new URL[0], PluginManager.class.getClassLoader());
        }

        void add(URL url) {
            addURL(url);
        }
    }
}

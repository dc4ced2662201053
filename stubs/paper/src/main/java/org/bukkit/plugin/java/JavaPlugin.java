/* Stand-in for the Paper API (not the real server): the base of a plug-in's main class, with its data folder and config.yml. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File file;
    private File dataFolder;
    private YamlConfiguration config;
    private boolean enabled;

    /** Called by the plug-in manager right after it makes the main class. */
    public final void initialize(PluginDescriptionFile description, File file, File dataFolder) {
        this.description = description;
        this.file = file;
        this.dataFolder = dataFolder;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public final Logger getLogger() {
        return Logger.getLogger(getName());
    }

    /** Writes the jar's config.yml to the data folder only when none is there. */
    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) {
            return;
        }
        dataFolder.mkdirs();
        // A jar without config.yml is only logged here; Paper's saveResource would throw
        // IllegalArgumentException.
        try (InputStream in = PluginManager.open(file, "config.yml")) {
            Files.copy(in, target.toPath());
        } catch (IOException ex) {
            getLogger().severe("Could not save config.yml: " + ex);
        }
    }

    public YamlConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Unlike Paper, the jar's config.yml is not set as defaults, so keys missing from the file
        // stay unset.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException ex) {
            getLogger().severe("Could not save config.yml: " + ex);
        }
    }
}

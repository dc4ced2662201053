/* Stand-in for the Paper API (not the real server): a loaded plug-in. */
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    boolean isEnabled();
}

/* Stand-in for the Paper API (not the real server): a player sees every entity it has not been told to hide, and holds no permission. */
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class Player extends LivingEntity implements CommandSender {
    private String name;
    private final Set<Entity> hidden = new HashSet<>();

    /** Set once, when the player joins. */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean canSee(Entity entity) {
        return !hidden.contains(entity);
    }

    public void hideEntity(Plugin plugin, Entity entity) {
        hidden.add(entity);
    }

    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().out.println("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return false;
    }
}

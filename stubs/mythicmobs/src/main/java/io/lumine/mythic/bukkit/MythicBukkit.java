/*
 * Stand-in for the MythicMobs plug-in (not the real one): its mob manager, and a console command
 * `mm <entity> <internalName> <bossbar true|false> [display name]` that makes a summoned entity an
 * active mythic mob of that type.
 */
package io.lumine.mythic.bukkit;

import java.util.Arrays;

import io.lumine.mythic.api.mobs.MythicMob;
import io.lumine.mythic.core.mobs.ActiveMob;
import io.lumine.mythic.core.mobs.MobExecutor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

public class MythicBukkit extends JavaPlugin {
    private static MythicBukkit instance;
    private final MobExecutor mobManager = new MobExecutor();

    public static MythicBukkit inst() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
    }

    public MobExecutor getMobManager() {
        return mobManager;
    }

    /** The display name is kept as typed, section-sign colour codes included. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Entity entity = args.length < 3 ? null : Bukkit.getServer().handles.get(args[0]);
        if (entity == null) {
            sender.sendMessage("Usage: mm <entity> <internalName> <bossbar true|false> [display name]");
            return true;
        }
        String displayName = args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : null;
        mobManager.register(entity.getUniqueId(), new ActiveMob(new MythicMob(args[1], Boolean.parseBoolean(args[2])), displayName));
        sender.sendMessage(args[0] + " is now the mythic mob " + args[1]);
        return true;
    }
}

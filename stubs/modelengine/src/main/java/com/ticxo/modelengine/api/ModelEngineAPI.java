/*
 * Stand-in for the ModelEngine plug-in (not the real one): the modeled entities, and a console
 * command `meg <entity> <blueprint> <height>...` that gives a summoned entity a model of that
 * blueprint with one visible renderer bone per height, that far above its feet.
 */
package com.ticxo.modelengine.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.ticxo.modelengine.api.generator.blueprint.ModelBlueprint;
import com.ticxo.modelengine.api.model.ActiveModel;
import com.ticxo.modelengine.api.model.ModeledEntity;
import com.ticxo.modelengine.api.model.bone.ModelBone;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

public class ModelEngineAPI extends JavaPlugin {
    private static ModelEngineAPI instance;
    private final Map<UUID, ModeledEntity> modeledEntities = new HashMap<>();

    @Override
    public void onEnable() {
        instance = this;
    }

    /** Null for an entity without a model. */
    public static ModeledEntity getModeledEntity(Entity entity) {
        return instance.modeledEntities.get(entity.getUniqueId());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Entity entity = args.length < 3 ? null : Bukkit.getServer().handles.get(args[0]);
        if (entity == null) {
            sender.sendMessage("Usage: meg <entity> <blueprint> <height>...");
            return true;
        }
        ActiveModel model = new ActiveModel(new ModelBlueprint(args[1]));
        for (int i = 2; i < args.length; i++) {
            model.getBones().put("bone" + (i - 1), new ModelBone(entity, Double.parseDouble(args[i]), true, true, false));
        }
        modeledEntities.computeIfAbsent(entity.getUniqueId(), id -> new ModeledEntity()).getModels().put(args[1], model);
        sender.sendMessage(args[0] + " now wears the model " + args[1]);
        return true;
    }
}

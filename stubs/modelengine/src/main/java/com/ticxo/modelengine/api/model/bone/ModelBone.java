/* Stand-in for the ModelEngine plug-in (not the real one): a bone a fixed height above its entity's feet, moving with it. */
package com.ticxo.modelengine.api.model.bone;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public class ModelBone {
    private final Entity entity;
    private final double height;
    private final boolean renderer;
    private final boolean visible;
    private final boolean effectivelyInvisible;

    public ModelBone(Entity entity, double height, boolean renderer, boolean visible, boolean effectivelyInvisible) {
        this.entity = entity;
        this.height = height;
        this.renderer = renderer;
        this.visible = visible;
        this.effectivelyInvisible = effectivelyInvisible;
    }

    public Location getLocation() {
        Location feet = entity.getLocation();
        return new Location(feet.getWorld(), feet.getX(), feet.getY() + height, feet.getZ());
    }

    public boolean isRenderer() {
        return renderer;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEffectivelyInvisible() {
        return effectivelyInvisible;
    }
}

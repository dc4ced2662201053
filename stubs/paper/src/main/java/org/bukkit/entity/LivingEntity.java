/* Stand-in for the Paper API (not the real server): an entity with health, max health and potion effects. */
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public class LivingEntity extends Entity implements ProjectileSource {
    private double health;
    private final Set<PotionEffectType> effects = new HashSet<>();

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        this.health = health;
    }

    /** MAX_HEALTH is the only attribute: the type's max health. */
    public AttributeInstance getAttribute(Attribute attribute) {
        return () -> getType().maxHealth;
    }

    @Override
    public boolean isDead() {
        return super.isDead() || health <= 0.0D;
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.contains(type);
    }

    public void addPotionEffect(PotionEffectType type) {
        effects.add(type);
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }
}

/* Stand-in for the Paper API (not the real server): the types the console can summon, with Minecraft's hitbox height and max health. */
package org.bukkit.entity;

import org.bukkit.Location;

public enum EntityType {
    ZOMBIE(Mob.class, 1.95D, 20.0D),
    SKELETON(Mob.class, 1.99D, 20.0D),
    IRON_GOLEM(Mob.class, 2.7D, 100.0D),
    GHAST(Mob.class, 4.0D, 10.0D),
    GIANT(Mob.class, 12.0D, 100.0D),
    WITHER(Mob.class, 3.5D, 300.0D),
    ENDER_DRAGON(Mob.class, 8.0D, 200.0D),
    COW(Animals.class, 1.4D, 10.0D),
    BAT(Ambient.class, 0.9D, 6.0D),
    SQUID(WaterMob.class, 0.8D, 10.0D),
    ARMOR_STAND(LivingEntity.class, 1.975D, 20.0D),
    PLAYER(Player.class, 1.8D, 20.0D),
    ARROW(Projectile.class, 0.5D, 0.0D),
    TEXT_DISPLAY(TextDisplay.class, 0.0D, 0.0D);

    private final Class<? extends Entity> entityClass;
    final double height;
    final double maxHealth;

    EntityType(Class<? extends Entity> entityClass, double height, double maxHealth) {
        this.entityClass = entityClass;
        this.height = height;
        this.maxHealth = maxHealth;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    /** A new entity of this type at the location, at full health, not yet in its world. */
    public Entity create(Location location) {
        try {
            Entity entity = entityClass.getDeclaredConstructor().newInstance();
            entity.place(this, location);
            if (entity instanceof LivingEntity living) {
                living.setHealth(maxHealth);
            }
            return entity;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}

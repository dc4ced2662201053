/* Stand-in for the Paper API (not the real server): a world is a list of entities in memory. */
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class World {
    private final String name;
    /** The live list; getEntities hands out copies. */
    public final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public List<Player> getPlayers() {
        return entities.stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type.getEntityClass(), type, entity -> { });
    }

    /** The consumer runs before the entity enters the world. */
    public <T extends Entity> T spawn(Location location, Class<T> kind, Consumer<? super T> setup) {
        EntityType type = Arrays.stream(EntityType.values()).filter(value -> value.getEntityClass() == kind).findFirst().orElseThrow();
        return spawn(location, kind, type, setup);
    }

    private <T extends Entity> T spawn(Location location, Class<T> kind, EntityType type, Consumer<? super T> setup) {
        T entity = kind.cast(type.create(location));
        setup.accept(entity);
        entities.add(entity);
        return entity;
    }

    public Chunk getChunkAt(int x, int z) {
        return new Chunk(this, x, z);
    }
}

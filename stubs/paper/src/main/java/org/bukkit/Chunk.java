/* Stand-in for the Paper API (not the real server): a 16 x 16 block column of a world. */
package org.bukkit;

import org.bukkit.entity.Entity;

public record Chunk(World world, int x, int z) {
    public Entity[] getEntities() {
        return world.entities.stream().filter(entity -> (int) Math.floor(entity.getLocation().getX()) >> 4 == x
            && (int) Math.floor(entity.getLocation().getZ()) >> 4 == z).toArray(Entity[]::new);
    }
}

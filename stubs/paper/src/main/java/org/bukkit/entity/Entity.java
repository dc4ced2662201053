/* Stand-in for the Paper API (not the real server): an entity in memory; a passenger sits at its vehicle's location. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import io.papermc.paper.entity.TeleportFlag;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private EntityType type;
    private Location location;
    private boolean removed;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private Component customName;
    /** Every setting a plug-in gave this entity, by name, as the console's look prints them. */
    public final Map<String, Object> settings = new LinkedHashMap<>();

    void place(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return vehicle != null ? vehicle.getLocation() : location.clone();
    }

    public double getHeight() {
        return type.height;
    }

    public boolean isDead() {
        return removed;
    }

    public boolean isValid() {
        return !isDead();
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        customName = name;
    }

    /** The custom name's text, else the type's name, such as "Ender Dragon". */
    public String getName() {
        if (customName instanceof TextComponent text) {
            return text.content();
        }
        return Arrays.stream(type.name().split("_"))
            .map(word -> word.charAt(0) + word.substring(1).toLowerCase(Locale.ROOT)).collect(Collectors.joining(" "));
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    public boolean addPassenger(Entity passenger) {
        if (passenger == this || passenger.vehicle == this) {
            return false;
        }
        if (passenger.vehicle != null) {
            passenger.vehicle.removePassenger(passenger);
        }
        passenger.vehicle = this;
        passengers.add(passenger);
        return true;
    }

    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) {
            return false;
        }
        passenger.location = getLocation();
        passenger.vehicle = null;
        return true;
    }

    /** As on Paper, an entity that carries passengers stays put unless RETAIN_PASSENGERS is given; then they move along. */
    public boolean teleport(Location to, TeleportFlag... flags) {
        if (!passengers.isEmpty() && !Arrays.asList(flags).contains(TeleportFlag.EntityState.RETAIN_PASSENGERS)) {
            return false;
        }
        location = to.clone();
        return true;
    }

    /** Takes the entity out of its world; its passengers are set down where it stood. */
    public void remove() {
        removed = true;
        getWorld().entities.remove(this);
        if (vehicle != null) {
            vehicle.removePassenger(this);
        }
        getPassengers().forEach(this::removePassenger);
    }

    public void setPersistent(boolean persistent) {
        settings.put("persistent", persistent);
    }

    public void setInvulnerable(boolean invulnerable) {
        settings.put("invulnerable", invulnerable);
    }

    public void setSilent(boolean silent) {
        settings.put("silent", silent);
    }

    public void setGravity(boolean gravity) {
        settings.put("gravity", gravity);
    }
}

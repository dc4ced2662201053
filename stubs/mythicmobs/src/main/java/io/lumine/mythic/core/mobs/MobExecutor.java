/* Stand-in for the MythicMobs plug-in (not the real one): the active mythic mobs by entity. */
package io.lumine.mythic.core.mobs;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class MobExecutor {
    private final Map<UUID, ActiveMob> activeMobs = new HashMap<>();

    public Optional<ActiveMob> getActiveMob(UUID entityId) {
        return Optional.ofNullable(activeMobs.get(entityId));
    }

    public void register(UUID entityId, ActiveMob mob) {
        activeMobs.put(entityId, mob);
    }
}

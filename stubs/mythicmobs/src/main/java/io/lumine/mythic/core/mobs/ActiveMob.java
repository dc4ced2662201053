/* Stand-in for the MythicMobs plug-in (not the real one): one entity that is a mythic mob. */
package io.lumine.mythic.core.mobs;

import io.lumine.mythic.api.mobs.MythicMob;

public class ActiveMob {
    private final MythicMob type;
    private final String displayName;

    public ActiveMob(MythicMob type, String displayName) {
        this.type = type;
        this.displayName = displayName;
    }

    public MythicMob getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }
}

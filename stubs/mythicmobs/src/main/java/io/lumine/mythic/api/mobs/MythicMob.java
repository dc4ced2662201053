/* Stand-in for the MythicMobs plug-in (not the real one): a mythic mob type. */
package io.lumine.mythic.api.mobs;

public class MythicMob {
    private final String internalName;
    private final boolean bossBar;

    public MythicMob(String internalName, boolean bossBar) {
        this.internalName = internalName;
        this.bossBar = bossBar;
    }

    public String getInternalName() {
        return internalName;
    }

    public boolean usesBossBar() {
        return bossBar;
    }
}

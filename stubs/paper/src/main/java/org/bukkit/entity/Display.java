/* Stand-in for the Paper API (not the real server): a display entity keeps the settings it is given. */
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public class Display extends Entity {
    public void setBillboard(Billboard billboard) {
        settings.put("billboard", billboard);
    }

    public void setViewRange(float range) {
        settings.put("view-range", range);
    }

    public void setTransformation(Transformation transformation) {
        settings.put("translation", transformation.translation());
    }

    public void setTeleportDuration(int ticks) {
        settings.put("teleport-duration", ticks);
    }

    public enum Billboard {
        CENTER
    }
}

/* Stand-in for the Paper API (not the real server): the teleport flag the plug-in passes. */
package io.papermc.paper.entity;

public interface TeleportFlag {
    enum EntityState implements TeleportFlag {
        /** Teleports an entity together with the passengers it carries. */
        RETAIN_PASSENGERS
    }
}

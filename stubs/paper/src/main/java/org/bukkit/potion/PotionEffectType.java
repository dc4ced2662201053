/* Stand-in for the Paper API (not the real server): the one effect the plug-in tests for. */
package org.bukkit.potion;

public enum PotionEffectType {
    INVISIBILITY
}

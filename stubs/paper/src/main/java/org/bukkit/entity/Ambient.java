/* Stand-in for the Paper API (not the real server): a kind of mob the plug-in tells apart. */
package org.bukkit.entity;

public class Ambient extends Mob {
}

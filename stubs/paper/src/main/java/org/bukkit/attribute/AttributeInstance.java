/* Stand-in for the Paper API (not the real server): an attribute's value on one entity. */
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}

/* Stand-in for the Paper API (not the real server): a map of settings read by dotted paths; nested maps are sections. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class here; in Bukkit, ConfigurationSection is an interface.
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    protected void putAll(Map<?, ?> map) {
        map.forEach((key, value) -> values.put(String.valueOf(key), wrap(value)));
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return map;
    }

    private static Object wrap(Object value) {
        if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = new ConfigurationSection();
            section.putAll(map);
            return section;
        }
        return value;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection section ? section.get(path.substring(dot + 1)) : null;
    }

    /** A null value removes the key; a path into a missing section is ignored. */
    public void set(String path, Object value) {
        // Bukkit's memory sections create the missing parent sections on set, where this stub
        // drops the value.
        int dot = path.lastIndexOf('.');
        ConfigurationSection section = dot < 0 ? this : getConfigurationSection(path.substring(0, dot));
        if (section == null) {
            return;
        }
        if (value == null) {
            section.values.remove(path.substring(dot + 1));
        } else {
            section.values.put(path.substring(dot + 1), wrap(value));
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** With deep set, the paths of every depth, sections included. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0.0D);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    /** The list's text, number and true/false entries as text; anything else is left out. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> items) {
            for (Object item : items) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean) {
                    list.add(String.valueOf(item));
                }
            }
        }
        return list;
    }
}

// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection: values read from YAML, by paths split at dots.
package org.bukkit.configuration;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values == null ? Map.of() : values;
    }

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            // A key YAML parsed as a number or boolean is not found by its text here, unlike
            // Bukkit, which stores keys as strings.
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }

    /** The keys directly below this section (deep listing is not stood in). */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.keySet().forEach(key -> keys.add(String.valueOf(key)));
        return keys;
    }
}

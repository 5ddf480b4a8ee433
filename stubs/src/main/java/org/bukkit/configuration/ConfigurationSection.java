// Stand-in for the server API: YAML values under dotted paths, as in config.yml.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    private final Map<String, Object> values;

    public ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * Nested sections come back here as plain maps; Bukkit returns them as ConfigurationSection
     * objects.
     */
    public Object get(String path) {
        Object value = values;

        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) {
                return null;
            }

            value = map.get(key);
        }

        return value;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /**
     * Creates the sections on the way; null deletes the key.
     */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> map = values;

        for (int i = 0; i < keys.length - 1; i++) {
            Object child = map.get(keys[i]);

            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }

                child = new LinkedHashMap<String, Object>();
                map.put(keys[i], child);
            }

            map = (Map<String, Object>) child;
        }

        if (value == null) {
            map.remove(keys[keys.length - 1]);
        } else {
            map.put(keys[keys.length - 1], value);
        }
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : String.valueOf(value);
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();

        // Only maps and nulls are left out here; Bukkit keeps just strings and primitive values.
        if (get(path) instanceof List<?> list) {
            list.stream().filter(item -> item != null && !(item instanceof Map)).forEach(item -> result.add(String.valueOf(item)));
        }

        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();

        if (get(path) instanceof List<?> list) {
            list.stream().filter(item -> item instanceof Map).forEach(item -> result.add((Map<?, ?>) item));
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection((Map<String, Object>) map) : null;
    }

    // Only the keys of this level are listed; deep is not asked for.
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }
}

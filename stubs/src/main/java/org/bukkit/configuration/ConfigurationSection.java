// Stand-in for the Paper API's ConfigurationSection: dotted paths over nested maps read from YAML.
package org.bukkit.configuration;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    private final Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /** The keys of this section; with deep, also the paths of every nested key. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            keys.add(key);
            if (deep && entry.getValue() instanceof Map<?, ?> child) {
                new ConfigurationSection(child).getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        }
        return keys;
    }

    protected Object get(String path) {
        Object value = values;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) {
                return null;
            }
            value = map.get(part);
        }
        return value;
    }
}

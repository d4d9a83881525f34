// Stand-in for the Bukkit API's ConfigurationSection: a tree of values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    /**
     * An empty path gives the section itself in Bukkit but only an empty key lookup here.
     */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1)) : null;
    }

    /** A null value removes the path; a map becomes a section. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value instanceof Map<?, ?> m ? new ConfigurationSection().fill(m) : value);
            return;
        }
        String head = path.substring(0, dot);
        if (!(map.get(head) instanceof ConfigurationSection)) {
            if (value == null) return;
            map.put(head, new ConfigurationSection());
        }
        ((ConfigurationSection) map.get(head)).set(path.substring(dot + 1), value);
    }

    protected ConfigurationSection fill(Map<?, ?> values) {
        values.forEach((k, v) -> set(String.valueOf(k), v));
        return this;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = new ConfigurationSection().fill(values);
        set(path, section);
        return section;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    /** A new list that the caller may change; scalars are turned into text. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object v : values) {
                if (v instanceof String || v instanceof Number || v instanceof Boolean) list.add(String.valueOf(v));
            }
        }
        return list;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object v : values) {
                if (v instanceof Map<?, ?> m) list.add(m);
            }
        }
        return list;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /**
     * Bukkit with deep set also lists nested paths such as a.b; this stub ignores deep and gives
     * only this section's own keys.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(map.keySet());
    }

    /**
     * Deep is ignored here too, so nested sections come back as sections.
     */
    public Map<String, Object> getValues(boolean deep) {
        return new LinkedHashMap<>(map);
    }

    /** Plain nested maps, for writing out. */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> plain = new LinkedHashMap<>();
        map.forEach((k, v) -> plain.put(k, v instanceof ConfigurationSection s ? s.toPlainMap() : v));
        return plain;
    }
}

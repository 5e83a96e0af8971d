// Stand-in for Bukkit's ConfigurationSection: nested maps of values, addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    protected final Map<String, Object> data = new LinkedHashMap<>();

    /** Top-level keys in file order; only the shallow form is offered. */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(data.keySet());
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return data.get(path);
        return data.get(path.substring(0, dot)) instanceof ConfigurationSection child
                ? child.get(path.substring(dot + 1)) : null;
    }

    /** Sets a value; a dotted path makes the sections on its way, a null value removes the key. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) data.remove(path);
            else data.put(path, value instanceof Map<?, ?> map ? fromMap(map) : value);
            return;
        }
        String head = path.substring(0, dot);
        // A null value on a dotted path still creates the missing sections here, unlike Bukkit,
        // which returns without creating them.
        if (!(data.get(head) instanceof ConfigurationSection)) data.put(head, new ConfigurationSection());
        ((ConfigurationSection) data.get(head)).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : String.valueOf(value);
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0L);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    /** The numbers of a list as doubles; other entries are left out. */
    public List<Double> getDoubleList(String path) {
        List<Double> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            // Numeric strings and characters are dropped in this stub, unlike Bukkit, which parses
            // strings and converts characters into doubles.
            for (Object o : list) if (o instanceof Number n) out.add(n.doubleValue());
        }
        return out;
    }

    protected static ConfigurationSection fromMap(Map<?, ?> map) {
        ConfigurationSection section = new ConfigurationSection();
        map.forEach((k, v) -> section.set(String.valueOf(k), v));
        return section;
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        data.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }
}

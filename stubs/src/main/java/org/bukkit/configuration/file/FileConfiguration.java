// Stand-in for the Bukkit API (not the real library).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

/** Nested maps addressed by dotted paths; getters fall back to the defaults. */
public abstract class FileConfiguration {
    private final Map<String, Object> root = new LinkedHashMap<>();
    private volatile FileConfiguration defaults;

    public Object get(String path) {
        FileConfiguration d = defaults;
        return get(path, d == null ? null : d.get(path));
    }

    /** The value set in this configuration, or {@code def}. */
    public synchronized Object get(String path, Object def) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        // A section comes back as a plain map here, where Bukkit returns a ConfigurationSection.
        return value != null ? value : def;
    }

    public String getString(String path) { return Objects.toString(get(path), null); }
    public String getString(String path, String def) { return Objects.toString(get(path, null), def); }
    public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }
    public int getInt(String path, int def) { return get(path, null) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }
    public double getDouble(String path, double def) {
        return get(path, null) instanceof Number n ? n.doubleValue() : def;
    }
    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }
    public boolean getBoolean(String path, boolean def) { return get(path, null) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Turns every non-null element into text here, maps and lists included, while Bukkit
            // keeps only strings and primitive wrapper values.
            list.stream().filter(Objects::nonNull).forEach(e -> result.add(e.toString()));
        }
        return result;
    }

    /** Set in this configuration itself; defaults do not count. */
    public boolean isSet(String path) { return get(path, null) != null; }

    /** Sets the value, creating the sections on the way; null removes it. */
    @SuppressWarnings("unchecked")
    public synchronized void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> map = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(map.get(keys[i]) instanceof Map)) {
                if (value == null) return;
                map.put(keys[i], new LinkedHashMap<String, Object>());
            }
            map = (Map<String, Object>) map.get(keys[i]);
        }
        if (value == null) {
            map.remove(keys[keys.length - 1]);
        } else {
            map.put(keys[keys.length - 1], copy(value));
        }
    }

    public synchronized void addDefault(String path, Object value) {
        if (defaults == null) defaults = new YamlConfiguration();
        defaults.set(path, value);
    }

    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    public void save(File file) throws IOException {
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    synchronized void replace(Map<?, ?> data) {
        root.clear();
        data.forEach((k, v) -> root.put(String.valueOf(k), copy(v)));
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> values(boolean withDefaults) {
        Map<String, Object> values;
        synchronized (this) {
            values = (Map<String, Object>) copy(root);
        }
        FileConfiguration d = defaults;
        if (withDefaults && d != null) merge(values, d.values(true));
        return values;
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        from.forEach((key, value) -> {
            Object have = into.putIfAbsent(key, value);
            if (have instanceof Map && value instanceof Map) {
                merge((Map<String, Object>) have, (Map<String, Object>) value);
            }
        });
    }

    static Object copy(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((k, v) -> result.put(String.valueOf(k), copy(v)));
            return result;
        }
        if (value instanceof List<?> list) return new ArrayList<>(list.stream().map(FileConfiguration::copy).toList());
        return value;
    }
}

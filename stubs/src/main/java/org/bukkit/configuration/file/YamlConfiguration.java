// Stand-in for the Bukkit API (not the real library).
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    @Override public String saveToString() {
        StringBuilder out = new StringBuilder();
        String header = options.header();
        if (header != null) {
            for (String line : header.split("\n", -1)) {
                out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            out.append('\n');
        }
        Map<String, Object> values = values(options.copyDefaults());
        if (!values.isEmpty()) {
            DumperOptions dump = new DumperOptions();
            dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            dump.setAllowUnicode(true);
            out.append(new Yaml(dump).dump(values));
        }
        return out.toString();
    }

    /** The file's configuration; an empty one when the file is missing or cannot be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        try {
            return loadConfiguration(Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader in = reader) {
            // A top level that is not a map leaves the configuration empty without a message,
            // where Bukkit reports it as invalid.
            if (new Yaml(new SafeConstructor(new LoaderOptions())).load(in) instanceof Map<?, ?> map) {
                config.replace(map);
            }
        } catch (IOException | YAMLException e) {
            System.err.println("Cannot read a YAML configuration: " + e);
        }
        return config;
    }
}

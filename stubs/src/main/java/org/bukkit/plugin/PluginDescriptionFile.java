// Stand-in for the Bukkit API (not the real library).
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name, version, main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream in) {
        Object data = new Yaml(new SafeConstructor(new LoaderOptions()))
                .load(new InputStreamReader(in, StandardCharsets.UTF_8));
        if (!(data instanceof Map<?, ?> map)
                || map.get("name") == null || map.get("version") == null || map.get("main") == null) {
            // Bukkit throws the checked InvalidDescriptionException instead and also checks which
            // characters the name uses; this stub only checks that the three keys are present.
            throw new IllegalArgumentException("plugin.yml needs a name, a version and a main class");
        }
        name = map.get("name").toString();
        version = map.get("version").toString();
        main = map.get("main").toString();
        if (map.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, spec) -> {
                Map<String, Object> entries = new LinkedHashMap<>();
                if (spec instanceof Map<?, ?> m) m.forEach((k, v) -> entries.put(String.valueOf(k), v));
                commands.put(String.valueOf(command), Collections.unmodifiableMap(entries));
            });
        }
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }

    public Map<String, Map<String, Object>> getCommands() { return Collections.unmodifiableMap(commands); }
}

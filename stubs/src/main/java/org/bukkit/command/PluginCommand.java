// Stand-in for the Bukkit API (not the real library).
package org.bukkit.command;

import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private volatile CommandExecutor executor;
    private volatile TabCompleter completer;

    /**
     * Takes the description, usage and aliases from a spec map, whereas Bukkit's constructor takes
     * only a name and the owning plug-in.
     */
    public PluginCommand(String name, Map<String, Object> spec, Plugin owner) {
        super(name, String.valueOf(spec.getOrDefault("description", "")),
                String.valueOf(spec.getOrDefault("usage", "/<command>")), aliases(spec.get("aliases")));
        this.owner = owner;
    }

    private static List<String> aliases(Object value) {
        if (value instanceof List<?> list) return list.stream().map(String::valueOf).toList();
        return value == null ? List.of() : List.of(value.toString());
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    /** The executor set, or the owning plug-in. */
    public CommandExecutor getExecutor() { return executor != null ? executor : owner; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public TabCompleter getTabCompleter() { return completer; }
    public Plugin getPlugin() { return owner; }
}

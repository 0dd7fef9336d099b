// Stand-in for the Bukkit API (not the real library).
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.*;
import org.bukkit.Server;
import org.bukkit.command.*;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A plug-in's main class; the server calls init, then setEnabled. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private volatile boolean enabled;
    private FileConfiguration config;

    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
        if (this.server != null) throw new IllegalStateException(getName() + " is already initialised");
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        String name = description.getName();
        logger = new Logger(name, null) { }; // not registered: every server gets its own
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                String thrown = r.getThrown() == null ? "" : ": " + r.getThrown();
                server.getConsoleSender().sendMessage("[" + r.getLevel() + "] [" + name + "] "
                        + new SimpleFormatter().formatMessage(r) + thrown);
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        description.getCommands().forEach((label, spec) -> {
            PluginCommand command = new PluginCommand(label, spec, this);
            // Commands are found here only by lowercased label or alias, whereas Bukkit's
            // getCommand also tries the plug-in name, a colon and the label.
            commands.putIfAbsent(label.toLowerCase(Locale.ROOT), command);
            command.getAliases().forEach(a -> commands.putIfAbsent(a.toLowerCase(Locale.ROOT), command));
        });
    }

    /** Called by the server: enable, then onEnable; or onDisable, then disable. */
    public final void setEnabled(boolean enable) {
        if (enable && !enabled) {
            enabled = true;
            onEnable();
        } else if (!enable && enabled) {
            // onDisable runs while isEnabled is still true, whereas Bukkit's JavaPlugin clears the
            // flag first, so there isEnabled is already false inside onDisable.
            try {
                onDisable();
            } finally {
                enabled = false;
            }
        }
    }

    @Override public Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public String getName() { return description.getName(); }
    @Override public boolean isEnabled() { return enabled; }
    private File configFile() { return new File(dataFolder, "config.yml"); }

    /** config.yml of the data folder, with the plug-in's config.yml resource as defaults. */
    @Override public synchronized FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public synchronized void reloadConfig() {
        YamlConfiguration fresh = YamlConfiguration.loadConfiguration(configFile());
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            fresh.setDefaults(
                    YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
        config = fresh;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile(), e);
        }
    }

    public void saveDefaultConfig() {
        File file = configFile();
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            if (in == null) throw new IllegalArgumentException(getName() + " has no config.yml resource");
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + file, e);
        }
    }

    public InputStream getResource(String name) {
        URL url = loader instanceof URLClassLoader own ? own.findResource(name) : loader.getResource(name);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Declared in plugin.yml by this name or alias, or null. */
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    @Override public void onEnable() { }
    @Override public void onDisable() { }
    public void onLoad() { }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }
}

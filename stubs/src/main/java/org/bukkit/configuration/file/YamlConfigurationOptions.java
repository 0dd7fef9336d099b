// Stand-in for the Bukkit API (not the real library).
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private boolean copyDefaults;
    private String header;

    YamlConfigurationOptions() { }

    /** When true, save also writes the defaults not set in the configuration. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    /** Written as "# " lines at the top of the file; null for none. */
    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }

    boolean copyDefaults() { return copyDefaults; }
    String header() { return header; }
}

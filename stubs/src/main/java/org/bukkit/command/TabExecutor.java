// Stand-in for the Bukkit API (not the real library).
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}

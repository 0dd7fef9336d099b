// Stand-in for the Bukkit API (not the real library).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}

// Stand-in for the Bukkit API (not the real library).
package org.bukkit.event;

/** Handler order: LOWEST runs first, MONITOR last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}

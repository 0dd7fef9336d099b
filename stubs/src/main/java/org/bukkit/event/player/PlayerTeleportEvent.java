// Stand-in for the Bukkit API (not the real library).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    public enum TeleportCause {
        /**
         * Bukkit has more causes, such as ENDER_PEARL.
         */
        COMMAND, PLUGIN, UNKNOWN
    }

    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() { return cause; }
}

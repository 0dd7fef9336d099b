// Stand-in for the Bukkit API (not the real library).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

/**
 * Bukkit's Player declares far more methods than this stub does.
 */
public interface Player extends Entity, CommandSender {
    boolean isOnline();

    boolean teleport(Location location, TeleportCause cause);
    boolean teleport(Location location);
    void setFallDistance(float distance);
    float getFallDistance();
    boolean isOnGround();
    boolean isOp();
    void setOp(boolean op);
}

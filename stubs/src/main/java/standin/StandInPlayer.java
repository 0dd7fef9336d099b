// Stand-in server (not a real game server): a connected player.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.bukkit.*;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private volatile Location location;
    private volatile boolean op, online = true;
    private volatile float fallDistance;

    StandInPlayer(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location.clone();
    }

    /** Moves the player, loading the chunk there first. */
    void place(Location to) {
        Chunk chunk = to.getChunk();
        if (!chunk.isLoaded()) chunk.load();
        location = to.clone();
    }

    void goOffline() { online = false; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public void sendMessage(String message) { server.print("[" + name + "] " + message); }

    /**
     * Operators hold every permission and others none, whereas Bukkit also weighs attachments and
     * each permission's default, so non-operators hold those defaulting to true.
     */
    @Override public boolean hasPermission(String permission) { return op; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean teleport(Location to) { return teleport(to, TeleportCause.PLUGIN); }

    @Override public boolean teleport(Location to, TeleportCause cause) {
        server.checkMainThread("Player.teleport");
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        server.getPluginManager().callEvent(event);
        Location dest = event.getTo();
        if (event.isCancelled() || dest == null) return false;
        place(dest);
        server.print("Teleported " + name + " to " + dest.getWorld().getName() + " " + dest.getX() + ", "
                + dest.getY() + ", " + dest.getZ());
        return true;
    }

    @Override public void setFallDistance(float distance) { fallDistance = distance; }
    @Override public float getFallDistance() { return fallDistance; }

    @Override public boolean isOnGround() {
        Location l = location;
        // Derived from whether the block below is solid, whereas Bukkit reports the on-ground
        // state the client sends.
        return l.getWorld().getBlockAt(l.getBlockX(), l.getBlockY() - 1, l.getBlockZ()).getType().isSolid();
    }

    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean op) { this.op = op; }
}

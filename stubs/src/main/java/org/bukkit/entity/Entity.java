// Stand-in for the Bukkit API (not the real library).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    Location getLocation();
    World getWorld();
    UUID getUniqueId();
    String getName();
}

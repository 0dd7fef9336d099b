// Stand-in for the Bukkit API (not the real library).
package org.bukkit;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public interface World {
    String getName();

    /** The one chunk object for x, z; does not load it. */
    Chunk getChunkAt(int x, int z);
    Chunk[] getLoadedChunks();
    Block getBlockAt(int x, int y, int z);
    int getMinHeight();
    int getMaxHeight();
    List<Player> getPlayers();
    Location getSpawnLocation();
}

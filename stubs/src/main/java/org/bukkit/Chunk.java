// Stand-in for the Bukkit API (not the real library).
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    boolean isLoaded();

    boolean load(boolean generate);
    boolean load();

    boolean unload();
    Entity[] getEntities();
    BlockState[] getTileEntities();
}

// Stand-in for the Bukkit API (not the real library).
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.Event;

public abstract class ChunkEvent extends Event {
    private final Chunk chunk;

    protected ChunkEvent(Chunk chunk) { this.chunk = chunk; }
    public Chunk getChunk() { return chunk; }
    public World getWorld() { return chunk.getWorld(); }
}

// Stand-in server (not a real game server): a flat world and its chunks.
package standin;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

/** Flat: bedrock at y 0, stone 1-59, dirt 60-62, grass at 63, air elsewhere. */
final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final Map<Long, FlatChunk> chunks = new ConcurrentHashMap<>();

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override public String getName() { return name; }

    /**
     * Returns the chunk without loading it, unlike Bukkit, which loads it; isLoaded stays false
     * until load is called.
     */
    @Override public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) | (z & 0xffffffffL), k -> new FlatChunk(x, z));
    }

    @Override
    public Chunk[] getLoadedChunks() { return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new); }

    @Override public Block getBlockAt(int x, int y, int z) {
        Material type = y == 0 ? Material.BEDROCK : y < 0 || y > 63 ? Material.AIR
                : y < 60 ? Material.STONE : y < 63 ? Material.DIRT : Material.GRASS_BLOCK;
        return () -> type;
    }

    @Override public int getMinHeight() { return 0; }
    @Override public int getMaxHeight() { return 256; }

    @Override public List<Player> getPlayers() {
        List<Player> here = new ArrayList<>(server.getOnlinePlayers());
        here.removeIf(p -> p.getWorld() != this);
        return here;
    }

    @Override public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    private final class FlatChunk implements Chunk {
        private final int x, z;
        private volatile boolean loaded;

        FlatChunk(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return StandInWorld.this; }
        @Override public boolean isLoaded() { return loaded; }

        /**
         * The generate flag is ignored and this always returns true.
         */
        @Override public boolean load(boolean generate) {
            server.checkMainThread("Chunk.load");
            if (!loaded) {
                loaded = true;
                server.getPluginManager().callEvent(new ChunkLoadEvent(this, false));
            }
            return true;
        }

        @Override public boolean load() { return load(true); }

        @Override public boolean unload() {
            server.checkMainThread("Chunk.unload");
            if (loaded) {
                server.getPluginManager().callEvent(new ChunkUnloadEvent(this));
                loaded = false;
            }
            return true;
        }

        /**
         * Only online players are listed, unlike Bukkit, which gives every entity in the chunk.
         */
        @Override public Entity[] getEntities() {
            return server.getOnlinePlayers().stream()
                    .filter(p -> p.getLocation().getChunk() == this).toArray(Entity[]::new);
        }

        /**
         * Always empty in this stub.
         */
        @Override public BlockState[] getTileEntities() { return new BlockState[0]; }
    }
}

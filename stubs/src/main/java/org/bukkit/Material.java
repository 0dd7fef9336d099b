// Stand-in for the Bukkit API (not the real library).
package org.bukkit;

public enum Material {
    AIR(false), STONE(true), GRASS_BLOCK(true), DIRT(true), BEDROCK(true), LAVA(false), FIRE(false),
    CACTUS(true), MAGMA_BLOCK(true), CAMPFIRE(false), SOUL_CAMPFIRE(false);

    private final boolean solid;

    Material(boolean solid) { this.solid = solid; }
    public boolean isAir() { return this == AIR; }
    public boolean isSolid() { return solid; }
}

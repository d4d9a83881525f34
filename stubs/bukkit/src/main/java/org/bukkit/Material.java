// Stand-in for the Bukkit API's Material: the constants Heaven Eyes names, with isSolid and isOccluding.
package org.bukkit;

/**
 * Holds only the listed constants, each with fixed solid and occluding flags, where Bukkit's
 * Material names every block and item.
 */
public enum Material {
    AIR(false, false),
    STONE(true, true), COBBLESTONE(true, true), ANDESITE(true, true), DIORITE(true, true), GRANITE(true, true),
    NETHERRACK(true, true), DEEPSLATE(true, true), COBBLED_DEEPSLATE(true, true), TUFF(true, true), BASALT(true, true),
    DIAMOND_ORE(true, true), DEEPSLATE_DIAMOND_ORE(true, true), ANCIENT_DEBRIS(true, true),
    GOLD_ORE(true, true), DEEPSLATE_GOLD_ORE(true, true), NETHER_GOLD_ORE(true, true),
    IRON_ORE(true, true), DEEPSLATE_IRON_ORE(true, true), EMERALD_ORE(true, true), DEEPSLATE_EMERALD_ORE(true, true),
    LADDER(true, false), VINE(false, false), WATER(false, false), COBWEB(false, false),
    CHEST(true, false), TRAPPED_CHEST(true, false), BARREL(true, true), SHULKER_BOX(true, false), ENDER_CHEST(true, false);

    private final boolean solid;
    private final boolean occluding;

    Material(boolean solid, boolean occluding) {
        this.solid = solid;
        this.occluding = occluding;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isOccluding() {
        return occluding;
    }
}

// Stand-in for Minecraft 1.7.10's MapColor: a map colour value.
package net.minecraft.block.material;

public class MapColor {
    /** airColor */
    public static final MapColor field_151660_b = new MapColor(0);

    /** colorValue (0xRRGGBB) */
    public final int field_76291_p;

    /**
     * Only the colour is taken here, while Minecraft's MapColor constructor also takes and stores
     * an index.
     */
    public MapColor(int rgb) {
        field_76291_p = rgb;
    }
}

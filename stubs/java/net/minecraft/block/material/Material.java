// Stand-in for Minecraft 1.7.10's Material: a block material and its map colour.
package net.minecraft.block.material;

public class Material {
    /** air */
    public static final Material field_151579_a = new Material(MapColor.field_151660_b);

    private final MapColor mapColor;

    public Material(MapColor mapColor) {
        this.mapColor = mapColor;
    }

    /** getMaterialMapColor */
    public MapColor func_151565_r() {
        return mapColor;
    }
}

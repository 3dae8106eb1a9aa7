// Stand-in for Minecraft 1.7.10's Block: a registered block with its material and unlocalized name.
package net.minecraft.block;

import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;

public class Block {
    private final Material material;
    private String unlocalizedName;

    public Block(Material material) {
        this.material = material;
    }

    /** getMaterial */
    public Material func_149688_o() {
        return material;
    }

    /** getMapColor for a metadata value: the material's colour. */
    public MapColor func_149728_f(int meta) {
        return material.func_151565_r();
    }

    /** setBlockName */
    public Block func_149663_c(String name) {
        unlocalizedName = name;
        return this;
    }

    /** getUnlocalizedName: "tile." and the block's name. */
    public String func_149739_a() {
        return "tile." + unlocalizedName;
    }
}

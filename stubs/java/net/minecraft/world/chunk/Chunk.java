// Stand-in for Minecraft's Chunk: a column of the host's world, which holds no blocks, so every chunk is empty.
package net.minecraft.world.chunk;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;

public class Chunk {
    public Chunk(World world, int x, int z) {
    }

    /** isEmpty */
    public boolean func_76621_g() {
        return true;
    }

    /** getHeightValue */
    public int func_76611_b(int x, int z) {
        return 0;
    }

    /** getBlock */
    public Block func_150810_a(int x, int y, int z) {
        return Blocks.field_150350_a;
    }

    /** getBlockMetadata */
    public int func_76628_c(int x, int y, int z) {
        return 0;
    }
}

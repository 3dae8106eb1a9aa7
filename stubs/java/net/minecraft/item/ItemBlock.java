// Stand-in for Minecraft 1.7.10's ItemBlock: the item of a block, named after the block.
package net.minecraft.item;

import net.minecraft.block.Block;

public class ItemBlock extends Item {
    private final Block block;

    public ItemBlock(Block block) {
        this.block = block;
    }

    @Override
    public String func_77657_g(ItemStack stack) {
        return block.func_149739_a();
    }
}

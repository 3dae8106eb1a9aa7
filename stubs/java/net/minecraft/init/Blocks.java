// Stand-in for Minecraft 1.7.10's Blocks: a few vanilla blocks, registered with their ids and names.
package net.minecraft.init;

import cpw.mods.fml.common.registry.GameData;
import net.minecraft.block.Block;
import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;
import net.minecraft.item.ItemBlock;

public class Blocks {
    /** minecraft:air */
    public static final Block field_150350_a;
    /** minecraft:chest */
    public static final Block field_150486_ae;

    static {
        // Fresh materials here; Minecraft's blocks share static Material constants such as
        // Material.rock.
        Material rock = new Material(new MapColor(0x707070));
        Material ground = new Material(new MapColor(0x976D4D));
        Material cloth = new Material(new MapColor(0xC7C7C7));
        Material wood = new Material(new MapColor(0x8F7748));
        Material iron = new Material(new MapColor(0xA7A7A7));
        field_150350_a = add(0, "air", "air", Material.field_151579_a, false);
        add(1, "stone", "stone", rock, false);
        add(3, "dirt", "dirt", ground, false);
        add(35, "wool", "cloth", cloth, true);
        field_150486_ae = add(54, "chest", "chest", wood, false);
        add(137, "command_block", "commandBlock", iron, false);
    }

    /** The block under minecraft:name, with its ItemBlock (air has none). */
    private static Block add(int id, String name, String unlocalized, Material material, boolean subtypes) {
        Block b = new Block(material).func_149663_c(unlocalized);
        GameData.getBlockRegistry().func_148756_a(id, "minecraft:" + name, b);
        if (id != 0) GameData.getItemRegistry().func_148756_a(id, "minecraft:" + name, new ItemBlock(b).func_77627_a(subtypes));
        return b;
    }
}

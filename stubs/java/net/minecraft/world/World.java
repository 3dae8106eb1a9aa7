// Stand-in for Minecraft's World: its players and entities, random and sounds; no blocks or chunks.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;

public abstract class World {
    public final boolean field_72995_K;
    public final WorldProvider field_73011_w;
    public List field_73010_i = new ArrayList();
    public List field_72996_f = new ArrayList();
    public Random field_73012_v = new Random();

    protected World(boolean remote, int dimension) {
        field_72995_K = remote;
        field_73011_w = new WorldProvider(dimension);
    }

    /**
     * Never refuses an entity, unlike Minecraft, which refuses one in an unloaded chunk.
     */
    public boolean func_72838_d(Entity entity) {
        if (entity instanceof EntityPlayer && !field_73010_i.contains(entity)) field_73010_i.add(entity);
        field_72996_f.add(entity);
        return true;
    }

    /** getChunkFromChunkCoords */
    public net.minecraft.world.chunk.Chunk func_72964_e(int x, int z) {
        return new net.minecraft.world.chunk.Chunk(this, x, z);
    }

    public EntityPlayer func_72924_a(String name) {
        for (Object o : field_73010_i) if (((EntityPlayer) o).func_70005_c_().equals(name)) return (EntityPlayer) o;
        return null;
    }

    /**
     * Plays nothing, unlike Minecraft.
     */
    public void func_72956_a(Entity entity, String sound, float volume, float pitch) {
    }
}

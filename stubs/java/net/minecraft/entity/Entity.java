// Stand-in for Minecraft's Entity: position, rotation, world and id.
package net.minecraft.entity;

import java.util.UUID;
import net.minecraft.world.World;

public abstract class Entity {
    private static int nextId;
    /**
     * Ids start at 1 here; Minecraft's counter hands out 0 first.
     */
    private final int id = ++nextId;
    public World field_70170_p;
    public double field_70165_t, field_70163_u, field_70161_v;
    public double field_70169_q, field_70167_r, field_70166_s;
    public double field_70142_S, field_70137_T, field_70136_U;
    public float field_70177_z, field_70125_A, field_70126_B, field_70127_C;
    public float field_70129_M;
    public int field_71093_bK;
    public boolean field_70128_L;
    public int field_70173_aa;
    protected UUID field_96093_i = UUID.randomUUID();

    public Entity(World world) {
        field_70170_p = world;
        if (world != null) field_71093_bK = world.field_73011_w.field_76574_g;
    }

    public int func_145782_y() { return id; }

    public UUID func_110124_au() { return field_96093_i; }

    public double func_70092_e(double x, double y, double z) {
        double dx = field_70165_t - x, dy = field_70163_u - y, dz = field_70161_v - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean func_70089_S() { return !field_70128_L; }
}

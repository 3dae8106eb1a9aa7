// Stand-in for Minecraft's WorldProvider: the dimension id.
package net.minecraft.world;

public class WorldProvider {
    public int field_76574_g;

    public WorldProvider(int dimension) { field_76574_g = dimension; }

    /** getDimensionName */
    public String func_80007_l() {
        return field_76574_g == -1 ? "Nether" : field_76574_g == 1 ? "The End" : "Overworld";
    }
}

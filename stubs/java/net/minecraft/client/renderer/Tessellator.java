// Stand-in for Minecraft's Tessellator: takes vertices and draws nothing.
package net.minecraft.client.renderer;

public class Tessellator {
    public static Tessellator field_78398_a = new Tessellator();

    public void func_78382_b() { }

    public void func_78371_b(int mode) { }

    public void func_78374_a(double x, double y, double z, double u, double v) { }

    public void func_78377_a(double x, double y, double z) { }

    public void func_78369_a(float r, float g, float b, float a) { }

    public void func_78370_a(int r, int g, int b, int a) { }

    public void func_78384_a(int rgb, int alpha) { }

    public void func_78375_b(float x, float y, float z) { }

    /**
     * Always 0 here, while Minecraft's returns the size of the buffer it drew.
     */
    public int func_78381_a() { return 0; }
}

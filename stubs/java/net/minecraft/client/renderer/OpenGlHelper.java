// Stand-in for Minecraft's OpenGlHelper: texture units and blending that do nothing.
package net.minecraft.client.renderer;

public class OpenGlHelper {
    public static int field_77478_a = 0x84C0, field_77476_b = 0x84C1;

    public static void func_148821_a(int a, int b, int c, int d) { }

    public static void func_77473_a(int unit) { }
}

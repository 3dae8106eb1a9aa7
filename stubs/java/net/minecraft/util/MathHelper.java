// Stand-in for Minecraft's MathHelper: the one helper the code calls.
package net.minecraft.util;

public class MathHelper {
    /** floor of a double as an int. */
    public static int func_76128_c(double d) { return (int) Math.floor(d); }
}

// Stand-in for Minecraft's TextureUtil: deleting a texture does nothing.
package net.minecraft.client.renderer.texture;

public class TextureUtil {
    public static void func_147942_a(int id) { }
}

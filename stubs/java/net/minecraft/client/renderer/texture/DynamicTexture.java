// Stand-in for Minecraft's DynamicTexture: an image's pixels with a texture id; nothing is uploaded.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public class DynamicTexture {
    private static int nextId = 1;
    /**
     * Ids count up from 1 here instead of coming from OpenGL.
     */
    private final int id = nextId++;
    private final int[] pixels;

    public DynamicTexture(BufferedImage image) {
        this(image.getWidth(), image.getHeight());
        image.getRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());
    }

    public DynamicTexture(int width, int height) { pixels = new int[width * height]; }

    public int[] func_110565_c() { return pixels; }

    public void func_110564_a() { }

    public int func_110552_b() { return id; }

    /** deleteGlTexture */
    public void func_147631_c() { }
}

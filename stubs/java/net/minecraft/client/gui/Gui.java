// Stand-in for Minecraft's Gui: drawing helpers; rectangles and textures draw nothing, strings are recorded.
package net.minecraft.client.gui;

public class Gui {
    protected float field_73735_i;

    public static void func_73734_a(int x1, int y1, int x2, int y2, int color) {
    }

    protected void func_73733_a(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
    }

    public void func_73732_a(FontRenderer font, String s, int x, int y, int color) {
        font.func_78261_a(s, x - font.func_78256_a(s) / 2, y, color);
    }

    public static void func_146110_a(int x, int y, float u, float v, int w, int h, float texW, float texH) {
    }
}

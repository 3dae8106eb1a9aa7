/*
 * Immediate-mode drawing helpers for a window: coloured rectangles, tinted textures, scaled text,
 * faded item icons and a rotating burst of rays. The static methods read the game instance and the
 * item renderer that the constructor stores in static fields, so one RenderUtils must be
 * constructed before any of them is called. Each method that changes GL state or the matrix
 * switches it back and resets the colour to white before returning, so the calls can be made in
 * any order.
 */
package ru.lorlano.dailyrewards.client.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;

/**
 * Drawing helpers of the window elements; the constructor keeps the game and an item renderer for
 * the static methods.
 */
public class RenderUtils {
    private static final int RAYS = 12;

    private static Minecraft mc;
    private static RenderItem renderItem;

    public RenderUtils() {
        mc = Minecraft.func_71410_x();
        renderItem = new RenderItem();
    }

    /**
     * Packs the four channels into one int, from the top byte down: alpha, red, green, blue, each
     * masked to 8 bits first. Example: alpha 255, red 90, green 200, blue 90 gives 0xFF5AC85A.
     */
    private static int argb(Color color) {
        return (color.getAlpha() & 0xFF) << 24 | (color.getRed() & 0xFF) << 16 | (color.getGreen() & 0xFF) << 8 | (color.getBlue() & 0xFF);
    }

    public static void drawColorRect(int left, int top, int right, int bottom, Color color) {
        Gui.func_73734_a(left, top, right, bottom, argb(color));
    }

    /** The whole texture stretched over the rectangle, tinted by the colour. */
    public static void drawTextureRectWithColor(ResourceLocation texture, int left, int top, int right, int bottom, Color color) {
        mc.func_110434_K().func_110577_a(texture);
        GL11.glEnable(3042);
        GL11.glBlendFunc(770, 771);
        // The 0..255 components are scaled to 0..1 for GL, and the texture is multiplied by this
        // tint.
        GL11.glColor4f(color.getRed() / 255F, color.getGreen() / 255F, color.getBlue() / 255F, color.getAlpha() / 255F);
        Tessellator t = Tessellator.field_78398_a;
        t.func_78382_b();
        // The corners go bottom-left, bottom-right, top-right, top-left with texture coordinates
        // 0..1 on both axes, so the full texture fills the rectangle once.
        t.func_78374_a(left, bottom, 0.0D, 0.0D, 1.0D);
        t.func_78374_a(right, bottom, 0.0D, 1.0D, 1.0D);
        t.func_78374_a(right, top, 0.0D, 1.0D, 0.0D);
        t.func_78374_a(left, top, 0.0D, 0.0D, 0.0D);
        t.func_78381_a();
        // The tint goes back to white so that later drawing is not coloured by this one.
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        GL11.glDisable(3042);
    }

    /** Text at (x, y), scaled around that point. */
    public static void drawString(String text, int x, int y, float scale, Color color) {
        GL11.glPushMatrix();
        // Translating before scaling makes (x, y) the fixed point: at scale 2 and (10, 10), a
        // glyph at local x 6 lands at 22. The push/pop pair keeps the transform from leaking to
        // later drawing.
        GL11.glTranslatef(x, y, 0.0F);
        GL11.glScalef(scale, scale, 1.0F);
        mc.field_71466_p.func_78276_b(text, 0, 0, argb(color));
        GL11.glPopMatrix();
    }

    /** The item with its count and damage overlay, faded by alpha (0..1). */
    public static void drawItemStackAndOverlayTextureWithAlpha(ItemStack itemStack, int x, int y, float alpha) {
        GL11.glEnable(3042);
        GL11.glBlendFunc(770, 771);
        // The alpha is applied through the current GL colour, and the colour is reset to white at
        // the end.
        GL11.glColor4f(1.0F, 1.0F, 1.0F, alpha);
        GL11.glEnable(32826);
        RenderHelper.func_74520_c();
        renderItem.func_82406_b(mc.field_71466_p, mc.func_110434_K(), itemStack, x, y);
        renderItem.func_77021_b(mc.field_71466_p, mc.func_110434_K(), itemStack, x, y);
        RenderHelper.func_74518_a();
        GL11.glDisable(32826);
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        GL11.glDisable(3042);
    }

    /** Rays from the screen centre to past its edges, turned by offset degrees. */
    public static void drawCenteredColorTriangles(Color color, float offset) {
        ScaledResolution sr = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);
        // The centre-to-corner distance is at most about 0.71 of the larger side, so every ray
        // reaches past the screen edges. Example: at 480 by 270 the radius is 480, while the
        // corner is about 275 away.
        double radius = Math.max(sr.func_78326_a(), sr.func_78328_b());
        GL11.glPushMatrix();
        GL11.glTranslatef(sr.func_78326_a() / 2F, sr.func_78328_b() / 2F, 0.0F);
        // Changing offset between calls turns the whole burst about the centre.
        GL11.glRotatef(offset, 0.0F, 0.0F, 1.0F);
        GL11.glDisable(3553);
        GL11.glEnable(3042);
        GL11.glBlendFunc(770, 771);
        Tessellator t = Tessellator.field_78398_a;
        t.func_78371_b(4); // GL_TRIANGLES
        t.func_78370_a(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
        for (int i = 0; i < RAYS; i++) {
            // Each ray spans half of its sector, so rays and gaps alternate evenly.
            double from = Math.PI * 2 * i / RAYS;
            // With 12 rays each sector is 30 degrees: ray 1 runs from 30 to 45 degrees, and 45 to
            // 60 is left empty.
            double to = from + Math.PI / RAYS;
            // The vertices go centre, end edge, start edge, so each triangle is one ray.
            t.func_78377_a(0.0D, 0.0D, 0.0D);
            t.func_78377_a(Math.cos(to) * radius, Math.sin(to) * radius, 0.0D);
            t.func_78377_a(Math.cos(from) * radius, Math.sin(from) * radius, 0.0D);
        }
        t.func_78381_a();
        GL11.glDisable(3042);
        // Texturing was off for the flat colour and is switched back on before the matrix is
        // restored.
        GL11.glEnable(3553);
        GL11.glPopMatrix();
    }
}

/*
 * Flat drawing helpers for the hub's screens that take a position and a size, where finelib's Ui
 * takes two corners. begin sets the shared GL state, and item calls begin again after drawing an
 * item, so later flat drawing need not reset anything. outline, cross, dot and dots are all built
 * from rect. Alpha and easing are handed to Ui, while mix works byte by byte.
 */
package su.fm.finehub.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.item.ItemStack;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

import su.fm.finelib.client.Ui;

/**
 * Drawing helpers of the hub: rectangles by position and size, colours with
 * alpha, a few small marks and the item of an icon.
 */
final class Draw {

    /**
     * Created once when the class loads and reused for every item drawn.
     */
    private static final RenderItem ITEMS = new RenderItem();

    private Draw() {
    }

    /** A plain GL state for flat drawing: blending on, white colour, no lighting. */
    static void begin() {
        GL11.glEnable(GL11.GL_BLEND);
        OpenGlHelper.func_148821_a(770, 771, 1, 0);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glColor4f(1f, 1f, 1f, 1f);
    }

    /** The item at 16x16, as in an inventory slot. */
    static void item(ItemStack stack, int x, int y) {
        Minecraft mc = Minecraft.func_71410_x();
        GL11.glEnable(GL12.GL_RESCALE_NORMAL);
        RenderHelper.func_74520_c();
        ITEMS.func_82406_b(mc.field_71466_p, mc.func_110434_K(), stack, x, y);
        RenderHelper.func_74518_a();
        GL11.glDisable(GL12.GL_RESCALE_NORMAL);
        // Drawing the item changes lighting and normal state, so begin restores the flat state for
        // whatever is drawn next.
        begin();
    }

    /** A filled rectangle of {@code w} by {@code h}; nothing when it is empty. */
    static void rect(int x, int y, int w, int h, int argb) {
        // A zero or negative size draws nothing; without this check, the far corner passed on
        // would lie before the near one.
        if (w <= 0 || h <= 0) return;
        Gui.func_73734_a(x, y, x + w, y + h, argb);
    }

    /** A one-pixel frame inside the rectangle; the corners are drawn once. */
    static void outline(int x, int y, int w, int h, int argb) {
        // For w = h = 4, the top and bottom rows are 4 pixels wide and the sides are 2 pixels tall
        // starting at y+1, so each pixel is covered once.
        rect(x, y, w, 1, argb);
        rect(x, y + h - 1, w, 1, argb);
        // When h is below 3, the sides get a height of 0 or less, and rect skips them.
        rect(x, y + 1, 1, h - 2, argb);
        rect(x + w - 1, y + 1, 1, h - 2, argb);
    }

    /** The colour with its alpha scaled by {@code a} (0..1). */
    static int alpha(int argb, float a) {
        return Ui.alpha(argb, a);
    }

    /**
     * The same for text: the font draws an alpha below 4 as opaque, so the
     * alpha stays at 4 or more.
     */
    static int textAlpha(int argb, float a) {
        int c = alpha(argb, a);
        // An alpha below 4 is raised to exactly 4 and the RGB is kept. For example, 0xFF000000 at
        // 0.01 rounds to alpha 3 and comes back as 0x04000000.
        return (c >>> 24) < 4 ? (c & 0x00FFFFFF) | 0x04000000 : c;
    }

    /** Between two colours, channel by channel, alpha too: 0 gives {@code a}, 1 gives {@code b}. */
    static int mix(int a, int b, float t) {
        // t outside 0..1 is clamped, so each channel stays between the two given values.
        float k = Math.max(0f, Math.min(1f, t));
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF, cb = (b >>> shift) & 0xFF;
            // Each byte is rounded on its own and stays in 0..255, so shifting it into place
            // cannot spill into the next channel. For example, 0x00 and 0xFF at 0.5 give 127.5,
            // which rounds to 0x80.
            out |= Math.round(ca + (cb - ca) * k) << shift;
        }
        return out;
    }

    /** A diagonal cross of {@code size} by {@code size} pixels. */
    static void cross(int x, int y, int size, int argb) {
        // Pixel i of each diagonal is drawn. With an odd size the two diagonals meet at the centre
        // pixel, which is drawn twice.
        for (int i = 0; i < size; i++) {
            rect(x + i, y + i, 1, 1, argb);
            rect(x + size - 1 - i, y + i, 1, 1, argb);
        }
    }

    /** A round dot of 4 by 4 pixels. */
    static void dot(int x, int y, int argb) {
        // A 2 by 4 column and a 4 by 2 row overlap in the middle 2 by 2 and leave the four corner
        // pixels empty.
        rect(x + 1, y, 2, 4, argb);
        rect(x, y + 1, 4, 2, argb);
    }

    /** Three dots, 8 pixels wide, one of them lit in turn: something is on its way. */
    static void dots(int x, int y, int argb, long nowMs) {
        // The lit dot moves every 200 ms and the cycle repeats every 600 ms. For example, nowMs
        // 450 gives 450 / 200 = 2, and 2 % 3 = 2, so the third dot is lit.
        int lit = (int) (nowMs / 200 % 3);
        for (int i = 0; i < 3; i++) {
            // The dots are 2 pixels wide and 3 apart, so together they span 8 pixels. The unlit
            // ones keep 35% of the colour's alpha.
            rect(x + i * 3, y, 2, 2, alpha(argb, i == lit ? 1f : 0.35f));
        }
    }

    /** Cubic ease-out of {@code t} in 0..1. */
    static float ease(float t) {
        return Ui.ease(t);
    }
}

package su.fm.customboxes.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Drawing helpers for the GUI of the addon.
 */
final class Draw {

    /**
     * The item renderer of the addon; its {@code field_77023_b} is set for each draw and
     * restored afterwards.
     */
    static final RenderItem ITEMS = new RenderItem();

    /**
     * Remembered results of {@link #picture(String)}: whether the resource could be loaded.
     */
    private static final Map<String, Boolean> PICTURES = new HashMap<>();

    private Draw() {
    }

    /** Composite color: the base is 0xRRGGBB, the transparency is 0..1. */
    static int argb(int rgb, float alpha) {
        // Alpha is clamped to 0..255 and rounded. Example: argb(0xD8A840, 0.5f) gives round(127.5)
        // = 128, so the result is 0x80D8A840. Any alpha in the input is discarded.
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Fill a rectangle on the GUI.
     */
    static void rect(int x1, int y1, int x2, int y2, int color) {
        Gui.func_73734_a(x1, y1, x2, y2, color);
    }

    /**
     * The empty frame of the rectangle — four stripes, without filling the inside.
     */
    static void outline(int x, int y, int w, int h, int color) {
        // The top and bottom stripes take the full width and the side stripes only fill the space
        // between them, so no corner is drawn twice; with translucent colors a double pass would
        // look darker. The sides need h of at least 2.
        Gui.func_73734_a(x, y, x + w, y + 1, color);
        Gui.func_73734_a(x, y + h - 1, x + w, y + h, color);
        Gui.func_73734_a(x, y + 1, x + 1, y + h - 1, color);
        Gui.func_73734_a(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /**
     * Vertical gradient without a texture: {@code c1} at the top, {@code c2} at the bottom.
     */
    static void gradient(int left, int top, int right, int bottom, int c1, int c2) {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_ALPHA_TEST);
        // Blending uses SRC_ALPHA, ONE_MINUS_SRC_ALPHA for color, and 1, 0 for the alpha channel.
        OpenGlHelper.func_148821_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, 1, 0);
        GL11.glShadeModel(GL11.GL_SMOOTH);
        Tessellator tess = Tessellator.field_78398_a;
        tess.func_78382_b();
        // A color is split into its low 24 bits for RGB and its top byte for alpha; >>> keeps an
        // alpha of 0x80 or more from turning negative. The color applies to the vertices added
        // after it.
        tess.func_78384_a(c1 & 0xFFFFFF, c1 >>> 24);
        tess.func_78377_a(right, top, 0.0);
        tess.func_78377_a(left, top, 0.0);
        tess.func_78384_a(c2 & 0xFFFFFF, c2 >>> 24);
        tess.func_78377_a(left, bottom, 0.0);
        tess.func_78377_a(right, bottom, 0.0);
        tess.func_78381_a();
        GL11.glShadeModel(GL11.GL_FLAT);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glEnable(GL11.GL_ALPHA_TEST);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }

    /**
     * Horizontal gradient: {@code left} color on the left edge, {@code right} on the right.
     */
    static void horizontalFade(int x, int y, int w, int h, int left, int right) {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glShadeModel(GL11.GL_SMOOTH);
        Tessellator tess = Tessellator.field_78398_a;
        tess.func_78382_b();
        // The left color is set again before the last vertex, because a tessellator color stays in
        // force until it is changed.
        tess.func_78384_a(left & 0xFFFFFF, left >>> 24);
        tess.func_78377_a(x, y + h, 0.0);
        tess.func_78384_a(right & 0xFFFFFF, right >>> 24);
        tess.func_78377_a(x + w, y + h, 0.0);
        tess.func_78377_a(x + w, y, 0.0);
        tess.func_78384_a(left & 0xFFFFFF, left >>> 24);
        tess.func_78377_a(x, y, 0.0);
        tess.func_78381_a();
        GL11.glShadeModel(GL11.GL_FLAT);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }

    /**
     * The icon of an item, scaled, optionally with the count/damage overlay.
     */
    static void item(ItemStack stack, int x, int y, float scale, boolean overlay) {
        Minecraft mc = Minecraft.func_71410_x();
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, 0.0F);
        // The shared renderer's z level is saved and restored, so later users do not keep 100.
        float z = ITEMS.field_77023_b;
        ITEMS.field_77023_b = 100.0F;
        GL11.glScalef(scale, scale, 1.0F);
        GL11.glEnable(GL12.GL_RESCALE_NORMAL);
        // GUI item lighting is switched on only for this draw and switched off again below.
        RenderHelper.func_74520_c();
        // An item with its own renderer may throw; that must not break the rest of the drawing.
        try {
            // The caught exception lets the restore steps below run even when an item renderer
            // fails.
            ITEMS.func_82406_b(mc.field_71466_p, mc.func_110434_K(), stack, 0, 0);
            if (overlay) {
                ITEMS.func_77021_b(mc.field_71466_p, mc.func_110434_K(), stack, 0, 0);
            }
        } catch (RuntimeException ignored) {
            // We keep going, and the rest is drawn.
        }
        ITEMS.field_77023_b = z;
        RenderHelper.func_74518_a();
        GL11.glDisable(GL12.GL_RESCALE_NORMAL);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glPopMatrix();
    }

    /**
     * Clip the drawing to a rectangle in GUI coordinates: glScissor works in real
     * pixels, so the coordinates are multiplied by the current GUI scale. Pair with {@link #noScissor()}.
     */
    static void scissor(int x, int y, int w, int h) {
        Minecraft mc = Minecraft.func_71410_x();
        // Built from the window size only to get the current GUI scale factor.
        ScaledResolution sr = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);
        int scale = sr.func_78325_e();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // GL counts y from the bottom of the window. Example: scale 2, window height 480, y = 10,
        // h = 20 gives a bottom edge of 480 - 30 * 2 = 420. Negative sizes are raised to 0,
        // because GL rejects them.
        GL11.glScissor(x * scale, mc.field_71440_d - (y + h) * scale,
                Math.max(0, w * scale), Math.max(0, h * scale));
    }

    /**
     * Draw a glyph without a font and without a texture: each '#' in a row is one pixel.
     */
    static void glyph(String[] rows, int x, int y, int color) {
        for (int r = 0; r < rows.length; r++) {
            String row = rows[r];
            int run = -1;
            // Consecutive hashes are drawn as one rectangle.
            for (int c = 0; c <= row.length(); c++) {
                boolean on = c < row.length() && row.charAt(c) == '#';
                if (on && run < 0) run = c;
                else if (!on && run >= 0) {
                    Gui.func_73734_a(x + run, y + r, x + c, y + r + 1, color);
                    run = -1;
                }
            }
        }
    }

    static void noScissor() {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /**
     * {@code true}, if the resource {@code spec} ("namespace:path") can be loaded through the
     * resource manager. The result is remembered.
     */
    static boolean picture(String spec) {
        // Null or blank returns false and is not stored. The cache key is the untrimmed spec,
        // while loading uses the trimmed one.
        if (spec == null || spec.trim().isEmpty()) return false;
        Boolean known = PICTURES.get(spec);
        if (known == null) {
            try {
                Minecraft.func_71410_x().func_110442_L().func_110536_a(new ResourceLocation(spec.trim()));
                known = Boolean.TRUE;
            } catch (IOException | RuntimeException broken) {
                known = Boolean.FALSE;
            }
            // Failures are cached too, so a missing resource is looked up only once; this map is
            // never cleared here.
            PICTURES.put(spec, known);
        }
        return known;
    }

    /**
     * Fill a square with the whole texture of {@code spec}, with transparency {@code alpha}.
     */
    static void picture(String spec, int x, int y, int size, float alpha) {
        // This does not check the resource; callers are expected to test picture(spec) first, and
        // spec must not be null.
        Minecraft.func_71410_x().func_110434_K().func_110577_a(new ResourceLocation(spec.trim()));
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        OpenGlHelper.func_148821_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, 1, 0);
        GL11.glColor4f(1f, 1f, 1f, alpha);
        Tessellator tess = Tessellator.field_78398_a;
        tess.func_78382_b();
        // Texture coordinates 0..1 stretch the whole texture over the square.
        tess.func_78374_a(x, y + size, 0.0, 0.0, 1.0);
        tess.func_78374_a(x + size, y + size, 0.0, 1.0, 1.0);
        tess.func_78374_a(x + size, y, 0.0, 1.0, 0.0);
        tess.func_78374_a(x, y, 0.0, 0.0, 0.0);
        tess.func_78381_a();
        // White is restored so later draws are not tinted by alpha; blending stays on.
        GL11.glColor4f(1f, 1f, 1f, 1f);
    }
}

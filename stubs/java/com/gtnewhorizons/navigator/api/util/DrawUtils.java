// Stand-in for Navigator's DrawUtils: rectangles draw nothing; labels are drawn with the font, so they are recorded.
package com.gtnewhorizons.navigator.api.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;

public final class DrawUtils {
    /**
     * Empty in this stub; Navigator's drawRect fills the rectangle with that colour.
     */
    public static void drawRect(double x, double y, double w, double h, int color, int alpha) {
    }

    /** The label centred on x, its top at y. */
    public static void drawLabel(String text, double x, double y, int fontColor, int bgColor, boolean shadow,
            double fontScale) {
        FontRenderer font = Minecraft.func_71410_x().field_71466_p;
        int tx = (int) Math.round(x - font.func_78256_a(text) * fontScale / 2);
        if (shadow) font.func_78261_a(text, tx, (int) Math.round(y), 0xFF000000 | fontColor);
        else font.func_78276_b(text, tx, (int) Math.round(y), 0xFF000000 | fontColor);
    }
}

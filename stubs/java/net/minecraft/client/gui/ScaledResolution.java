// Stand-in for Minecraft's ScaledResolution: the GUI size for the display, scaled as the game's "auto" scale.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class ScaledResolution {
    private final int width, height, scale;

    public ScaledResolution(Minecraft mc, int displayWidth, int displayHeight) {
        int s = 1;
        int limit = mc.field_71474_y.field_74335_Z == 0 ? 1000 : mc.field_71474_y.field_74335_Z;
        while (s < limit && displayWidth / (s + 1) >= 320 && displayHeight / (s + 1) >= 240) s++;
        // Minecraft steps an odd scale down for a Unicode font, but this stub does not.
        scale = s;
        width = (int) Math.ceil(displayWidth / (double) s);
        height = (int) Math.ceil(displayHeight / (double) s);
    }

    public int func_78326_a() { return width; }

    public int func_78328_b() { return height; }

    public int func_78325_e() { return scale; }
}

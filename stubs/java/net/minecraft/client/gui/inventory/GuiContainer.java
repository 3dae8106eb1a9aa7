// Stand-in for Minecraft's GuiContainer: a screen over a container, with its left/top and size.
package net.minecraft.client.gui.inventory;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.inventory.Container;

public abstract class GuiContainer extends GuiScreen {
    protected int field_146999_f = 176, field_147000_g = 166;
    protected int field_147003_i, field_147009_r;

    /**
     * The container is ignored here, while Minecraft's screen keeps it for its slots.
     */
    public GuiContainer(Container container) { }

    public void func_73866_w_() {
        super.func_73866_w_();
        field_147003_i = (field_146294_l - field_146999_f) / 2;
        field_147009_r = (field_146295_m - field_147000_g) / 2;
    }
}

// Stand-in for Minecraft's options screen: its title and the Done button, which saves the options and goes back.
package net.minecraft.client.gui;

import net.minecraft.client.settings.GameSettings;

public class GuiOptions extends GuiScreen {
    private final GuiScreen field_146441_g;
    private final GameSettings field_146443_h;

    public GuiOptions(GuiScreen parent, GameSettings settings) {
        field_146441_g = parent;
        field_146443_h = settings;
    }

    /**
     * Only Done is added; Minecraft's screen also has the FOV slider and the other settings
     * buttons.
     */
    public void func_73866_w_() {
        field_146292_n.add(new GuiButton(200, field_146294_l / 2 - 100, field_146295_m / 6 + 168, "Done"));
    }

    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 200) {
            field_146443_h.func_74303_b();
            field_146297_k.func_147108_a(field_146441_g);
        }
    }

    public void func_73863_a(int mouseX, int mouseY, float partial) {
        func_73732_a(field_146289_q, "Options", field_146294_l / 2, 15, 0xFFFFFF);
        super.func_73863_a(mouseX, mouseY, partial);
    }
}

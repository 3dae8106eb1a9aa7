// Stand-in for Minecraft's statistics screen: its title and the Done button back.
package net.minecraft.client.gui.achievement;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.stats.StatFileWriter;

public class GuiStats extends GuiScreen {
    protected GuiScreen field_146549_a;

    public GuiStats(GuiScreen parent, StatFileWriter stats) {
        field_146549_a = parent;
    }

    /**
     * Only Done is added here, while Minecraft's screen also adds General, Blocks, Items and Mobs.
     */
    public void func_73866_w_() {
        field_146292_n.add(new GuiButton(0, field_146294_l / 2 + 4, field_146295_m - 28, 150, 20, "Done"));
    }

    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0) field_146297_k.func_147108_a(field_146549_a);
    }

    public void func_73863_a(int mouseX, int mouseY, float partial) {
        func_73732_a(field_146289_q, "Statistics", field_146294_l / 2, 20, 0xFFFFFF);
        super.func_73863_a(mouseX, mouseY, partial);
    }
}

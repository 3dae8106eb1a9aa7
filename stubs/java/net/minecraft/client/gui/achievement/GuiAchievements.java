// Stand-in for Minecraft's achievements screen: its title and the Done button back.
package net.minecraft.client.gui.achievement;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.stats.StatFileWriter;

public class GuiAchievements extends GuiScreen {
    protected GuiScreen field_146562_a;

    public GuiAchievements(GuiScreen parent, StatFileWriter stats) {
        field_146562_a = parent;
    }

    public void func_73866_w_() {
        field_146292_n.add(new GuiButton(1, field_146294_l / 2 + 24, field_146295_m / 2 + 74, 80, 20, "Done"));
    }

    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 1) field_146297_k.func_147108_a(field_146562_a);
    }

    /**
     * Only the title is drawn here, while Minecraft's screen also draws the achievement map.
     */
    public void func_73863_a(int mouseX, int mouseY, float partial) {
        field_146289_q.func_78276_b("Achievements", field_146294_l / 2 - 113, field_146295_m / 2 - 99, 0x404040);
        super.func_73863_a(mouseX, mouseY, partial);
    }
}

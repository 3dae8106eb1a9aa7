// Stand-in for Minecraft's pause menu: its buttons by the game's ids and texts, and the screens they open.
package net.minecraft.client.gui;

import net.minecraft.client.gui.achievement.GuiAchievements;
import net.minecraft.client.gui.achievement.GuiStats;

public class GuiIngameMenu extends GuiScreen {
    /**
     * No Open to LAN button (id 7, beside Options at x + 102), which Minecraft adds and enables
     * only in single player.
     */
    public void func_73866_w_() {
        int x = field_146294_l / 2 - 100, y = field_146295_m / 4;
        field_146292_n.add(new GuiButton(1, x, y + 120 - 16, "Disconnect"));
        field_146292_n.add(new GuiButton(4, x, y + 24 - 16, "Back to Game"));
        field_146292_n.add(new GuiButton(0, x, y + 96 - 16, 98, 20, "Options..."));
        field_146292_n.add(new GuiButton(5, x, y + 48 - 16, 98, 20, "Achievements"));
        field_146292_n.add(new GuiButton(6, x + 102, y + 48 - 16, 98, 20, "Statistics"));
    }

    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 4) {
            field_146297_k.func_147108_a(null);
            field_146297_k.func_71381_h();
        } else if (button.field_146127_k == 1) {
            field_146297_k.field_71441_e.func_72882_A();
            field_146297_k.func_71403_a(null);
            field_146297_k.func_147108_a(new GuiMainMenu());
        } else if (button.field_146127_k == 0) {
            field_146297_k.func_147108_a(new GuiOptions(this, field_146297_k.field_71474_y));
        } else if (button.field_146127_k == 5) {
            field_146297_k.func_147108_a(new GuiAchievements(this, field_146297_k.field_71439_g.func_146107_m()));
        } else if (button.field_146127_k == 6) {
            field_146297_k.func_147108_a(new GuiStats(this, field_146297_k.field_71439_g.func_146107_m()));
        }
    }

    public void func_73863_a(int mouseX, int mouseY, float partial) {
        func_73732_a(field_146289_q, "Game menu", field_146294_l / 2, 40, 0xFFFFFF);
        super.func_73863_a(mouseX, mouseY, partial);
    }
}

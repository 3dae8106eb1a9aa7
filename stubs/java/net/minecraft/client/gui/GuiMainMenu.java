// Stand-in for Minecraft's title screen, shown after leaving the server.
package net.minecraft.client.gui;

public class GuiMainMenu extends GuiScreen {
    /**
     * Text only; no buttons.
     */
    public void func_73863_a(int mouseX, int mouseY, float partial) {
        func_73732_a(field_146289_q, "Minecraft 1.7.10", field_146294_l / 2, 30, 0xFFFFFF);
    }
}

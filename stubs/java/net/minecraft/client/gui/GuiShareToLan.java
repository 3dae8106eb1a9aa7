// Stand-in for Minecraft's "open to LAN" screen: its title and the Cancel button back.
package net.minecraft.client.gui;

public class GuiShareToLan extends GuiScreen {
    private final GuiScreen field_146598_a;

    public GuiShareToLan(GuiScreen parent) { field_146598_a = parent; }

    /**
     * Only Cancel; Minecraft's screen also offers Start LAN World and the game-mode and cheats
     * toggles.
     */
    public void func_73866_w_() {
        field_146292_n.add(new GuiButton(102, field_146294_l / 2 + 5, field_146295_m - 28, 150, 20, "Cancel"));
    }

    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 102) field_146297_k.func_147108_a(field_146598_a);
    }

    public void func_73863_a(int mouseX, int mouseY, float partial) {
        func_73732_a(field_146289_q, "LAN World", field_146294_l / 2, 50, 0xFFFFFF);
        super.func_73863_a(mouseX, mouseY, partial);
    }
}

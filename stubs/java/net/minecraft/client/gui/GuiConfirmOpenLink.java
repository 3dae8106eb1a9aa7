// Stand-in for Minecraft's link confirmation: the link and Yes/No buttons that answer the caller's callback.
package net.minecraft.client.gui;

public class GuiConfirmOpenLink extends GuiScreen {
    protected GuiYesNoCallback field_146355_a;
    protected int field_146357_i;
    private final String link;

    public GuiConfirmOpenLink(GuiYesNoCallback callback, String link, int id, boolean trusted) {
        field_146355_a = callback;
        field_146357_i = id;
        this.link = link;
    }

    /**
     * Lacks Minecraft's Copy to Clipboard button (id 2), so every button here answers the
     * callback.
     */
    public void func_73866_w_() {
        field_146292_n.add(new GuiButton(0, field_146294_l / 2 - 155, field_146295_m / 6 + 96, 150, 20, "Yes"));
        field_146292_n.add(new GuiButton(1, field_146294_l / 2 + 5, field_146295_m / 6 + 96, 150, 20, "No"));
    }

    protected void func_146284_a(GuiButton button) {
        field_146355_a.func_73878_a(button.field_146127_k == 0, field_146357_i);
    }

    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_73732_a(field_146289_q, "Open this link?", field_146294_l / 2, 70, 0xFFFFFF);
        func_73732_a(field_146289_q, link, field_146294_l / 2, 90, 0xFFFFFF);
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}

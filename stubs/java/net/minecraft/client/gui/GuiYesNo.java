// Stand-in for Minecraft's GuiYesNo: a question screen that answers its callback.
package net.minecraft.client.gui;

public class GuiYesNo extends GuiScreen {
    protected GuiYesNoCallback field_146355_a;
    protected String field_146351_f;
    private final String field_146354_r;
    protected int field_146357_i;

    public GuiYesNo(GuiYesNoCallback callback, String line1, String line2, int id) {
        field_146355_a = callback;
        field_146351_f = line1;
        field_146354_r = line2;
        field_146357_i = id;
    }
}

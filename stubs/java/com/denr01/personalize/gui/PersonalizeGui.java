// Stand-in for Personalize's own window (the one its inventory button opens): a titled screen.
package com.denr01.personalize.gui;

import net.minecraft.client.gui.GuiScreen;

public class PersonalizeGui extends GuiScreen {
    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_73732_a(field_146289_q, "Personalization", field_146294_l / 4, field_146295_m / 14, 0xFFFFFF);
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}

// Stand-in for Personalize's button in the inventory screen.
package com.denr01.personalize.gui;

import net.minecraft.client.gui.GuiButton;

public class GuiButtonPersonalization extends GuiButton {
    public GuiButtonPersonalization(int id, int x, int y) { super(id, x, y, 20, 20, "P"); }
}

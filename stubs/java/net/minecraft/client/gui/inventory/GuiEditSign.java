// Stand-in for Minecraft's sign editing screen: only its type is tested (a screen where letters are typed).
package net.minecraft.client.gui.inventory;

import net.minecraft.client.gui.GuiScreen;

public class GuiEditSign extends GuiScreen {
}

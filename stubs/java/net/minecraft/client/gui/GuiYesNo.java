// Stand-in for Minecraft's GuiYesNo: only its class is looked at (nothing here opens one).
package net.minecraft.client.gui;

public class GuiYesNo extends GuiScreen {
}

// Stand-in for Minecraft's GuiGameOver: only its class is looked at.
package net.minecraft.client.gui;

public class GuiGameOver extends GuiScreen {
}

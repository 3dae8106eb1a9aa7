// Stand-in for Minecraft's GuiDisconnected: only its class is looked at.
package net.minecraft.client.gui;

public class GuiDisconnected extends GuiScreen {
}

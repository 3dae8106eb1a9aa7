// Stand-in for Minecraft's GuiConnecting: only its class is looked at.
package net.minecraft.client.multiplayer;

import net.minecraft.client.gui.GuiScreen;

public class GuiConnecting extends GuiScreen {
}

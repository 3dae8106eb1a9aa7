// Stand-in for Minecraft's controls screen: only its class is looked at.
package net.minecraft.client.gui;

public class GuiControls extends GuiScreen {
}

// Stand-in for Minecraft's command block screen: only its type is tested (a screen where letters are typed).
package net.minecraft.client.gui;

public class GuiCommandBlock extends GuiScreen {
}

// Stand-in for Minecraft's book screen: only its type is tested (a screen where letters are typed).
package net.minecraft.client.gui;

public class GuiScreenBook extends GuiScreen {
}

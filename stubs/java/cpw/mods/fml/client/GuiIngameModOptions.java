// Stand-in for FML's in-game mod options screen: only its class is looked at (the hub swaps it for the mod list).
package cpw.mods.fml.client;

import net.minecraft.client.gui.GuiScreen;

/**
 * Empty here, unlike FML's screen of runtime mod options.
 */
public class GuiIngameModOptions extends GuiScreen {
}

package su.fm.fineprofile.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

/**
 * opens the profile or the tops screen from anywhere: the wish
 * is only remembered here and the screen is opened on the next
 * client tick, and only while a player is in the world
 */
public final class Menu {

	private Menu() {
	}

	/**
	 * -1 means nothing pending, 0 the profile, 1 the tops. A later call overwrites an earlier one.
	 */
	private static volatile int pending = -1;
	private static volatile GuiScreen pendingParent;

	public static void openProfile(GuiScreen parent) {
		pendingParent = parent;
		pending = 0;
	}

	public static void openTops(GuiScreen parent) {
		pendingParent = parent;
		pending = 1;
	}

	static void tick() {
		// Read and cleared first, so a wish opens at most once, and it is dropped when no player
		// is in the world.
		int what = pending;
		if (what < 0) {
			return;
		}
		pending = -1;
		GuiScreen parent = pendingParent;
		pendingParent = null;
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71439_g == null) {
			return;
		}
		// An already open screen of that kind is not opened again.
		if (what == 0 && !(mc.field_71462_r instanceof GuiProfile)) {
			mc.func_147108_a(new GuiProfile(parent));
		} else if (what == 1 && !(mc.field_71462_r instanceof GuiTops)) {
			mc.func_147108_a(new GuiTops(parent));
		}
	}
}

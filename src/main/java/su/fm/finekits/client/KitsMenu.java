package su.fm.finekits.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

/**
 * Вход в меню наборов.
 */
public final class KitsMenu {

	/**
	 * Экран открывается не сразу, а на ближайшем клиентском тике.
	 */
	private static volatile boolean pending;

	private static volatile GuiScreen pendingParent;

	private KitsMenu() {
	}

	public static void open() {
		open(null);
	}

	public static void open(GuiScreen parent) {
		// Written before the volatile pending flag, so a tick that sees pending also sees this
		// parent.
		pendingParent = parent;
		pending = true;
	}

	public static boolean isOpen() {
		return Minecraft.func_71410_x().field_71462_r instanceof GuiKits;
	}

	/**
	 * Зовется с клиентского END-тика.
	 */
	static void tick() {
		if (!pending)
			return;
		// Cleared first, so several open() calls before one tick open a single screen.
		pending = false;
		GuiScreen parent = pendingParent;
		pendingParent = null;

		// за это время игрок мог выйти в главное меню — экрана тогда нет
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71439_g != null)
			mc.func_147108_a(new GuiKits(parent));
	}
}

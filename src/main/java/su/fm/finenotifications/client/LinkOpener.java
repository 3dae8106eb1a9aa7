/*
 * Opens a link from a card in the system browser while honouring the chat-link settings. Disabled
 * links are ignored, and non-http(s) or unparsable addresses are dropped. When confirmation is on,
 * a confirmation screen is shown with a LinkOpener as callback, which remembers the screen to
 * return to. Opening tries java.awt.Desktop first and falls back to LWJGL's Sys.openURL.
 */
package su.fm.finenotifications.client;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiConfirmOpenLink;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiYesNoCallback;

import su.fm.finenotifications.FineNotifications;

/**
 * Открывает ссылки в браузере: только http и https, с подтверждением, если его
 * требуют настройки чата.
 */
final class LinkOpener implements GuiYesNoCallback {

	private final GuiScreen back;
	private final URI uri;

	private LinkOpener(GuiScreen back, URI uri) {
		this.back = back;
		this.uri = uri;
	}

	/**
	 * Открыть ссылку с учётом настроек ссылок в чате.
	 */
	static void ask(String url) {
		Minecraft mc = Minecraft.func_71410_x();
		if (!mc.field_71474_y.field_74359_p) { // ссылки в чате выключены
			return;
		}
		URI uri;
		try {
			uri = new URI(url);
			// A missing scheme counts as empty, so scheme-less text is rejected; the check ignores
			// case, so HTTPS passes.
			String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
			if (!scheme.equals("http") && !scheme.equals("https")) {
				return;
			}
		} catch (Exception e) {
			FineNotifications.LOG.warn("Not a link: " + url);
			return;
		}
		if (mc.field_71474_y.field_74358_q) { // нужно подтверждение
			// The current screen, possibly null, is kept so the callback can restore it.
			mc.func_147108_a(new GuiConfirmOpenLink(new LinkOpener(mc.field_71462_r, uri), url, 0, false));
		} else {
			open(uri);
		}
	}

	@Override
	public void func_73878_a(boolean yes, int id) {
		if (yes) {
			open(uri);
		}
		// The previous screen comes back whether or not the player agreed.
		Minecraft.func_71410_x().func_147108_a(back);
	}

	/**
	 * Открыть через java.awt.Desktop, при неудаче — через org.lwjgl.Sys.
	 */
	private static void open(URI uri) {
		try {
			// Desktop is looked up by name, so any failure to load or call it, even an Error,
			// lands in the catch and triggers the fallback.
			Class<?> desktop = Class.forName("java.awt.Desktop");
			Object instance = desktop.getMethod("getDesktop").invoke(null);
			desktop.getMethod("browse", URI.class).invoke(instance, uri);
			return;
		} catch (Throwable e) {
			FineNotifications.LOG.info("Desktop could not open " + uri + ": " + e);
			try {
				Class.forName("org.lwjgl.Sys").getMethod("openURL", String.class).invoke(null, uri.toString());
			} catch (Throwable fallback) {
				FineNotifications.LOG.warn("Could not open " + uri + ": " + fallback);
			}
		}
	}
}

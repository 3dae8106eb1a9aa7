package su.fm.finenotifications.api;

import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;

import su.fm.finenotifications.RequestServer;

/**
 * Запросы-карточки для других модов. Любая ошибка (модуль недоступен, игрока
 * нет) не выходит наружу: методы возвращают {@code false} или 0.
 */
public final class Requests {

	/** Версия этого API. */
	public static final int VERSION = 1;

	/**
	 * Only static entry points; instances are never created.
	 */
	private Requests() {
	}

	/** Можно ли этому игроку показать запрос карточкой. */
	public static boolean supports(EntityPlayerMP player) {
		// Catching Throwable rather than Exception also keeps Errors, such as a class that failed
		// to load, from leaving this method.
		try {
			return RequestServer.supports(player);
		} catch (Throwable e) {
			return false;
		}
	}

	/** То же по имени игрока, который сейчас на сервере. */
	public static boolean supports(String player) {
		try {
			// The name lookup is inside the try, so a failed lookup also ends in false.
			return RequestServer.supports(RequestServer.online(player));
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Запрос с ответами «да» и «нет».
	 *
	 * @return id запроса; 0 — запрос не отправлен
	 */
	public static int ask(EntityPlayerMP player, String title, String text, int seconds,
			Runnable onYes, Runnable onNo) {
		// No onGone handler and no options.
		return ask(player, title, text, seconds, onYes, onNo, null,
				null);
	}

	/**
	 * Запрос с дополнительным обработчиком и параметрами.
	 *
	 * @return id запроса; 0 — запрос не отправлен
	 */
	public static int ask(EntityPlayerMP player, String title, String text, int seconds,
			Runnable onYes, Runnable onNo, Runnable onGone, Map<String, ?> options) {
		try {
			return RequestServer.ask(player, title, text, seconds, onYes, onNo,
					onGone, options);
		} catch (Throwable e) {
			// This is the same 0 as "not sent", so a caller cannot tell a thrown error from any
			// other 0.
			return 0;
		}
	}

	/** То же по имени игрока, который сейчас на сервере. */
	public static int ask(String player, String title, String text, int seconds,
			Runnable onYes, Runnable onNo) {
		return ask(player, title, text, seconds, onYes, onNo, null, null);
	}

	/** То же по имени игрока, который сейчас на сервере. */
	public static int ask(String player, String title, String text, int seconds,
			Runnable onYes, Runnable onNo, Runnable onGone, Map<String, ?> options) {
		try {
			return RequestServer.ask(RequestServer.online(player), title, text, seconds,
					onYes, onNo, onGone, options);
		} catch (Throwable e) {
			return 0;
		}
	}

	/** Снять запрос. true — запрос снят. */
	public static boolean cancel(int id) {
		try {
			return RequestServer.cancel(id);
		} catch (Throwable e) {
			return false;
		}
	}

	/** Ждёт ли запрос ещё ответа. */
	public static boolean pending(int id) {
		try {
			return RequestServer.pending(id);
		} catch (Throwable e) {
			return false;
		}
	}
}

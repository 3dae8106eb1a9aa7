/*
 * Reads the client settings file once, when constructed, into final fields that the client reads
 * through the instance kept in Toasts.config. Keys fall into a general category for notification
 * cards and a requests category for answerable request cards. Each value is created with its
 * default and comment if missing. The file is written back only when loading changed something.
 */
package su.fm.finenotifications.client;

import java.io.File;
import java.util.Locale;

import net.minecraftforge.common.config.Configuration;

import org.lwjgl.input.Keyboard;

/**
 * Настройки клиента ({@code finenotifications-client.cfg}).
 */
public final class ClientConfig {

	final boolean sound;
	final int maxVisible;
	final boolean left;
	final int minWidth;
	final int maxWidth;
	/** Код клавиши LWJGL, не имя. */
	final int keyYes;
	final int keyNo;
	final boolean keysInWorld;
	final boolean keysInContainers;
	final boolean keysInOtherScreens;
	final int armMs;

	final boolean requestSound;

	ClientConfig(File file) {
		Configuration c = new Configuration(file);
		c.load();

		sound = c.getBoolean("sound", "general", true, "Тихий звук при новом уведомлении.");
		maxVisible = c.getInt("maxVisible", "general", 4, 1, 8,
				"Сколько уведомлений видно сразу; остальные ждут очереди.");
		// Any value other than left, trimmed and compared ignoring case, selects the right corner,
		// so a typo means right.
		left = c.getString("corner", "general", "right",
				"Угол экрана: right (справа сверху) или left (слева сверху).").trim().equalsIgnoreCase("left");

		// устаревший ключ width убираем из файла
		if (c.getCategory("general").containsKey("width")) {
			// Removing the key marks the configuration as changed, so the save at the end rewrites
			// the file without it.
			c.getCategory("general").remove("width");
		}
		// The two width bounds are limited separately, to 80..300 and 140..480.
		minWidth = c.getInt("minWidth", "general", 120, 80, 300,
				"Наименьшая ширина карточки в пикселях интерфейса.");
		maxWidth = c.getInt("maxWidth", "general", 260, 140, 480,
				"Наибольшая ширина карточки: карточка растёт под текст до неё, дальше текст переносится.");

		c.setCategoryComment("requests",
				"Карточки-запросы сервера (например, запрос на телепорт): ответ клавишами.\n"
						+ "Пока карточка на экране, эти клавиши отвечают на неё и не доходят до игры (меню на них не откроются).\n"
						+ "Клавиши — по физическому месту (как в настройках управления): на русской раскладке те же кнопки (Y = Н, N = Т).\n"
						+ "В чате, на табличке, в книге и в любом поле ввода буквы печатаются как обычно. Мышью на кнопки карточки можно\n"
						+ "нажать в любом открытом окне.");
		// Names go through key, so "j" or " Return " resolve to LWJGL codes, and a name LWJGL does
		// not know falls back to Y.
		keyYes = key(c.getString("keyYes", "requests", "Y",
				"Клавиша ответа «Да» (имя LWJGL: Y, J, RETURN, NUMPAD1...)."), Keyboard.KEY_Y);
		keyNo = key(c.getString("keyNo", "requests", "N", "Клавиша ответа «Нет»."), Keyboard.KEY_N);

		keysInWorld = c.getBoolean("keysInWorld", "requests", true,
				"Отвечать клавишами в мире (нет открытого окна).");
		keysInContainers = c.getBoolean("keysInContainers", "requests", true,
				"Отвечать клавишами в окнах с ячейками (инвентарь, сундук, машина), если не набирается текст (поиск NEI и т.п.).");
		keysInOtherScreens = c.getBoolean("keysInOtherScreens", "requests", false,
				"Отвечать клавишами и в прочих окнах (меню модов, настройки), если в них не набирается текст.\n"
						+ "Выключено: такие окна могут сами ждать букв; там отвечайте мышью по кнопкам карточки.");

		// A delay of 0 lets keys answer a card as soon as it appears.
		armMs = c.getInt("armMs", "requests", 500, 0, 3000,
				"Сколько миллисекунд карточка должна провисеть, прежде чем клавиши начнут на неё отвечать:\n"
						+ "клавиша, нажатая в тот же миг, когда пришёл запрос, не ответит на него случайно (и дойдёт до игры).");
		// The key name is the same as the general sound, but it sits in the requests category, so
		// the two are separate settings.
		requestSound = c.getBoolean("sound", "requests", true, "Звук при новом запросе.");

		// Saving only on change leaves an unchanged file untouched.
		if (c.hasChanged()) {
			c.save();
		}
	}

	private static int key(String name, int fallback) {
		// Keyboard.getKeyIndex returns 0 for an unknown name. A null name is looked up as empty,
		// and for example "numpad1" becomes "NUMPAD1" before lookup.
		int code = Keyboard.getKeyIndex(name == null ? "" : name.trim().toUpperCase(Locale.ROOT));
		return code == 0 ? fallback : code;
	}
}

package su.fm.fineshop.server;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.item.Item;

import su.fm.finelib.price.Match;

/**
 * Разбор предметов: bukkit-имена QuickShop, числовые id и строки с id и meta
 * в id предмета этого сервера.
 */
final class Resolver {

	private Resolver () { }

	/** minecraft:gold_nugget -> MINECRAFT_GOLD_NUGGET: верхний регистр, двоеточия и пробелы в _, прочие знаки убираются. */
	static String normalize (String s) {
		// Without the UNICODE_CHARACTER_CLASS flag, \W also removes non-ASCII letters; for example
		// "mod:my item" becomes MOD_MY_ITEM.
		return s.toUpperCase(Locale.ROOT).replaceAll("(:|\\s)", "_").replaceAll("\\W", "");
	}

	/** Нормализованное имя -> имя предмета в реестре; строится лениво. */
	private static Map<String, String> normalized;

	/**
	 * Synchronized together with reset, so a rebuild and a reset cannot overlap.
	 */
	private static synchronized Map<String, String> table () {
		if (normalized == null) {
			// При совпадении нормализованных имён берём предмет с меньшим числовым id.
			Map<String, String> m = new HashMap<>();
			Map<String, Integer> ids = new HashMap<>();
			for (Object k: Item.field_150901_e.func_148742_b()) {
				String name = String.valueOf(k);
				Object it = Item.field_150901_e.func_82594_a(name);
				if (!(it instanceof Item)) continue;
				int id = Item.func_150891_b((Item)it);
				String n = normalize(name);
				Integer had  = ids.get(n);
				// Keeping the smaller numeric id makes the result the same whatever order the
				// registry iterates in.
				if (had == null || id < had) {
					m.put(n, name);
					ids.put(n, id);
				}
			}
			normalized = m;
		}
		return normalized;
	}

	/** Таблица пересоберётся при следующем разборе имени. */
	static synchronized void reset () {
		normalized = null;
	}

	/**
	 * bukkit-имя из QuickShop (CHEST) в id предмета этого сервера (minecraft:chest);
	 * null, если такого нет. Сначала {@link Hooks#material}, потом нормализованная таблица.
	 */
	static String bukkit (String name) {
		if (name == null || name.isEmpty()) return null;
		int id = Hooks.material(name);
		// A material id of 0 or less means Hooks did not recognise the name.
		if (id > 0) {
			Item it = Item.func_150899_d(id);
			if (it != null) return Match.idOf(it);
		}
		return table().get(normalize(name));
	}

	/**
	 * Разбор строки предмета: числовой id, полный id, короткое имя или bukkit-имя,
	 * с необязательным {@code :meta}. Вернёт {@code {id, meta}} (meta -1, если не задана), либо null.
	 */
	static Object[] spec (String text) {
		if (text == null) return null;
		String s = text.trim();
		if (s.isEmpty()) return null;
		int meta = -1;
		int last = s.lastIndexOf(':');
		// Хвост из цифр считается meta, только если часть до него сама разбирается.
		if (last > 0 && s.substring(last + 1).matches("\\d{1,5}")) {
			String head = s.substring(0, last);
			if (resolveHead(head) != null) { meta = Integer.parseInt(s.substring(last + 1)); s = head; }
		}
		String id = resolveHead(s);
		return id == null ? null : new Object[] {id, meta};
	}

	/** Числовой id, полный id, голое имя minecraft или bukkit-имя. */
	private static String resolveHead (String s) {
		if (s.matches("\\d{1,5}")) {
			Item it = Item.func_150899_d(Integer.parseInt(s));
			return it == null ? null : Match.idOf(it);
		}
		if (s.indexOf(':') > 0 && Match.item(s) != null) return s;
		// A bare name is lower-cased and given the minecraft: prefix.
		if (s.indexOf(':') < 0 && Match.item("minecraft:" + s.toLowerCase(Locale.ROOT)) != null)
			return "minecraft:" + s.toLowerCase(Locale.ROOT);
		return bukkit(s);
	}

}

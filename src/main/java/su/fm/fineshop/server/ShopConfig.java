/*
 * Builds the shop settings from a Forge configuration file in one pass of load. The general
 * category covers access, purchase pace and limits, quantity buttons, QuickShop import and
 * descriptions; the history category covers purchase history; the money category covers currency
 * names and icons. The donate keys are then read through DonateConfig and copied into plain
 * fields. Each getter creates a missing key with its default, and the file is written back only
 * when that changed something, after which money formats amounts with the currency names collected
 * here.
 */
package su.fm.fineshop.server;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.config.Configuration;

import su.fm.finelib.price.Fmt;
import su.fm.finelib.server.DonateConfig;

/**
 * Настройки магазина: доступ, темп и лимиты покупок, импорт лотов QuickShop,
 * история покупок, деньги и донат. Сами лоты - в shop.json.
 */
final class ShopConfig {

	boolean enabled;

	String adminNode, useNode;

	/**
	 * Load clamps each of these to the range given with its key, for example buyGapMs to 0..10000
	 * and buysPerMinute to 1..10000.
	 */
	int buyGapMs, buysPerMinute, maxUnits, backups;

	/** Кнопки количества в окне (единицы). */
	List<Integer> quantities = new ArrayList<>();

	/** shop.json ещё нет - сделать его из сборника QuickShop (вшит в jar). */
	boolean autoImport;

	/** Вкладка лотов сборника и её иконка. */
	String importTab, importIcon;

	/** Описание лота: потолок длины (символы) и строк. 0 символов - без описаний. */
	int descMax, descLines;

	boolean history, historyRefusals;

	/** Срок хранения файла дня, сколько мегабайт на все файлы и строк на страницу окна. */
	int historyDays, historyMB, historyPage;

	/**
	 * Always holds three entries after load: the forms for 1, 2 and 5 that money picks from.
	 */
	String[] currency;

	String moneyIcon, moneyItem;

	DonateConfig site;

	/** Копии полей {@link #site} для остального кода. */
	boolean donate;

	/**
	 * Only load sets these, from the matching fields of site, so they keep the values read at load
	 * time.
	 */
	String table, moneyColumn, donateCurrency, donateLabel, donateOff;

	int cacheSeconds;

	static ShopConfig load (File file) {
		ShopConfig c = new ShopConfig();
		Configuration cfg = new Configuration(file);
		cfg.load();
		String g = "general";
		cfg.setCategoryComment(g, "FineShop: the window \"Магазин\" (tab of FineHub, /shopmenu). The lots themselves are in config/finehub/fineshop/shop.json,\n"
			+ "edited in the window by those with the right adminNode; /fineshop reload reads the file again.");
		c.enabled = cfg.getBoolean("enabled", g, true, "The shop works (off: the window says so, nothing is sold).");
		c.adminNode = cfg.getString("adminNode", g, "fineshop.admin", "The right to edit the shop in the window (checked on every packet). Operators have it.");
		c.useNode = cfg.getString("useNode", g, "", "A right needed to buy; empty - everyone may buy.");
		c.buyGapMs = cfg.getInt("buyGapMs", g, 300, 0, 10000, "Shortest pause between two purchases of a player, ms.");
		c.buysPerMinute = cfg.getInt("buysPerMinute", g, 60, 1, 10000, "Most purchases of a player in a minute.");
		c.maxUnits = cfg.getInt("maxUnits", g, 2304, 1, 100000, "Most units of a lot in one purchase, whatever the lot says (36 stacks of 64 = 2304).");
		c.backups = cfg.getInt("backups", g, 30, 1, 1000, "Copies of shop.json kept in config/finehub/fineshop/backups (one before every change).");
		String q = cfg.getString("quantities", g, "1,8,16,64", "Quantity buttons of the window (units), comma separated.");
		// Unparsable pieces, zero or negative numbers and repeats are dropped while order is kept,
		// so "1, 8, x, 8, -2" gives [1, 8].
		for (String s: q.split(",")) try {
			int n = Integer.parseInt(s.trim());
			if (n > 0 && !c.quantities.contains(n)) c.quantities.add(n);
		} catch (NumberFormatException ignored) { }
		// With nothing valid left, the window still gets one button for a single unit.
		if (c.quantities.isEmpty()) c.quantities.add(1);
		c.autoImport = cfg.getBoolean("autoImport", g, true, "When config/finehub/fineshop/shop.json does not exist yet: make it with the admin lots of QuickShop of the battle server\n"
			+ "(35 lots with unlimited=1, shipped in the jar) in the tab importTab. /fineshop import adds the missing ones any time.");
		c.importTab = cfg.getString("importTab", g, "Админ-шоп", "The tab of the imported QuickShop lots.");
		c.importIcon = cfg.getString("importIcon", g, "minecraft:emerald", "Its icon.");
		c.descMax = cfg.getInt("descMax", g, 1000, 0, 10000, "Longest description of a lot, characters (the admin panel and the file; 0 - no descriptions).");
		c.descLines = cfg.getInt("descLines", g, 20, 1, 200, "Most lines of a description.");
		String hi = "history";
		cfg.setCategoryComment(hi, "The history of purchases: the window shows a player his own purchases, an admin (adminNode) everybody's with filters.\n"
			+ "Stored in config/finehub/fineshop/history/<day>.jsonl, one JSON line a purchase (also refused ones and rollbacks); purchases.log stays for people.");
		// This uses the same key name as the shop switch but sits in the history category, so the
		// two are separate settings.
		c.history = cfg.getBoolean("enabled", hi, true, "Keep the history and show it in the window.");
		c.historyDays = cfg.getInt("keepDays", hi, 180, 1, 3650, "Days kept: older day files are deleted (at the start and once a day).");
		c.historyMB = cfg.getInt("maxMB", hi, 50, 1, 10000, "Most megabytes of all day files: over it the oldest days are deleted first (never today).");
		c.historyPage = cfg.getInt("pageSize", hi, 50, 10, 200, "Rows of one page of the window.");
		c.historyRefusals = cfg.getBoolean("refusals", hi, true, "Keep refused purchases too (nothing taken: not enough money or items, no room, daily limit...); repeats of the same within a minute are kept once.");
		String m = "money";
		cfg.setCategoryComment(m, "Фаники: the economy of Vault (iConomy on Test #2).");
		String cur = cfg.getString("currency", m, "Фаник,Фаника,Фаников", "Names of the currency for 1, 2 and 5.");
		String[] parts = cur.split(",");
		// Missing forms repeat the first name: "Coin" gives Coin three times, and "a,b" gives a,
		// b, a.
		c.currency = new String[] {
			parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim(),
			parts.length > 2 ? parts[2].trim() : parts[0].trim() };
		c.moneyIcon = cfg.getString("icon", m, "moneyviewer:textures/icons/fanick.png",
			"The picture of the coin (from MoneyViewer-FM; a client without it shows the item below).");
		c.moneyItem = cfg.getString("item", m, "minecraft:gold_nugget",
			"The item drawn for money when the client has no coin picture.");
		// Донат: общие ключи DonateConfig.
		c.site = DonateConfig.read(cfg, "config/finehub/fineshop", "FineShop");
		c.donate = c.site.enabled;
		c.table = c.site.table;
		c.moneyColumn = c.site.moneyColumn;
		c.cacheSeconds = c.site.cacheSeconds;
		c.donateCurrency = c.site.currency;
		c.donateLabel = c.site.label;
		c.donateOff = c.site.offText;
		// Saving only on change leaves an untouched file as it is, while new keys land in it with
		// their defaults and comments.
		if (cfg.hasChanged()) cfg.save();
		return c;
	}

	/** Донат настроен и готов. */
	boolean donateReady () { return site != null && site.ready(); }

	/** Сумма с названием валюты в нужной форме; дробная сумма берёт форму для 2. */
	String money (BigDecimal v) {
		// stripTrailingZeros makes 5.00 whole, so it uses 5 itself, while 2.50 keeps scale 1 and
		// takes 2, the form for 2; 100 becomes 1E+2 with a negative scale and still counts as 100.
		long n = v.stripTrailingZeros().scale() > 0 ? 2 : v.longValue();
		return Fmt.nice(v) + " " + Fmt.plural(n, currency[0], currency[1], currency[2]);
	}

}

/*
 * Imports the QuickShop lot collection shipped as a JSON resource into the shop. It collects the
 * src keys already present in any tab and turns every document entry whose src is new into a lot
 * priced with a single money component. The new lots go to the tab named tabName, which is created
 * only when there is something to add. Items are resolved through the id hint or Resolver.bukkit,
 * and entries that resolve to nothing become hidden lots whose names are appended to the caller's
 * unresolved list. The returned summary is also written to the log.
 */
package su.fm.fineshop.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import su.fm.finelib.price.Comp;
import su.fm.finelib.price.Match;
import su.fm.fineshop.FineShop;
import su.fm.fineshop.model.Codec;
import su.fm.fineshop.model.Lot;
import su.fm.fineshop.model.Shop;
import su.fm.fineshop.model.Tab;

/**
 * Перенос лотов QuickShop из сборника (файл {@code quickshop-battle.json}, вшит в jar):
 * в нужную вкладку магазина добавляются позиции, которых там ещё нет (по полю src).
 */
final class QsImport {

	static final String RESOURCE = "/assets/fineshop/import/quickshop-battle.json";

	private QsImport () { }

	/** Добавить отсутствующие лоты в магазин; вернёт строку для лога/игрока. */
	static String run (Shop shop, String tabName, String icon, List<String> unresolved) throws IOException {
		JsonObject doc;
		try (InputStream in = QsImport.class.getResourceAsStream(RESOURCE)) {
			if (in == null) throw new IOException("no " + RESOURCE + " in the jar");
			doc = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		// Lots from every tab count, so a lot moved to another tab is not imported again; lots
		// with an empty src are never recorded here.
		Set<String> have = new HashSet<>();
		for (Tab t: shop.tabs)
			for (Lot l: t.lots) if (!l.src.isEmpty()) have.add(l.src);
		Tab tab = null;
		for (Tab t: shop.tabs) if (t.name.equals(tabName)) { tab = t; break; }
		int added = 0, skipped = 0, hidden = 0;
		List<Lot> fresh = new ArrayList<>();
		for (JsonElement e: doc.getAsJsonArray("lots")) {
			JsonObject o = e.getAsJsonObject();
			String src = Codec.str(o, "src", "");
			if (have.contains(src)) { skipped++; continue; }
			String bukkit = Codec.str(o, "bukkit", "");
			// Если в сборнике указан id и такой предмет есть на сервере - берём его,
			// иначе разбираем bukkit-имя.
			String hint = Codec.str(o, "id", "");
			Lot l = new Lot();
			l.src = src;
			// A negative meta in the document is raised to 0.
			l.meta = Math.max(0, Codec.num(o, "meta", 0));
			l.count = 1;
			l.max = 64;
			String id = !hint.isEmpty() && Match.item(hint) != null ? hint : Resolver.bukkit(bukkit);
			if (id == null) {
				// Предмета нет на сервере: лот скрыт и помечен.
				l.bukkit = bukkit;
				l.hidden = true;
				l.bad = "нет такого предмета на сервере (" + bukkit + ")";
				unresolved.add(bukkit + ":" + l.meta);
				hidden++;
			} else
				l.item = id;
			Comp money = new Comp();
			money.type = "money";
			// The price goes through double and then stripTrailingZeros, so 10.50 is stored as
			// 10.5 and 100 as 1E+2.
			money.amount = BigDecimal.valueOf(Codec.dec(o, "price").doubleValue()).stripTrailingZeros();
			List<Comp> alt = new ArrayList<>();
			alt.add(money);
			l.price.add(alt);
			fresh.add(l);
		}
		if (!fresh.isEmpty()) {
			if (tab == null) {
				tab = new Tab();
				tab.id = shop.newId();
				tab.name = tabName;
				tab.icon = icon;
				shop.tabs.add(tab);
			}
			// Ids come from the shop in document order, after the tab's own id when the tab was
			// just created.
			for (Lot l: fresh) { l.id = shop.newId(); tab.lots.add(l); added++; }
		}
		String line = "QuickShop import: " + added + " lots added to the tab " + tabName + ", "
			+ skipped + " already there, " + hidden + " hidden (no such item here"
			+ (unresolved.isEmpty() ? "" : ": " + String.join(", ", unresolved)) + ")";
		FineShop.LOG.info("FineShop: " + line);
		return line;
	}

}

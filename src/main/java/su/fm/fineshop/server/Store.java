package su.fm.fineshop.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import su.fm.finelib.SafeFiles;
import su.fm.fineshop.FineShop;
import su.fm.fineshop.model.Codec;
import su.fm.fineshop.model.Shop;

/**
 * shop.json: чтение и запись лотов. Пишем во временный файл и переносим поверх;
 * перед каждой записью копия прежнего файла кладётся в backups/, хранится
 * столько копий, сколько задано.
 */
final class Store {

	/** Читаемый JSON: с отступами, без HTML-экранирования. */
	static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	final File file, backups;

	Store (File dir) {
		file = new File(dir, "shop.json");
		backups = new File(dir, "backups");
	}

	boolean exists () { return file.isFile(); }

	/** Весь файл; битый JSON или не объект - IOException. */
	Shop read () throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		JsonElement e;
		try { e = new JsonParser().parse(text); }
		catch (RuntimeException ex) { throw new IOException("shop.json is not valid JSON: " + ex.getMessage()); }
		if (e == null || !e.isJsonObject()) throw new IOException("shop.json is not a JSON object");
		return Codec.shop(e.getAsJsonObject());
	}

	/**
	 * Сохранить целиком: старый файл копируется в backups (лишние копии удаляются),
	 * новый пишется во временный и переносится поверх.
	 */
	void write (Shop shop, int keep) throws IOException {
		file.getParentFile().mkdirs();
		if (file.isFile()) {
			backups.mkdirs();
			// The fixed-width stamp with milliseconds makes names sort in time order;
			// REPLACE_EXISTING covers two writes in the same millisecond with the same rev.
			String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date());
			Files.copy(file.toPath(), new File(backups, "shop-" + stamp + "-rev" + shop.rev + ".json").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
			// Pruning after the copy means the new copy is counted in keep.
			prune(keep);
		}
		File tmp = new File(file.getParentFile(), "shop.json.tmp");
		// Writing to a temporary file and then moving it over leaves the old shop.json in place if
		// the write fails.
		Files.write(tmp.toPath(), GSON.toJson(Codec.shop(shop)).getBytes(StandardCharsets.UTF_8));
		SafeFiles.moveOver(tmp, file);
	}

	private void prune (int keep) {
		// Only files named shop-*.json are counted; listFiles gives null if the folder cannot be
		// read, and then nothing is deleted.
		File[] all = backups.listFiles((d, n) -> n.startsWith("shop-") && n.endsWith(".json"));
		if (all == null || all.length <= keep) return;
		// имена сортируются по времени копии - старые в начале
		Arrays.sort(all, (a, b) -> a.getName().compareTo(b.getName()));
		for (int i = 0; i < all.length - keep; i++)
			if (!all[i].delete()) FineShop.LOG.warn("FineShop: old backup " + all[i].getName() + " not deleted");
	}

}

package su.fm.finekits.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/**
 * Читает папку NBTKits напрямую.
 *
 * kits/*.kit   — { kit (TagList предметов), time (секунды кулдауна) }.
 * players/<id>-<ник> — когда этот игрок брал этот набор.
 */
final class KitStore {

    /** Допустимый id набора. */
    static final Pattern ID = Pattern.compile("[A-Za-z0-9]{1,10}");

    private final File folder;
    private final Map<String, Kit> cache = new HashMap<>();

    KitStore(File kitfolder) {
        this.folder = kitfolder;
    }

    /** Один набор: id, кулдаун в секундах, предметы, время изменения файла. */
    static final class Kit {
        final String id;
        final long cooldown;
        final NBTTagList items;
        final long modified;

        Kit(String id, long cooldown, NBTTagList items, long modified) {
            this.id = id;
            this.cooldown = cooldown;
            this.items = items;
            this.modified = modified;
        }
    }

    /**
     * Все наборы с диска, по имени файла. Неизменённые файлы берутся из кэша,
     * нечитаемые пропускаются.
     */
    List<Kit> kits() {
        File[] files = new File(folder, "kits").listFiles();
        List<Kit> kits = new ArrayList<>();
        if (files == null) {
            return kits;
        }
        // listFiles has no fixed order; sorting makes the result ordered by file name.
        Arrays.sort(files);
        Map<String, Kit> seen = new HashMap<>();
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || !name.endsWith(".kit")) continue;
            // The id is lower-cased, so "Starter.kit" gets the id "starter".
            String id = name.substring(0, name.length() - 4).toLowerCase(Locale.ROOT);
            if (!ID.matcher(id).matches()) continue;

            Kit kit = cache.get(id);
            // A file is read again only when its modification time differs from the cached one.
            // Unreadable files are skipped and also drop out of the cache.
            if (kit == null || kit.modified != file.lastModified()) {
                NBTTagCompound nbt = read(file);
                if (nbt == null) continue;
                // 10 is the NBT compound tag type; each item is one compound.
                kit = new Kit(id, nbt.func_74763_f("time"), nbt.func_150295_c("kit", 10), file.lastModified());
            }
            seen.put(id, kit);
            kits.add(kit);
        }
        // The cache is rebuilt from this scan, so deleted kits do not linger.
        cache.clear();
        cache.putAll(seen);
        return kits;
    }

    /**
     * This rescans the folder on every call. The id must be lower-case to match.
     */
    Kit kit(String id) {
        for (Kit kit : kits()) {
            if (kit.id.equals(id)) return kit;
        }
        return null;
    }

    /** Время последнего взятия игроком, мс эпохи; 0 — не брал или файл не прочёлся. */
    long lastTaken(String id, String player) {
        File file = new File(folder, "players/" + id + "-" + player);
        if (!file.isFile()) return 0L;
        NBTTagCompound nbt = read(file);
        return nbt == null ? 0L : nbt.func_74763_f("time");
    }

    /** Сколько ждать до следующего взятия, секунд; 0 — уже можно. */
    static long remaining(Kit kit, long lastTaken, long now) {
        // Zero or negative means never taken.
        if (lastTaken <= 0L) return 0L;
        // Integer division truncates. Example: cooldown 3600, taken 3599.5 s ago, passed is 3599,
        // so 1 second remains.
        long passed = (now - lastTaken) / 1000L;
        return passed < kit.cooldown ? kit.cooldown - passed : 0L;
    }

    private static NBTTagCompound read(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // Reads gzip-compressed NBT. Any I/O or parse error yields null.
            return CompressedStreamTools.func_74796_a(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}

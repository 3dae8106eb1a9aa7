/*
 * Keeps each player's mailbox as a pretty-printed JSON file named after the lowercased nick, with
 * an access-ordered cache in front of the files. box() returns the cached Box or reads it from
 * disk, falling back to a new Box. save() writes one box and clears or sets its dirty flag, and
 * flush() writes every dirty cached box.
 */
package su.fm.finemail.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import su.fm.finelib.SafeFiles;
import su.fm.finemail.FineMail;

/**
 * Mailboxes as files: one JSON per player, loaded lazily and cached; dirty boxes are
 * never dropped from the cache before they are written.
 */
final class Store {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final int CACHE = 512;

    private final File dir;
    /**
     * Access order (the third argument, true) moves an entry to the end on each get and put, so
     * the eldest entry is the least recently used one.
     */
    private final Map<String, Box> boxes = new LinkedHashMap<String, Box>(64, 0.75f, true) {
        private static final long serialVersionUID = 1L;
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Box> eldest) {
            // Only the single eldest entry is checked after each put; if it is dirty nothing is
            // removed, so the cache can grow past 512 until such boxes are saved.
            return size() > CACHE && !eldest.getValue().dirty;
        }
    };

    Store(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    /** The key of a player: lowercase with Locale.ROOT, so that keys do not depend on the server's locale. */
    static String key(String nick) {
        return nick == null ? "" : nick.toLowerCase(Locale.ROOT);
    }

    Box box(String nick) {
        String k = key(nick);
        Box b = boxes.get(k);
        if (b != null) return b;
        b = read(k);
        if (b == null) {
            b = new Box();
            b.name = nick;
        }
        b.repair();
        // && binds tighter than ||: the nick replaces a null or empty stored name, or one equal to
        // the key when the nick differs from it, e.g. stored "steve" with nick "Steve" becomes
        // "Steve".
        if (nick != null && !nick.isEmpty()
                && (b.name == null || b.name.isEmpty() || b.name.equals(k) && !nick.equals(k))) {
            b.name = nick;  // the stored name is missing or only the lowercase key: take the nick's real case
        }
        boxes.put(k, b);
        return b;
    }

    boolean exists(String nick) {
        return boxes.containsKey(key(nick)) || file(key(nick)).isFile();
    }

    private File file(String key) {
        // Characters other than lowercase ASCII letters, digits and '_' become '_', e.g. key "a.b"
        // gives a_b.json.
        return new File(dir, key.replaceAll("[^a-z0-9_]", "_") + ".json");
    }

    private Box read(String key) {
        File f = file(key);
        if (!f.isFile()) return null;
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, Box.class);
        } catch (IOException | RuntimeException e) {
            // a broken file is renamed aside instead of being overwritten
            FineMail.LOG.warn("FineMail: " + f + " not read (" + e + "), it is kept as " + f.getName() + ".broken");
            // Renaming frees the .json name, so the next save writes a fresh file while the old
            // content stays on disk under a timestamped name.
            f.renameTo(new File(dir, f.getName() + ".broken." + System.currentTimeMillis()));
            return null;
        }
    }

    void save(Box b) {
        String k = key(b.name);
        File f = file(k);
        File tmp = new File(dir, f.getName() + ".tmp");
        try {
            try (Writer w = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
                GSON.toJson(b, w);
            }
            // The target is replaced only after the temporary file is fully written, so a failed
            // write leaves the existing JSON untouched.
            SafeFiles.moveOver(tmp, f);
            b.dirty = false;
        } catch (IOException | RuntimeException e) {
            // With dirty left set, flush() tries this box again and the cache does not evict it.
            b.dirty = true;
            FineMail.LOG.warn("FineMail: " + f + " not written: " + e);
        }
    }

    void flush() {
        for (Box b : boxes.values()) if (b.dirty) save(b);
    }

    int cached() {
        return boxes.size();
    }

    int files() {
        String[] names = dir.list();
        int n = 0;
        if (names != null) {
            // Leftover .json.tmp and .broken files do not end in .json and are not counted; a null
            // list (no directory or a read error) gives 0.
            for (String s : names) if (s.endsWith(".json")) n++;
        }
        return n;
    }
}

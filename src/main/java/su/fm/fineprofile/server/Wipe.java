package su.fm.fineprofile.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.StatList;
import net.minecraft.stats.StatisticsFile;
import net.minecraft.world.WorldServer;

/**
 * Playtime from the game's stats: from the live tracker or read from the stats
 * files themselves — cheaply, pattern match instead of a JSON parser.
 */
final class Wipe {

    /**
     * The quotes are part of the key, so a longer key that merely starts with this text does not
     * match.
     */
    private static final String KEY = "\"stat.playOneMinute\"";

    private Wipe() {}

    /** The player's playtime in ticks; -1 when the tracker cannot be read. */
    static long ticks(EntityPlayerMP p) {
        try {
            StatisticsFile f = p.func_147099_x();
            // When the player holds no tracker, a second lookup through the server is tried.
            if (f == null) {
                f = MinecraftServer.func_71276_C().func_71203_ab().func_152602_a(p);
            }
            // Negative counts become 0, because -1 is kept for "cannot be read".
            return f == null ? -1 : Math.max(0, f.func_77444_a(StatList.field_75948_k));
        } catch (RuntimeException | LinkageError e) {
            return -1;
        }
    }

    /** The statsDir as configured, or <world>/stats — where the game writes the rest. */
    static File dir(String configured) {
        // The configured path is trimmed. A blank or whitespace-only value falls back to the
        // world's stats directory.
        if (configured != null && !configured.trim().isEmpty()) {
            return new File(configured.trim());
        }
        try {
            // Returns null rather than throwing when the server or world is not available.
            WorldServer w = MinecraftServer.func_71276_C().func_71218_a(0);
            return w == null ? null : new File(w.func_72860_G().func_75765_b(), "stats");
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static final class Entry {
        UUID id;
        long modified;
        long size;
        long ticks;
        boolean seen;
    }

    /**
     * Keeps what it has already read: a file is parsed again only when its
     * modification time or size changes. Only names, modification times, sizes
     * and the numbers are kept between scans — never the stats themselves.
     */
    static final class Scanner {
        /**
         * Keyed by file name. Only the last* counters are volatile and the map is unguarded, so
         * scans must never overlap.
         */
        private final Map<String, Entry> files = new HashMap<>();
        volatile int lastFiles;
        volatile int lastRead;
        volatile int lastBroken;
        volatile long lastNanos;
        volatile String lastDir = "";

        /** The playtime of every file there with more than zero ticks, in ticks. */
        Map<UUID, Long> scan(File dir) {
            long t0 = System.nanoTime();
            Map<UUID, Long> out = new HashMap<>();
            int read = 0;
            int broken = 0;
            int count = 0;
            lastDir = dir == null ? "-" : dir.getPath();
            // Every entry not marked again during this scan is removed at the end.
            for (Entry e : files.values()) {
                e.seen = false;
            }
            if (dir != null && dir.isDirectory()) {
                try (DirectoryStream<Path> list = Files.newDirectoryStream(dir.toPath(), "*.json")) {
                    for (Path f : list) {
                        String name = f.getFileName().toString();
                        Entry e = files.get(name);
                        UUID id;
                        if (e != null) {
                            id = e.id;
                        } else {
                            try {
                                // The name minus ".json" must be a UUID. Other files are skipped
                                // and not counted.
                                id = UUID.fromString(name.substring(0, name.length() - ".json".length()));
                            } catch (IllegalArgumentException x) {
                                continue;
                            }
                        }
                        BasicFileAttributes attrs;
                        try {
                            attrs = Files.readAttributes(f, BasicFileAttributes.class);
                        } catch (IOException x) {
                            // An unreadable file is not counted and its entry is not marked, so it
                            // is dropped.
                            continue;
                        }
                        count++;
                        long modified = attrs.lastModifiedTime().toMillis();
                        long size = attrs.size();
                        // A file is re-read only if its time or size changed; otherwise the cached
                        // ticks are used.
                        if (e == null || e.modified != modified || e.size != size) {
                            read++;
                            long v = read(f.toFile());
                            // A file that is broken on first sight gets no entry and is tried
                            // again next scan. A cached file keeps its old ticks and its old time
                            // and size, so it is retried too.
                            if (v >= 0) {
                                if (e == null) {
                                    e = new Entry();
                                    e.id = id;
                                    files.put(name, e);
                                }
                                e.modified = modified;
                                e.size = size;
                                e.ticks = v;
                            } else {
                                broken++;
                            }
                        }
                        if (e != null) {
                            e.seen = true;
                            // Zero-tick files stay cached but are left out of the result.
                            if (e.ticks > 0) {
                                out.put(id, e.ticks);
                            }
                        }
                    }
                } catch (IOException | RuntimeException ignored) {
                }
            }
            Iterator<Entry> it = files.values().iterator();
            while (it.hasNext()) {
                if (!it.next().seen) {
                    it.remove(); // the file is gone
                }
            }
            lastFiles = count;
            lastRead = read;
            lastBroken = broken;
            lastNanos = System.nanoTime() - t0;
            return out;
        }
    }

    /** The number of ticks in a stats file; -1 when there is none to read. */
    static long read(File f) {
        try {
            return parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** A file without the key is an empty write; a broken one is not. */
    static long parse(String s) {
        // Text search, not parsing: the first occurrence of the key wins.
        int i = s.indexOf(KEY);
        if (i < 0) {
            String t = s.trim();
            // With no key, anything shaped like an object counts as 0 ticks. Anything else gives
            // -1.
            return t.startsWith("{") && t.endsWith("}") ? 0 : -1;
        }
        i += KEY.length();
        // Only spaces and colons are skipped. A tab or newline before the value gives -1.
        while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == ':')) {
            i++;
        }
        int start = i;
        // Only unsigned digits are taken, so a minus sign gives -1.
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        if (i == start) {
            return -1;
        }
        int j = i;
        while (j < s.length() && Character.isWhitespace(s.charAt(j))) {
            j++;
        }
        // The digits must be followed, after optional whitespace, by ',' or '}'. So "12.5" or
        // "12x" gives -1.
        if (j >= s.length() || (s.charAt(j) != ',' && s.charAt(j) != '}')) {
            return -1;
        }
        try {
            // More digits than a long can hold overflow here and give -1.
            return Long.parseLong(s.substring(start, i));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

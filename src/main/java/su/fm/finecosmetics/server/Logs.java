/*
 * Appends timestamped lines to three fixed journal files kept in one directory, which init sets
 * and creates. Every entry point goes through a single synchronized writer, so lines are written
 * one at a time. Writes made before init are dropped, and write failures only produce a warning.
 */
package su.fm.finecosmetics.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import su.fm.finecosmetics.FineCosmetics;

/**
 * The window's journals: purchases, admin commands and donate charges, all in one directory.
 */
final class Logs {

    /**
     * Stays null until init runs; write discards lines while it is null.
     */
    private static File dir;

    private Logs() {}

    static void init(File d) {
        dir = d;
        d.mkdirs();
    }

    /** A file in the log directory. */
    static File file(String name) { return new File(dir, name); }

    private static synchronized void write(String file, String line) {
        if (dir == null) return;
        // The timestamp is taken in the server's local time zone at the moment of writing.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        try {
            // Newlines are turned into spaces so each entry stays on one line; the file is created
            // on its first write.
            Files.write(new File(dir, file).toPath(),
                    (stamp + " " + line.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // IO errors are logged rather than thrown, so a journal failure never aborts the
            // purchase or command that triggered it.
            FineCosmetics.LOG.warn("FineCosmetics: " + file + " not written: " + e);
        }
    }

    static void purchase(String line) { write("purchases.log", line); }

    static void admin(String line) { write("admin.log", line); }

    static void donate(String line) { write("donate.log", line); }
}

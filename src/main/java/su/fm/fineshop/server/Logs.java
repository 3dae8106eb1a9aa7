package su.fm.fineshop.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import su.fm.fineshop.FineShop;

/** The shop's plain text logs: purchases.log, donate.log and audit.log. One line = one event, prefixed with a timestamp. */
final class Logs {

    /**
     * Null until init. Writes before then are dropped silently.
     */
    private static File dir;

    private Logs() {}

    /** Sets the log folder and creates it if it is not there. */
    static void init(File d) {
        dir = d;
        d.mkdirs();
    }

    /** The file handle by name inside the log folder. */
    static File file(String name) {
        return new File(dir, name);
    }

    /**
     * Synchronized so lines from different threads do not interleave. A new formatter per call
     * avoids sharing SimpleDateFormat.
     */
    private static synchronized void write(String file, String line) {
        if (dir == null) return;
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        try {
            Files.write(new File(dir, file).toPath(),
                    (stamp + " " + line.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            FineShop.LOG.warn("FineShop: " + file + " not written: " + e);
        }
    }

    static void purchase(String line) {
        write("purchases.log", line);
    }

    static void audit(String line) {
        write("audit.log", line);
    }

    static void donate(String line) {
        write("donate.log", line);
    }

}

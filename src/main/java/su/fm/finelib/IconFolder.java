package su.fm.finelib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

/**
 * Icons by file name, read from an icon folder of a module. What was read is remembered
 * and read again only when the stamp of the file changed, so a file the admin drops in
 * later is picked up all the same.
 * A module gives the folder with {@link #folder(File)}, asks for an icon with
 * {@link #get(String)}, and empties the caches with {@link #reset()}.
 * An icon is given out only when checked: a PNG, both sides 1..256, no bigger than 30000 bytes.
 */
public final class IconFolder {

    private final Logger log;
    private final String who;
    private final String otherwise;

    /** The folder the icons are read from. */
    private volatile File dir;

    /** The checked icon behind a file name; a file that did not pass has no entry. */
    private final Map<String, byte[]> cache = new ConcurrentHashMap<>();

    /** The stamp of a file when it was last read, -1 when there was no file. */
    private final Map<String, Long> stamps = new ConcurrentHashMap<>();

    /** {@code who} starts a warning in the log, {@code otherwise} ends it. */
    public IconFolder(final Logger log, final String who, final String otherwise) {
        this.log = log;
        this.who = who;
        this.otherwise = otherwise;
    }

    /** The folder of the icons; a different folder empties the caches. */
    public void folder(final File folder) {
        if (!folder.equals(dir)) {
            dir = folder;
            reset();
        }
    }

    /** Empties the caches, so every icon is read again. */
    public void reset() {
        cache.clear();
        stamps.clear();
    }

    /** The icon, or nothing, when there is no such file in the folder, or it did not pass the check. */
    public byte[] get(final String name) {
        // Read once, so a concurrent folder() cannot switch folders halfway through.
        final File folder = dir;
        if (folder != null && name != null) {
            File f = new File(folder, name);
            // The stamp changes when either the time or the size changes, e.g. time 1000 and
            // length 24 give 1000 ^ 24 = 1008. -1 stands for no file.
            long stamp = f.isFile() ? f.lastModified() ^ f.length() : -1L;
            Long was = stamps.get(name);
            // An unchanged stamp serves the cache, including the absence of a failed icon, so a
            // bad file is read and warned about once per change, not on every call.
            if (was == null || was != stamp) {
                byte[] png = null;

                // The size is checked before reading, so an oversized file is never loaded into
                // memory.
                if (stamp != -1L && f.length() <= Png.MAX_BYTES) {
                    try {
                        byte[] b = Files.readAllBytes(f.toPath());
                        if (Png.fits(b)) png = b;
                        else log.warn(who + ": icon " + f + " is no PNG up to 256x256" + otherwise);
                    } catch (IOException e) {
                        log.warn(who + ": icon " + f + " not read: " + e);
                    }
                } else if (stamp != -1L) {
                    log.warn(who + ": icon " + f + " is bigger than " + Png.MAX_BYTES + " bytes" + otherwise);
                }

                // The stamp is stored even when the icon failed or the file is gone.
                stamps.put(name, stamp);

                // A file replaced by a bad one must not keep serving its old icon.
                if (png != null) cache.put(name, png);
                else cache.remove(name);
                return png;
            }
            return cache.get(name);
        }
        return null;
    }
}

package su.fm.finelib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The one map of config files, in which folder of {@code config/} a file lives.
 * The paths are relative to {@code config/}: {@code from} is where a file or folder
 * was in the old layout, {@code to} is where it lives now, below {@code config/finehub/}.
 *
 * Here also config paths written the old way are remapped to the new places.
 *
 * Files are not read here, only moved, once: when {@link FineDirs#migrate} is called
 * for the first time, what is left of the old layout is moved into {@code config/finehub/}.
 */
public final class Layout {

    /**
     * Shared with FineDirs, so all messages go to one logger.
     */
    static final Logger LOG = LogManager.getLogger("FineHub");

    /** One move of the old layout: a single file or a whole folder of a module. */
    public static final class Move {
        public final String module;

        /** The path before, relative to {@code config}. */
        public final String from;

        /** The path after, relative to {@code config}. */
        public final String to;

        /** The whole folder goes over, not one file. */
        public final boolean folder;

        Move(final String module, final String from, final String to, final boolean folder) {
            this.module = module;
            this.from = from;
            this.to = to;
            this.folder = folder;
        }
    }

    /** All the moves from the old layout to the new one. */
    private static final List<Move> MOVES = new ArrayList<>();

    static {
        // The configs of the hub itself go into config/finehub/.
        for (String n : new String[]{"finehub.cfg", "finehub-server.cfg", "finehub-admin.cfg"})
            MOVES.add(new Move("finehub", n, "finehub/" + n, false));

        file("finekits", "finekits.cfg");

        // A folder is listed before the single files of its module. The files then land inside a
        // folder already moved by one rename, rather than creating it first and forcing a
        // file-by-file move.
        folder("fineteleport", "fineteleport", "finehub/fineteleport");
        file("fineteleport", "fineteleport-server.cfg");
        file("fineteleport", "fineteleport.cfg");

        folder("finemail", "finemail", "finehub/finemail");
        file("finemail", "finemail-server.cfg");
        file("finemail", "finemail.cfg");
        file("finemail", "finemail-hidden.txt");

        folder("fineshop", "fineshop", "finehub/fineshop");
        file("fineshop", "fineshop.cfg");
        file("fineshop", "fineshop-client.cfg");

        folder("finecart", "finecart", "finehub/finecart");
        file("finecart", "finecart.cfg");

        folder("fineprofile", "fineprofile", "finehub/fineprofile");
        file("fineprofile", "fineprofile.cfg");
        file("fineprofile", "fineprofile-client.cfg");

        file("finenotifications", "finenotifications.cfg");
        file("finenotifications", "finenotifications-client.cfg");

        // This folder keeps its name one level deeper, e.g. config/CustomBoxes/a.json becomes
        // config/finehub/customboxes/CustomBoxes/a.json.
        folder("customboxes", "CustomBoxes", "finehub/customboxes/CustomBoxes");
        file("customboxes", "CustomBoxes.cfg");
        file("customboxes", "CustomBoxes-limits.json");
        file("customboxes", "CustomBoxes-history.json");
        file("customboxes", "CustomBoxes-journal.log");
        file("customboxes", "CustomBoxes-journal.old.log");

        folder("dailyrewards", "dailyrewards", "finehub/dailyrewards");

        file("fineclaims", "fineclaims.cfg");
    }

    /** A single file of a module, moved into {@code config/finehub/<module>/}. */
    private static void file(final String module, final String name) {
        // E.g. ("finekits", "finekits.cfg") gives finehub/finekits/finekits.cfg. The hub's own
        // files above go straight into finehub/.
        MOVES.add(new Move(module, name, "finehub/" + module + "/" + name, false));
    }

    private static void folder(final String module, final String name, final String to) {
        MOVES.add(new Move(module, name, to, true));
    }

    private Layout() {}

    /** All the moves, read-only. */
    public static List<Move> moves() {
        return Collections.unmodifiableList(MOVES);
    }

    /**
     * A path below {@code config/} written for the old layout, turned into its new place.
     * A path that does not start with {@code config/}, or that no move covers, is given
     * back as it was.
     */
    public static String remap(String path) {
        if (path == null) return null;
        // E.g. " .\config\finemail\a.txt" becomes config/finemail/a.txt, then
        // config/finehub/finemail/a.txt. A path left unmapped comes back exactly as given, not
        // normalised.
        String p = path.trim().replace('\\', '/');
        while (p.startsWith("./")) p = p.substring(2);
        if (!p.startsWith("config/")) return path;
        String rest = p.substring("config/".length());
        // The first match in list order wins. Matching is case-sensitive.
        for (Move m : MOVES) {
            if (m.folder) {
                // A trailing slash is dropped: config/finemail/ gives config/finehub/finemail.
                if (rest.equals(m.from) || rest.equals(m.from + "/")) return "config/" + m.to;
                // The "/" keeps a file like fineteleport-server.cfg from matching the fineteleport
                // folder.
                if (rest.startsWith(m.from + "/")) return "config/" + m.to + rest.substring(m.from.length());
            } else if (rest.equals(m.from)) {
                return "config/" + m.to;
            }
        }
        return path;
    }

    private static boolean done;
    private static int moved, kept;

    /**
     * Moves the old layout into {@code config/finehub/}, once; later calls do nothing.
     * A move that throws is caught and logged, so the boot is not stopped by it.
     */
    static synchronized void migrate(File config) {
        if (done) return;
        // Set before any check, so a missing config folder on the first call means no migration
        // for the rest of the run.
        done = true;
        if (config == null || !config.isDirectory()) return;

        for (Move m : MOVES) {
            try {
                File from = new File(config, m.from);
                File to = new File(config, m.to);
                if (m.folder) {
                    if (from.isDirectory()) moveFolder(config, from, to);
                } else {
                    // Siblings go even when the file itself is gone, so a leftover backup still
                    // moves.
                    if (from.isFile()) moveFile(config, from, to);
                    // files named after this one go along with it
                    siblings(config, from, to);
                }
            } catch (RuntimeException e) {
                // IOExceptions are handled inside the moves; this only keeps an unexpected error
                // from stopping the other moves.
                LOG.warn("FineHub 2.0: config/" + m.from + " not moved: " + e);
            }
        }

        // Silent when nothing of the old layout was found.
        if (moved + kept > 0) LOG.info("FineHub 2.0: config files of the old layout: " + moved + " moved to config/"
                + FineDirs.HUB + ", " + kept + " kept where they were (the new place had a file already)");
    }

    /**
     * The files beside the old place whose names are the file's name followed by
     * {@code .} or {@code _}, like {@code .bak}, come to the new place along with it.
     */
    private static void siblings(File config, File from, File to) {
        File dir = from.getParentFile();
        String n = from.getName();
        String[] names = dir == null ? null : dir.list();
        if (names == null) return;
        for (String s : names) {
            // The length test makes charAt safe. E.g. for finemail.cfg, finemail.cfg.bak and
            // finemail.cfg_1 go, finemail.cfgx does not.
            if (s.length() <= n.length() || !s.startsWith(n)) continue;
            char c = s.charAt(n.length());
            if (c != '.' && c != '_') continue;
            File f = new File(dir, s);
            // A sibling lands beside the new place under its own name.
            if (f.isFile()) moveFile(config, f, new File(to.getParentFile(), s));
        }
    }

    private static void moveFile(File config, File from, File to) {
        // What is already at the new place wins. The old file stays where it is and is counted as
        // kept.
        if (to.exists()) {
            kept++;
            LOG.warn("FineHub 2.0: kept " + rel(config, from) + ": " + rel(config, to)
                    + " is there already and is the one used");
            return;
        }
        File parent = to.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            LOG.warn("FineHub 2.0: " + rel(config, from) + " not moved: no folder " + rel(config, parent));
            return;
        }
        try {
            // Without REPLACE_EXISTING this never overwrites, even if the target appeared since
            // the check above.
            Files.move(from.toPath(), to.toPath());
            moved++;
            LOG.info("FineHub 2.0: moved " + rel(config, from) + " -> " + rel(config, to));
        } catch (IOException e) {
            LOG.warn("FineHub 2.0: " + rel(config, from) + " not moved to " + rel(config, to) + ": " + e);
        }
    }

    private static void moveFolder(File config, File from, File to) {
        if (!to.exists()) {
            File parent = to.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                LOG.warn("FineHub 2.0: " + rel(config, from) + " not moved: no folder " + rel(config, parent));
                return;
            }
            try {
                // One rename when it works. When it throws, e.g. across file stores, the code
                // below moves entry by entry.
                Files.move(from.toPath(), to.toPath());
                moved++;
                LOG.info("FineHub 2.0: moved " + rel(config, from) + "/ -> " + rel(config, to) + "/");
                return;
            } catch (IOException e) {
                LOG.info("FineHub 2.0: " + rel(config, from) + "/ not renamed (" + e
                        + "), moving file by file");
            }
        }
        // Reached when the target existed or the rename failed. Entries are merged into it, and
        // every file already there is kept.
        if (!to.isDirectory()) {
            if (to.exists()) {
                kept++;
                LOG.warn("FineHub 2.0: kept " + rel(config, from) + "/: " + rel(config, to) + " is a file");
                return;
            }
            if (!to.mkdirs()) {
                LOG.warn("FineHub 2.0: " + rel(config, from) + "/ not moved: no folder " + rel(config, to));
                return;
            }
        }
        String[] names = from.list();
        if (names == null) return;
        // list() has no fixed order; sorting makes moves and log lines the same on every OS.
        Arrays.sort(names);
        for (String s : names) {
            File f = new File(from, s), t = new File(to, s);
            if (f.isDirectory()) moveFolder(config, f, t);
            else moveFile(config, f, t);
        }
        String[] left = from.list();
        // The old folder is removed only when empty, so any kept file keeps it.
        if (left != null && left.length == 0 && !from.delete())
            LOG.warn("FineHub 2.0: empty folder " + rel(config, from) + " not removed");
    }

    /** The path as it is shown, relative to {@code config}, with forward slashes on every OS. */
    static String rel(File config, File f) {
        String c = config.getAbsolutePath();
        String p = f.getAbsolutePath();
        // The separator stops a sibling like config2 from counting as inside config. E.g.
        // /srv/config/finehub/a.cfg gives config/finehub/a.cfg. A path outside comes back
        // absolute.
        if (p.startsWith(c + File.separator))
            return "config/" + p.substring(c.length() + 1).replace(File.separatorChar, '/');
        return p;
    }
}

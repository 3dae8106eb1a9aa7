package su.fm.fineprofile.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Which reminders about the end of a rank were already told to whom, kept in a file so that they survive a restart.
 * <p>
 * File lines: nick, end, smallest threshold told, separated by tabs.
 * Entries that ended more than a day ago are dropped when the file is saved.
 */
final class Reminders {
    private final File file;
    /** nick (lower case) -> [end, smallest threshold told (ms)] */
    private final Map<String, long[]> told = new HashMap<>();
    private boolean dirty;

    Reminders(File file) {
        this.file = file;
        load();
    }

    private void load() {
        if (!file.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] p = line.split("\t");
                // Comment lines and lines with fewer than 3 fields are skipped, and so are lines
                // with bad numbers. A later line for the same nick replaces an earlier one.
                if (p.length < 3 || line.startsWith("#")) {
                    continue;
                }
                try {
                    told.put(p[0].toLowerCase(Locale.ROOT), new long[]{Long.parseLong(p[1]), Long.parseLong(p[2])});
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (IOException e) {
            su.fm.fineprofile.FineProfile.LOG.warn("FineProfile: " + file + " not read: " + e);
        }
    }

    /** The threshold to tell now (leftMs is what is left of the rank), 0 if none or already told for this end */
    long due(String nick, long end, long leftMs, List<Long> thresholds, boolean joinRepeat) {
        // Nothing for a rank already ended or when there are no thresholds.
        if (leftMs <= 0 || thresholds.isEmpty()) {
            return 0;
        }
        // The last threshold in the list that leftMs has reached
        long stage = 0;
        // The order of the list matters: sorted from large to small, the smallest threshold
        // reached wins. Example: thresholds of 1 day and 1 hour with 30 minutes left give the
        // 1-hour stage.
        for (long t : thresholds) {
            if (leftMs <= t) {
                stage = t;
            }
        }
        if (stage == 0) {
            return 0;
        }
        long[] was = told.get(nick.toLowerCase(Locale.ROOT));
        // This or a smaller stage was already told for this end - stay silent
        if (was != null && was[0] == end && was[1] <= stage && !joinRepeat) {
            return 0;
        }
        return stage;
    }

    /** Remember that this stage was told for this end */
    void mark(String nick, long end, long stage) {
        // Replaces the former entry for the nick; only the last end is kept.
        told.put(nick.toLowerCase(Locale.ROOT), new long[]{end, stage});
        dirty = true;
    }

    /** Save, dropping the entries that ended more than a day ago */
    void save(long nowSeconds) {
        List<String> gone = new ArrayList<>();
        for (Map.Entry<String, long[]> e : told.entrySet()) {
            // end is in unix seconds; 86,400 seconds is one day.
            if (e.getValue()[0] < nowSeconds - 86_400) {
                gone.add(e.getKey());
            }
        }
        for (String g : gone) {
            told.remove(g);
            // Dropping entries counts as a change, so the file is rewritten without them.
            dirty = true;
        }
        if (!dirty) {
            return;
        }
        dirty = false;
        List<String> lines = new ArrayList<>();
        lines.add("# FineProfile: reminders told before the end of a rank. nick, end (unix seconds), smallest threshold told (ms)");
        for (Map.Entry<String, long[]> e : told.entrySet()) {
            lines.add(e.getKey() + "\t" + e.getValue()[0] + "\t" + e.getValue()[1]);
        }
        try {
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            File tmp = new File(file.getPath() + ".tmp");
            // Written to a temporary file and moved over, so a failed write leaves the old file.
            Files.write(tmp.toPath(), lines, StandardCharsets.UTF_8);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            su.fm.fineprofile.FineProfile.LOG.warn("FineProfile: " + file + " not written: " + e);
        }
    }

    int size() {
        return told.size();
    }
}

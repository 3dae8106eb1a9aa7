package su.fm.fineprofile.server;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import su.fm.finelib.SafeFiles;
import su.fm.fineprofile.FineProfile;

/**
 * Time of the players by hours and days, to count it over a day, a week and a month.
 * <p>
 * Hours are kept in 48 slots, days in 35 slots; both are saved to a file.
 */
final class Periods {
    /** Hour slots (enough for the day window) */
    static final int HOURS = 48;
    /** Day slots (enough for the week and the month of 30 days) */
    static final int DAYS = 35;
    /** One hour in milliseconds */
    static final long HOUR = 60L * 60L * 1000L;

    /**
     * First int of the file; load rejects a file that does not start with it.
     */
    private static final int MAGIC = 0x46504F31;
    private static final int VERSION = 1;
    /**
     * Marks an empty slot. Copy skips slots that hold it, so it never reaches the file.
     */
    private static final int NONE = Integer.MIN_VALUE;

    /** Time of one player by hours and days */
    static final class Track {
        final UUID id;
        String name;

        /**
         * Ring of hours: slot h mod HOURS holds the epoch hour number in hIdx and its milliseconds
         * in hMs. The hour number is kept as an int.
         */
        final int[] hIdx = new int[HOURS];
        final int[] hMs = new int[HOURS];

        final int[] dIdx = new int[DAYS];
        final int[] dMs = new int[DAYS];

        /**
         * A track with counted other than 0 is never pruned, and a change of it makes copy() build
         * a new snapshot.
         */
        long counted;
        /**
         * MIN_VALUE until a day is added, so a track with no time is not alive.
         */
        long lastDay = Long.MIN_VALUE;
        Copy last;
        /**
         * Starts true so the first copy() builds a snapshot.
         */
        boolean dirty = true;

        Track(UUID id, String name) {
            this.id = id;
            this.name = name;
            Arrays.fill(hIdx, NONE);
            Arrays.fill(dIdx, NONE);
        }

        /** Milliseconds in hour h, 0 if its slot holds another hour */
        int hour(long h) {
            // floorMod keeps the slot in 0..HOURS-1 for negative hours too.
            int slot = (int) Math.floorMod(h, (long) HOURS);
            return hIdx[slot] == (int) h ? hMs[slot] : 0;
        }

        /** Milliseconds in day d, 0 if its slot holds another day */
        int day(long d) {
            int slot = (int) Math.floorMod(d, (long) DAYS);
            return dIdx[slot] == (int) d ? dMs[slot] : 0;
        }

        void addHour(long h, long ms) {
            int slot = (int) Math.floorMod(h, (long) HOURS);
            // The slot is empty or still holds an older hour that maps to the same slot, so it
            // starts again from zero.
            if (hIdx[slot] != (int) h) {
                hIdx[slot] = (int) h;
                hMs[slot] = 0;
            }
            // An hour never holds more than an hour, so overlapping intervals can't inflate it.
            // Example: 3,000,000 + 900,000 gives 3,600,000.
            hMs[slot] = (int) Math.min(HOUR, (long) hMs[slot] + ms);
            dirty = true;
        }

        void addDay(long d, long ms) {
            int slot = (int) Math.floorMod(d, (long) DAYS);
            if (dIdx[slot] != (int) d) {
                dIdx[slot] = (int) d;
                dMs[slot] = 0;
            }
            // Capped at 25 hours, the length of the longest day when the clocks go back.
            dMs[slot] = (int) Math.min(25L * HOUR, (long) dMs[slot] + ms);
            // Only moves forward, so adding an older day after a newer one keeps the newer.
            lastDay = Math.max(lastDay, d);
            dirty = true;
        }

        /** Whether the player had time within the last DAYS days */
        boolean alive(long dayNow) {
            // Example: dayNow 100 and DAYS 35 make the track alive for lastDay 66 or later.
            return lastDay > dayNow - DAYS;
        }
    }

    final Map<UUID, Track> tracks = new HashMap<>();
    /** From when the history starts (ms) */
    long since;
    ZoneId zone;
    final File file;

    volatile long savedAt;
    volatile long saveNanos;
    volatile long saveBytes;
    volatile String saveError = "";
    /** What happened when the file was read: new, loaded or broken */
    String loadInfo = "";

    private Periods(File file, ZoneId zone) {
        this.file = file;
        this.zone = zone;
    }

    /**
     * MIN_VALUE means no day is cached; dayOf ignores the bounds then.
     */
    private long cachedDay = Long.MIN_VALUE;
    private long cachedStart;
    private long cachedEnd;
    private long prunedAt;

    void zone(ZoneId z) {
        if (!z.equals(zone)) {
            zone = z;
            // Day borders differ between zones, so the cached day must be dropped.
            cachedDay = Long.MIN_VALUE;
        }
    }

    /** Epoch day of the moment in the zone, the last day is cached */
    long dayOf(long ms) {
        if (ms >= cachedStart && ms < cachedEnd && cachedDay != Long.MIN_VALUE) {
            return cachedDay;
        }
        long d = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().toEpochDay();
        // Borders come from the zone, not from adding 24 hours, since a day may have 23 or 25
        // hours.
        long start = startOf(d);
        long end = startOf(d + 1);
        cachedDay = d;
        cachedStart = start;
        cachedEnd = end;
        return d;
    }

    long startOf(long day) {
        return LocalDate.ofEpochDay(day).atStartOfDay(zone).toInstant().toEpochMilli();
    }

    /**
     * A null or empty name keeps the name already known.
     */
    Track track(UUID id, String name) {
        Track t = tracks.get(id);
        if (t == null) {
            t = new Track(id, name);
            tracks.put(id, t);
        } else if (name != null && !name.isEmpty()) {
            t.name = name;
        }
        return t;
    }

    /** Add an interval, split at the borders of hours and days */
    void add(Track t, long from, long to) {
        // An empty or reversed interval adds nothing.
        while (from < to) {
            long h = Math.floorDiv(from, HOUR);
            long d = dayOf(from);
            // Cut at the next hour or the next day border, whichever comes first. cachedEnd is the
            // end of day d, set by the dayOf call just above. Example: 10:50 to 11:20 adds 10
            // minutes to hour 10 and 20 to hour 11.
            long end = Math.min(to, Math.min((h + 1) * HOUR, cachedEnd));
            // If a border is not after from, the loop would never advance; the rest of the
            // interval then goes into this hour and day.
            if (end <= from) {
                end = to;
            }
            t.addHour(h, end - from);
            t.addDay(d, end - from);
            from = end;
        }
    }

    /** Drop the tracks that are not counted and had no time in the last DAYS days */
    int prune(long now) {
        // A track with counted set is kept even without recent time.
        long dayNow = dayOf(now);
        int n = 0;
        Iterator<Track> it = tracks.values().iterator();
        while (it.hasNext()) {
            Track t = it.next();
            if (t.counted == 0 && !t.alive(dayNow)) {
                // Removed through the iterator; removing from the map during the loop would throw.
                it.remove();
                n++;
            }
        }
        return n;
    }

    /** Snapshot of one track, to write it and count windows apart from the live data */
    static final class Copy {
        final UUID id;
        final String name;
        final int[] h;
        final int[] hm;
        final int[] d;
        final int[] dm;
        final long counted;

        Copy(Track t) {
            this.id = t.id;
            this.name = t.name;
            this.counted = t.counted;
            // Two passes: count the filled slots, then copy them, so the arrays are exactly sized.
            // Empty slots and slots with 0 ms are left out.
            int nh = 0;
            int nd = 0;
            for (int i = 0; i < HOURS; i++) {
                if (t.hIdx[i] != NONE && t.hMs[i] > 0) {
                    nh++;
                }
            }
            for (int i = 0; i < DAYS; i++) {
                if (t.dIdx[i] != NONE && t.dMs[i] > 0) {
                    nd++;
                }
            }
            this.h = new int[nh];
            this.hm = new int[nh];
            this.d = new int[nd];
            this.dm = new int[nd];
            nh = 0;
            nd = 0;
            for (int i = 0; i < HOURS; i++) {
                if (t.hIdx[i] != NONE && t.hMs[i] > 0) {
                    h[nh] = t.hIdx[i];
                    hm[nh++] = t.hMs[i];
                }
            }
            for (int i = 0; i < DAYS; i++) {
                if (t.dIdx[i] != NONE && t.dMs[i] > 0) {
                    d[nd] = t.dIdx[i];
                    dm[nd++] = t.dMs[i];
                }
            }
        }
    }

    /** Snapshots of all tracks; a new one is made only for a changed track */
    List<Copy> copy(long now) {
        // Prune at most every 10 minutes, or when the clock went back
        if (now - prunedAt > 10 * 60L * 1000L || now < prunedAt) {
            // Pruned before copying, so dropped tracks are not in the snapshot.
            prune(now);
            prunedAt = now;
        }
        List<Copy> out = new ArrayList<>(tracks.size());
        for (Track t : tracks.values()) {
            Copy c = t.last;
            // A change of counted or of the name does not set dirty, so both are checked here. The
            // name is compared by reference: any new name assigned by track() makes a new copy.
            if (t.dirty || c == null || c.counted != t.counted || c.name != t.name) {
                c = new Copy(t);
                t.last = c;
                // An unchanged track gives the same Copy object next time.
                t.dirty = false;
            }
            out.add(c);
        }
        return out;
    }

    /** One moment with its hour and day, computed once */
    static final class Clock {
        final long now;
        final long hour;
        final long day;
        final double inHour;
        final double inDay;

        Clock(long now, ZoneId zone) {
            this.now = now;
            hour = Math.floorDiv(now, HOUR);
            ZonedDateTime z = Instant.ofEpochMilli(now).atZone(zone);
            LocalDate today = z.toLocalDate();
            day = today.toEpochDay();
            long start = today.atStartOfDay(zone).toInstant().toEpochMilli();
            // End of the day from the next day's start, for 23- and 25-hour days.
            long end = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
            // The fraction of the current hour that is left
            inHour = 1.0 - (double) Math.floorMod(now, HOUR) / (double) HOUR;
            // The fraction of the current day that is left
            inDay = 1.0 - (double) (now - start) / (double) Math.max(1L, end - start);
        }
    }

    /**
     * Milliseconds of the copy in the window "day", "week" or "month" (-1 for any other id).
     * <p>
     * "day" counts the last 24 hours, "week" and "month" the last 7 and 30 days; the oldest hour or day
     * is counted in proportion to what is left of the current one.
     */
    static long window(Copy c, String id, Clock k) {
        switch (id) {
            case "day": {
                long sum = 0;
                for (int i = 0; i < c.h.length; i++) {
                    // Ages 0..23 count in full; age 24 counts only the part still inside the last
                    // 24 hours. Example: 15 minutes into the current hour inHour is 0.75, so 40
                    // minutes in the hour 24 ago count as 30. Future hours (negative age) are
                    // ignored.
                    long age = k.hour - c.h[i];
                    if (age >= 0 && age < 24) {
                        sum += c.hm[i];
                    } else if (age == 24) {
                        sum += (long) (c.hm[i] * k.inHour);
                    }
                }
                return sum;
            }

            case "week": {
                long sum = 0;
                for (int i = 0; i < c.d.length; i++) {
                    // Same for days: ages 0..6 in full, age 7 weighted by inDay.
                    long age = k.day - c.d[i];
                    if (age >= 0 && age < 7) {
                        sum += c.dm[i];
                    } else if (age == 7) {
                        sum += (long) (c.dm[i] * k.inDay);
                    }
                }
                return sum;
            }

            case "month": {
                long sum = 0;
                for (int i = 0; i < c.d.length; i++) {
                    // Ages 0..29 in full, age 30 weighted by inDay; the DAYS slots cover it.
                    long age = k.day - c.d[i];
                    if (age >= 0 && age < 30) {
                        sum += c.dm[i];
                    } else if (age == 30) {
                        sum += (long) (c.dm[i] * k.inDay);
                    }
                }
                return sum;
            }

            default:
                return -1;
        }
    }

    long window(Track t, String id, long now) {
        // No track gives 0; an unknown id still gives -1.
        return t == null ? 0 : window(new Copy(t), id, new Clock(now, zone));
    }

    /** Length of the window in milliseconds (a month is 30 days) */
    static long length(String id) {
        switch (id) {
            case "day":
                return 24L * HOUR;
            case "week":
                return 7L * 24L * HOUR;
            case "month":
                return 30L * 24L * HOUR;
            default:
                return 0;
        }
    }

    /** Whether the id names a window */
    static boolean isWindow(String id) {
        // A null id throws NullPointerException.
        return id.equals("day") || id.equals("week") || id.equals("month");
    }

    boolean young(String id, long now) {
        // True while the history is shorter than the window. Example: with 3 days of history,
        // "week" is young.
        return now - since < length(id);
    }

    /** Write the copies to a temporary file and move it over the file */
    synchronized void write(List<Copy> copies, long since, long now) {
        long t0 = System.nanoTime();
        // Every write uses this same temporary path; synchronized keeps two writes from using it
        // at once.
        File tmp = new File(file.getPath() + ".tmp");
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("no directory " + dir);
            }
            // Closed by try-with-resources before the move, so the gzip trailer is in the file
            // before it replaces the old one.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    new GZIPOutputStream(Files.newOutputStream(tmp.toPath()), 64 * 1024), 64 * 1024))) {
                // load reads these fields in this order; change both together.
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeLong(since);
                out.writeLong(now);
                out.writeUTF(zone.getId());
                out.writeInt(copies.size());
                Clock k = new Clock(now, zone);
                for (Copy c : copies) {
                    out.writeLong(c.id.getMostSignificantBits());
                    out.writeLong(c.id.getLeastSignificantBits());
                    out.writeUTF(c.name == null ? "" : c.name);
                    int nh = 0;
                    int nd = 0;
                    for (int x : c.h) {
                        // Only hours from HOURS back up to the next hour are kept. The count is
                        // written before the entries, so it is computed first. It fits in a byte
                        // since a copy has at most HOURS entries.
                        nh += x > k.hour - HOURS && x <= k.hour + 1 ? 1 : 0;
                    }
                    for (int x : c.d) {
                        nd += x > k.day - DAYS && x <= k.day + 1 ? 1 : 0;
                    }
                    // Only the hours and days within the kept range go to the file
                    out.writeByte(nh);
                    for (int i = 0; i < c.h.length; i++) {
                        if (c.h[i] > k.hour - HOURS && c.h[i] <= k.hour + 1) {
                            out.writeInt(c.h[i]);
                            out.writeInt(c.hm[i]);
                        }
                    }
                    out.writeByte(nd);
                    for (int i = 0; i < c.d.length; i++) {
                        if (c.d[i] > k.day - DAYS && c.d[i] <= k.day + 1) {
                            out.writeInt(c.d[i]);
                            out.writeInt(c.dm[i]);
                        }
                    }
                }
            }
            // The old file is replaced only after the new one is complete.
            SafeFiles.moveOver(tmp, file);
            saveBytes = file.length();
            savedAt = System.currentTimeMillis();
            // Logged once when writing works again after a failure.
            if (!saveError.isEmpty()) {
                FineProfile.LOG.info("FineProfile: " + file.getName() + " is written again");
            }
            saveError = "";
        } catch (IOException | RuntimeException e) {
            // The same error is logged once, not on every save.
            if (!String.valueOf(e).equals(saveError)) {
                FineProfile.LOG.warn("FineProfile: " + file + " was not written: " + e);
            }
            saveError = String.valueOf(e);
        }
        // Measured on failure too.
        saveNanos = System.nanoTime() - t0;
    }

    /** Read the file; a broken file is moved aside and the history starts again */
    static Periods load(File file, ZoneId zone, long now) {
        Periods p = new Periods(file, zone);
        // Kept when the file is missing or broken.
        p.since = now;
        if (!file.isFile()) {
            p.loadInfo = "new, history starts now";
            return p;
        }
        try (InputStream raw = Files.newInputStream(file.toPath());
             DataInputStream in = new DataInputStream(new GZIPInputStream(raw, 8 * 1024))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("not a periods file");
            }
            int v = in.readInt();
            if (v != VERSION) {
                throw new IOException("version " + v);
            }
            long since = in.readLong();
            long saved = in.readLong();
            String z = in.readUTF();
            int n = in.readInt();
            // Bounds the count so a damaged header can't start a huge loop.
            if (n < 0 || n > 10_000_000) {
                throw new IOException("bad count " + n);
            }
            for (int i = 0; i < n; i++) {
                UUID id = new UUID(in.readLong(), in.readLong());
                Track t = new Track(id, in.readUTF());
                // Read unsigned, matching the byte written for the count.
                int nh = in.readUnsignedByte();
                for (int k = 0; k < nh; k++) {
                    int h = in.readInt();
                    int ms = in.readInt();
                    // addHour places the hour in its slot and caps it again, as in live use.
                    t.addHour(h, ms);
                }
                int nd = in.readUnsignedByte();
                for (int k = 0; k < nd; k++) {
                    int d = in.readInt();
                    int ms = in.readInt();
                    t.addDay(d, ms);
                }
                p.tracks.put(id, t);
            }
            // A since of 0 or less, or in the future, starts the history now.
            p.since = since > 0 && since <= now ? since : now;
            p.savedAt = saved;
            // A save time in the future shows 0 s. A different zone is only reported; the stored
            // days are kept as they are.
            p.loadInfo = n + " players, saved " + Math.max(0, (now - saved) / 1000) + " s ago"
                    + (z.equals(zone.getId()) ? "" : ", days were of " + z);
        } catch (IOException | RuntimeException e) {
            // The broken file is kept under a name with the time, so the next write does not
            // overwrite it.
            File aside = new File(file.getPath() + ".broken-" + now);
            boolean moved = file.renameTo(aside);
            // Tracks read before the error are dropped, so nothing from a partly read file is
            // used.
            p.tracks.clear();
            p.since = now;
            p.loadInfo = "BROKEN (" + e + "), " + (moved ? "moved to " + aside.getName() : "left as it is") + ", history starts now";
            FineProfile.LOG.warn("FineProfile: " + file + " is broken (" + e + "): " + (moved ? "moved to " + aside.getName() : "not moved") + ", the history of the periods starts again");
        }
        return p;
    }
}

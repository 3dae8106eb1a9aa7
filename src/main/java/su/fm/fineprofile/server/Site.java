package su.fm.fineprofile.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import su.fm.fineprofile.FineProfile;

/**
 * Reads player data from the site database: the online time from the online table and,
 * if their columns are set, money, rank and registration date from the users table.
 */
final class Site {
    private Site() {
    }

    /** Site data of one player at one moment */
    static final class Data {
        /** Nick in lower case, the key in the cache */
        final String key;
        /** Nick as it was given */
        final String name;
        final long loadedAt;
        /** Whether the data was read */
        boolean ok;
        String error = "";

        /** Whether the player has a row in the online table */
        boolean onlineRow;
        /** Online time from the online column */
        long online;
        /** Total from the total column, -1 if not read */
        long total = -1;
        /** Whether the player has a row in the users table */
        boolean userRow;
        /** Money as stored */
        String money;
        /** Rank field as stored */
        String rank;
        /** Registration date */
        long regDate;

        Data(String name, long loadedAt) {
            this.name = name;
            this.key = name.toLowerCase(Locale.ROOT);
            this.loadedAt = loadedAt;
        }
    }

    /**
     * Fresh data from the site for the player. If the database is not configured, not available
     * or failed, Data.error says why.
     */
    static Data load(Db db, Config cfg, String name) {
        Data d = new Data(name, System.currentTimeMillis());
        // No query is tried while the database is not available: "off" if it is not configured,
        // "down" otherwise.
        if (!db.mayTry()) {
            d.error = db.configured() ? "down" : "off";
            return d;
        }
        try {
            Connection c = db.conn();
            long t0 = System.nanoTime();
            // The online time and, if its column is set, the total - from the same row
            StringBuilder q = new StringBuilder("SELECT ").append(Config.quote(cfg.onlineColumn));
            boolean total = !cfg.totalColumn.trim().isEmpty();
            if (total) {
                q.append(", ").append(Config.quote(cfg.totalColumn.trim()));
            }
            q.append(" FROM ").append(Config.quote(cfg.onlineTable)).append(" WHERE ").append(Config.quote(cfg.onlineName)).append(" = ?");
            try (PreparedStatement ps = c.prepareStatement(q.toString())) {
                ps.setQueryTimeout(cfg.queryTimeout);
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        d.onlineRow = true;
                        // Negative values read as 0. total stays -1 if its column is not set or
                        // there is no row.
                        d.online = Math.max(0, rs.getLong(1));
                        if (total) {
                            d.total = Math.max(0, rs.getLong(2));
                        }
                    }
                }
            }
            long t1 = System.nanoTime();
            // Counted as 1 row if the player was found, else 0.
            db.stats.add("profile online_time", t1 - t0, d.onlineRow ? 1 : 0);
            slow(db, cfg, "profile online_time", t1 - t0);

            // Columns go in the order money, rank, date; the reading below takes them by position
            // in the same order.
            List<String> cols = new ArrayList<>();
            String money = cfg.moneyColumn.trim();
            String rank = cfg.rankColumn.trim();
            String reg = cfg.regColumn.trim();
            // If none of the users columns is set, there is no users query at all
            if (!money.isEmpty()) {
                cols.add(Config.quote(money));
            }
            if (!rank.isEmpty()) {
                cols.add(Config.quote(rank));
            }
            if (!reg.isEmpty()) {
                cols.add(Config.quote(reg));
            }

            if (!cols.isEmpty()) {
                // LIMIT 1: only the first matching user row is read.
                String q2 = "SELECT " + String.join(", ", cols) + " FROM " + Config.quote(cfg.usersTable)
                        + " WHERE " + Config.quote(cfg.usersName) + " = ? LIMIT 1";
                try (PreparedStatement ps = c.prepareStatement(q2)) {
                    ps.setQueryTimeout(cfg.queryTimeout);
                    ps.setString(1, name);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            d.userRow = true;
                            int i = 1;
                            if (!money.isEmpty()) {
                                d.money = rs.getString(i++);
                            }
                            if (!rank.isEmpty()) {
                                d.rank = rs.getString(i++);
                            }
                            if (!reg.isEmpty()) {
                                // Read as a string, so a value that is not a whole number gives 0.
                                d.regDate = parseLong(rs.getString(i));
                            }
                        }
                    }
                }
                long t2 = System.nanoTime();
                db.stats.add("profile dle_users", t2 - t1, d.userRow ? 1 : 0);
                slow(db, cfg, "profile dle_users", t2 - t1);
            }

            // ok only when both queries ran. If the second fails, fields from the first stay set
            // but the data is marked failed.
            d.ok = true;
            db.ok();
        } catch (SQLException | RuntimeException e) {
            d.ok = false;
            d.error = "failed";
            db.failed(e);
        }
        return d;
    }

    /**
     * Names and values of the column in the online table where it is above zero, for the boards.
     * Null if the database is not available or the query failed.
     */
    static Tops.Raw times(Db db, Config cfg, String column) {
        if (!db.mayTry()) {
            return null;
        }
        try {
            Connection c = db.conn();
            long t0 = System.nanoTime();
            String q = "SELECT " + Config.quote(cfg.onlineName) + ", " + Config.quote(column)
                    + " FROM " + Config.quote(cfg.onlineTable)
                    + " WHERE " + Config.quote(column) + " > 0";
            Tops.Raw raw = new Tops.Raw();
            try (Statement st = c.createStatement()) {
                // The board query reads every row above zero, so it gets at least 15 seconds.
                st.setQueryTimeout(Math.max(cfg.queryTimeout, 15));
                // Asks the driver for 1000 rows at a time.
                st.setFetchSize(1000);
                try (ResultSet rs = st.executeQuery(q)) {
                    while (rs.next()) {
                        raw.add(rs.getString(1), rs.getLong(2));
                    }
                }
            }
            long t1 = System.nanoTime();
            db.stats.add("board " + column, t1 - t0, raw.size);
            slow(db, cfg, "board " + column, t1 - t0);
            db.ok();
            return raw;
        } catch (SQLException | RuntimeException e) {
            db.failed(e);
            return null;
        }
    }

    private static void slow(Db db, Config cfg, String what, long nanos) {
        // Whole milliseconds are compared: 250.9 ms counts as 250.
        if (nanos / 1_000_000L > cfg.slowQueryMs) {
            FineProfile.LOG.warn("FineProfile: slow query " + what + ": " + Db.Stats.ms(nanos));
        }
    }

    /** A long from the string, 0 if there is none */
    static long parseLong(String s) {
        if (s == null) {
            return 0;
        }
        try {
            // A decimal such as "1.5" also gives 0.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

/*
 * Keeps one lazily opened, read-only connection to the site database and a single-thread executor
 * with a queue of at most 512 waiting tasks, on which the connection work runs. Callers schedule
 * work with submit(); a task calls conn() to open or reuse the connection, then ok() or failed()
 * to record the outcome. failed() closes the connection and sets a retry cooldown that mayTry()
 * checks before new work is tried. The connection and usedAt are plain fields handled on the
 * executor thread, while the volatile status fields and the synchronized Stats are there to be
 * read from other threads.
 */
package su.fm.fineprofile.server;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import su.fm.fineprofile.FineProfile;

/**
 * The single connection to the site database. All IO happens on one background
 * thread, the server thread only schedules work.
 */
final class Db {

    private final Config cfg;
    private final ThreadPoolExecutor exec;
    /**
     * Neither volatile nor locked; apart from the final close() in shutdown it is opened, used and
     * closed only by tasks on the executor thread.
     */
    private Connection conn;
    /**
     * Time of the last success or validation; within 30 s of it conn() hands back the connection
     * without checking it.
     */
    private long usedAt;
    volatile boolean up;
    volatile String lastError = "";
    /**
     * Wall-clock millis before which mayTry() is false; failed() sets it to now plus retrySeconds.
     */
    volatile long downUntil;
    volatile long lastOkAt;
    final Stats stats = new Stats();

    Db(Config cfg) {
        this.cfg = cfg;
        // One core and one maximum thread, so tasks run one at a time in submit order; once 512
        // are waiting, execute throws and submit returns false.
        this.exec = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(512), r -> {
                Thread t = new Thread(r, "FineProfile-DB");
                // A daemon thread does not keep the JVM alive if a task is still running at exit.
                t.setDaemon(true);
                return t;
            });
    }

    boolean configured() { return cfg.configured(); }

    /** Configured and the retry cooldown is over. */
    boolean mayTry() {
        return configured() && System.currentTimeMillis() >= downUntil;
    }

    int queued() { return exec.getQueue().size(); }

    boolean submit(Runnable r) {
        try {
            // Catching inside the task keeps the worker thread alive and puts a masked message in
            // the log instead of an uncaught exception.
            exec.execute(() -> {
                try {
                    r.run();
                } catch (Throwable e) {
                    // a failed task is logged, never swallowed
                    FineProfile.LOG.warn("FineProfile: database task failed: " + mask(String.valueOf(e)));
                }
            });
            return true;
        } catch (RuntimeException e) {
            // Rejected because the queue is full or the executor is shut down; the caller must
            // handle the task not running.
            return false;
        }
    }

    void shutdown(long waitMs) {
        exec.shutdown();
        try {
            // Waits up to waitMs for queued tasks, then interrupts the worker and drops what is
            // left.
            if (!exec.awaitTermination(waitMs, TimeUnit.MILLISECONDS)) exec.shutdownNow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        close();
    }

    /**
     * Close this pool asynchronously: the connection is closed on the pool's
     * own thread, then the pool shuts down.
     */
    void retire() {
        try {
            // Queued behind pending tasks, so the connection closes after they finish and on its
            // own thread; if the executor already rejects work, the close is skipped.
            exec.execute(this::close);
        } catch (RuntimeException ignored) {
        }
        exec.shutdown();
    }

    private void close() {
        if (conn != null) {
            try { conn.close(); } catch (SQLException ignored) {}
            conn = null;
        }
    }

    String url() {
        String url = cfg.url.trim();
        StringBuilder add = new StringBuilder();
        for (String kv : cfg.urlParameters.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            if (!k.isEmpty() && !url.contains(k + "=")) {
                add.append(add.length() == 0 ? "" : "&").append(kv);
            }
        }
        if (add.length() == 0) return url;
        return url + (url.contains("?") ? "&" : "?") + add;
    }

    /** Open or reuse the one connection. */
    Connection conn() throws SQLException {
        long now = System.currentTimeMillis();
        if (conn != null) {
            if (now - usedAt < 30_000L) return conn;
            try {
                // Idle over 30 s: checked with a 3 s timeout, and on false or an error it is
                // closed and reopened.
                if (conn.isValid(3)) { usedAt = now; return conn; }
            } catch (SQLException ignored) {}
            close();
        }
        Properties p = new Properties();
        p.setProperty("user", cfg.user);
        p.setProperty("password", cfg.password);
        // Config values are in seconds, the driver properties in milliseconds.
        p.setProperty("connectTimeout", String.valueOf(cfg.connectTimeout * 1000));
        // socketTimeout a little above the statement timeout: the last resort
        // that unblocks a read from a database that vanished without answering
        p.setProperty("socketTimeout", String.valueOf((cfg.queryTimeout + 5) * 1000));
        p.setProperty("tcpKeepAlive", "true");

        String url = url();
        Connection c = null;
        // The first listed driver class that loads, accepts the url and returns a connection wins;
        // classes that fail to load are skipped, DriverManager is the fallback, and an
        // SQLException from connect ends the attempt.
        for (String name : new String[]{"com.mysql.jdbc.Driver", "com.mysql.cj.jdbc.Driver",
            "org.mariadb.jdbc.Driver"}) {
            try {
                Driver d = (Driver) Class.forName(name).newInstance();
                if (d.acceptsURL(url)) {
                    c = d.connect(url, p);
                    if (c != null) break;
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        if (c == null) c = DriverManager.getConnection(url, p);
        c.setAutoCommit(true);
        // A driver that refuses read-only mode still gets its connection used.
        try { c.setReadOnly(true); } catch (SQLException ignored) {}
        conn = c;
        usedAt = now;
        return c;
    }

    void ok() {
        usedAt = System.currentTimeMillis();
        lastOkAt = usedAt;
        // Recovery is logged only after a recorded error, not on the first success.
        if (!up) {
            up = true;
            if (!lastError.isEmpty()) FineProfile.LOG.info("FineProfile: the database of the site is reachable again");
        }
    }

    void failed(Throwable e) {
        close();
        String msg = mask(String.valueOf(e));
        // The first failure, with no lastError yet, counts as a drop from up and is logged; later
        // failures are logged only when the masked message changes.
        boolean wasUp = up || lastError.isEmpty();
        up = false;
        downUntil = System.currentTimeMillis() + cfg.retrySeconds * 1000L;
        if (wasUp || !msg.equals(lastError)) {
            FineProfile.LOG.warn("FineProfile: the database of the site failed (" + msg
                + "), next try in " + cfg.retrySeconds + " s");
        }
        lastError = msg;
    }

    /** Driver messages echo host and account names; keep them out of the log. */
    static String mask(String s) {
        if (s == null) return "";
        s = s.replaceAll("(?i)(password|user|pwd)=[^&;\\s]*", "$1=***");
        s = s.replaceAll("jdbc:[a-z]+://[^/\\s]+", "jdbc:***");
        s = s.replaceAll("(?i)(for user|user) '[^']*'(@'[^']*')?", "$1 '***'");
        s = s.replaceAll("(?i)(to|host|server) '?[A-Za-z0-9.-]+\\.[a-z]{2,}(:\\d+)?'?", "$1 ***");
        return s.length() > 240 ? s.substring(0, 240) + "..." : s;
    }

    /** Live counters of database calls. */
    static final class Stats {
        /**
         * Per kind: number of calls, total and largest nanos, and total rows.
         */
        private static final class One { long n, nanos, max, rows; }
        /**
         * Insertion order keeps text() listing kinds in the order first seen.
         */
        private final Map<String, One> kinds = new LinkedHashMap<>();

        synchronized void add(String kind, long nanos, long rows) {
            One o = kinds.computeIfAbsent(kind, k -> new One());
            o.n++;
            o.nanos += nanos;
            o.max = Math.max(o.max, nanos);
            o.rows += rows;
        }

        synchronized String text() {
            if (kinds.isEmpty()) return "no queries yet";
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, One> e : kinds.entrySet()) {
                One o = e.getValue();
                if (b.length() > 0) b.append("; ");
                // max(1, n) guards division; 3 calls totalling 6,000,000 ns print "avg 2.00 ms",
                // and the row average is integer division.
                b.append(e.getKey()).append(' ').append(o.n).append("x avg ").append(ms(o.nanos / Math.max(1, o.n)))
                    .append(" max ").append(ms(o.max)).append(" rows ").append(o.rows / Math.max(1, o.n));
            }
            return b.toString();
        }

        synchronized void clear() { kinds.clear(); }

        /**
         * Locale.ROOT fixes the decimal point as '.'.
         */
        static String ms(long nanos) { return String.format(Locale.ROOT, "%.2f ms", nanos / 1_000_000.0); }
    }
}

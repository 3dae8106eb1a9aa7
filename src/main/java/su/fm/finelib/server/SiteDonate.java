package su.fm.finelib.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

import su.fm.finelib.price.Fmt;

/**
 * The donate wallet kept in the cabinet's own money table, reached by JDBC.
 * Charges and refunds go as compare-and-set on the stored balance, and each
 * one can also be written as a row into the cabinet's journal table.
 */
public class SiteDonate {

    /**
     * code is one of the constants below; balance is null for ERROR, NO_USER and BAD_VALUE.
     */
    public interface Answer {
        void done(int code, BigDecimal balance);
    }

    public static final int OK         = 1;
    public static final int NOT_ENOUGH = 0;
    public static final int ERROR      = -1;
    /** There is no row for this name. */
    public static final int NO_USER    = -2;
    /** The stored balance is not a number: nothing was charged. */
    public static final int BAD_VALUE  = -3;

    private final DonateConfig cfg;
    private final String who;
    private final Logger log;
    private final Consumer<String> journal;
    /**
     * Every answer goes through later, including one served from the cache.
     */
    private final Consumer<Runnable> later;
    private final String pendingHint; // where to look for the failed refunds

    // One thread for the database: two operations on the same name run one
    // after the other and never read the same old balance.
    private final ExecutorService exec;
    /**
     * Opened on demand by conn() and reused; any database failure closes it so the next task opens
     * a new one.
     */
    private Connection conn;
    public volatile boolean up;
    public volatile String lastError = "";

    private static final class Cached {
        final BigDecimal value;
        final long at;
        Cached(BigDecimal value, long at) { this.value = value; this.at = at; }
    }

    /**
     * Keys are lowercased, so names that differ only in case share one entry, while the queries
     * use the name as given.
     */
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();

    // ---- Rows for the cabinet's own journal. ----
    // null when the journal is off or logSql is not usable.
    private final String logSql;
    private final List<String> logKeys = new ArrayList<>();
    /** State of the journal, for status and the start line. */
    public final String logState;

    // Placeholders known in logSql and the templates.
    static final List<String> KEYS = Arrays.asList("user_id", "name", "amount", "abs",
            "sign", "before", "after", "text", "what", "time", "millis", "datetime",
            "date", "op", "kind", "action", "server", "meta");
    // Placeholders a logMeta value can name alone to get a JSON number instead
    // of a string.
    private static final List<String> NUMBERS = Arrays.asList("user_id", "amount",
            "abs", "before", "after", "time", "millis");
    /**
     * Only lowercase letters and underscores; any other text in braces is not a placeholder and
     * stays as it is.
     */
    private static final Pattern KEY = Pattern.compile("\\{([a-z_]+)\\}");

    public SiteDonate(DonateConfig cfg, String who, Logger log,
                      Consumer<String> journal, Consumer<Runnable> later, String pendingHint) {
        this.cfg = cfg;
        this.who = who;
        this.log = log;
        this.journal = journal;
        this.later = later;
        this.pendingHint = pendingHint;

        String raw = cfg.logSql == null ? "" : cfg.logSql.trim();
        String state;
        String sql = null;
        if (!cfg.siteLog) {
            state = "off";
        } else if (raw.isEmpty()) {
            state = "off (no logSql)";
        } else if (!raw.toLowerCase(Locale.ROOT).startsWith("insert ") || raw.contains(";")) {
            // only a single INSERT statement is accepted
            state = "off: logSql must be one INSERT";
        } else {
            // each {key} becomes a ? in order; the keys are kept for binding
            StringBuffer sb = new StringBuffer();
            Matcher m = KEY.matcher(raw);
            String bad = null;
            // Keys are kept in the order of their question marks, and a repeated key is bound each
            // time. Example: "INSERT INTO t (n, a) VALUES ({name}, {amount})" gives "... VALUES
            // (?, ?)" and keys [name, amount].
            while (m.find()) {
                if (!KEYS.contains(m.group(1))) { bad = m.group(1); break; }
                logKeys.add(m.group(1));
                m.appendReplacement(sb, "?");
            }
            m.appendTail(sb);
            if (bad != null) {
                // With an unknown key logSql stays null, so cabinet() writes no rows.
                logKeys.clear();
                state = "off: unknown placeholder {" + bad + "} in logSql";
            } else {
                sql = sb.toString();
                state = "on";
            }
        }
        logSql = sql;
        logState = state;

        // a daemon thread, so it does not keep the process alive
        exec = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, who + "-Donate");
            t.setDaemon(true);
            return t;
        });
    }

    /** Runs the task on the database thread; a failing task is logged and
     *  does not stop the others. */
    private void submit(Runnable r) {
        try {
            exec.execute(() -> {
                try { r.run(); }
                catch (Throwable t) {
                    log.warn(who + ": donate task failed: " + mask(String.valueOf(t)));
                }
            });
        } catch (RejectedExecutionException e) {
            // The callback of a dropped task is never called.
            log.warn(who + ": donate is shut down, task dropped");
        }
    }

    /** Stops taking tasks, waits up to waitMs for the queued ones, then
     *  closes the connection. */
    public void shutdown(long waitMs) {
        exec.shutdown();
        try {
            if (!exec.awaitTermination(waitMs, TimeUnit.MILLISECONDS)) {
                log.warn(who + ": donate tasks still running at the stop");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the connection is still closed.
            Thread.currentThread().interrupt();
        }
        close();
    }

    private void close() {
        if (conn != null) {
            try { conn.close(); } catch (SQLException ignored) {}
            conn = null;
        }
    }

    /** Puts the secrets away from the console and the log. */
    public String mask(String s) {
        if (s == null) return "";
        for (String secret : new String[]{cfg.password, cfg.user, cfg.url}) {
            // Values shorter than three characters are not replaced, since masking them would
            // blank out ordinary text.
            if (secret != null && secret.length() >= 3) s = s.replace(secret, "***");
        }
        // Also catches a JDBC url with parameters added by url(), which no longer equals cfg.url.
        return s.replaceAll("jdbc:[^\\s,;)]*", "jdbc:***");
    }

    /** Table and column names end up in the query text, so only a name that is
     *  safe to write bare passes. The values go through ? every time. */
    private static String ident(String s) {
        // At most one dot, for schema.table: "db.money" becomes `db`.`money`. Anything else, a
        // backtick included, throws before the query is built.
        if (s == null || !s.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)?")) {
            throw new IllegalArgumentException("bad table or column name");
        }
        return "`" + s.replace(".", "`.`") + "`";
    }

    private String url() {
        String url = cfg.url.trim();
        StringBuilder add = new StringBuilder();
        // A key counts as set when "key=" appears anywhere in the url. Example: url
        // ".../db?useSSL=false" and parameters "useSSL=true&characterEncoding=utf8" give
        // ".../db?useSSL=false&characterEncoding=utf8". Empty pieces from "&&" are skipped.
        for (String kv : cfg.urlParameters.split("&")) {
            // a parameter is added only when the url does not set its key already
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            if (!k.isEmpty() && !url.contains(k + "=")) {
                add.append(add.length() == 0 ? "" : "&").append(kv);
            }
        }
        return add.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + add;
    }

    private Connection conn() throws SQLException {
        if (conn != null) {
            try {
                if (conn.isValid(3)) return conn;
            } catch (SQLException ignored) {}
            close();
        }
        Properties p = new Properties();
        p.setProperty("user", cfg.user);
        p.setProperty("password", cfg.password);
        // timeouts in milliseconds
        p.setProperty("connectTimeout", String.valueOf(cfg.connectTimeout * 1000));
        // a socket timeout a bit above the query timeout, so a dead socket
        // does not hang the database thread
        p.setProperty("socketTimeout", String.valueOf((cfg.queryTimeout + 5) * 1000));
        p.setProperty("tcpKeepAlive", "true");

        // the known drivers are tried directly, DriverManager last
        String url = url();
        Connection c = null;
        // The first driver that accepts the url and returns a connection wins; a missing driver
        // class is skipped, but an SQLException from connect ends the search.
        for (String name : new String[]{
                "com.mysql.jdbc.Driver",
                "com.mysql.cj.jdbc.Driver",
                "org.mariadb.jdbc.Driver"}) {
            try {
                Driver d = (Driver) Class.forName(name).newInstance();
                if (d.acceptsURL(url)) {
                    c = d.connect(url, p);
                    if (c != null) break;
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {}
        }
        if (c == null) c = DriverManager.getConnection(url, p);
        // Each UPDATE commits alone, which the compare-and-set relies on.
        c.setAutoCommit(true);
        conn = c;
        return c;
    }

    private void failed(SQLException e) {
        up = false;
        lastError = mask(e.getClass().getSimpleName() + ": " + e.getMessage());
        log.warn(who + ": donate database: " + lastError);
        close();
    }

    /** Checks the money table and the journal table at start and logs the
     *  result, so a wrong table or column shows up before the first purchase. */
    public void check() {
        submit(() -> {
            // WHERE 1=0 returns no rows but still makes the server resolve the table and both
            // columns.
            try (PreparedStatement st = conn().prepareStatement(
                    "SELECT " + ident(cfg.nameColumn) + ", " + ident(cfg.moneyColumn)
                            + " FROM " + ident(cfg.table) + " WHERE 1=0")) {
                st.setQueryTimeout(cfg.queryTimeout);
                st.executeQuery().close();
                up = true;
                // the journal table is checked too; it does not affect up
                String journal = logState;
                // The journal table is taken from logSql's INSERT INTO; backticks are removed, and
                // ident() quotes the name again.
                Matcher tm = Pattern.compile("(?i)^insert\\s+into\\s+([`A-Za-z0-9_.]+)")
                        .matcher(logSql == null ? "" : logSql);
                if (tm.find()) {
                    String table = tm.group(1).replace("`", "");
                    try (PreparedStatement lt = conn()
                            .prepareStatement("SELECT * FROM " + ident(table) + " WHERE 1=0")) {
                        lt.setQueryTimeout(cfg.queryTimeout);
                        lt.executeQuery().close();
                        journal = "on, table " + table;
                    } catch (SQLException e) {
                        journal = "table " + table + " NOT readable: " + mask(e.getMessage());
                    }
                }
                log.info(who + ": donate database connected"
                        + ", table " + cfg.table + " (" + cfg.nameColumn + ", " + cfg.moneyColumn + ")"
                        + "; journal of the cabinet: " + journal);
            } catch (SQLException e) {
                failed(e);
            } catch (IllegalArgumentException e) {
                lastError = e.getMessage();
                log.warn(who + ": donate is off: " + e.getMessage());
            }
        });
    }

    /** The money as it stands in the cabinet's table: the same string the
     *  charges compare against. Null when there is no such user. Throws when
     *  the database cannot be reached. */
    private String readRaw(String name) throws SQLException {
        String[] row = readRow(name);
        return row == null ? null : row[0];
    }

    /** One read of the money and the identifier of the row: the journal of the
     *  cabinet needs both. */
    private String[] readRow(String name) throws SQLException {
        // Without idColumn the row's id is null, and a {user_id} in logSql then fails for every
        // row.
        String idCol = cfg.idColumn == null ? "" : cfg.idColumn.trim();
        try (PreparedStatement st = conn().prepareStatement(
                "SELECT " + ident(cfg.moneyColumn)
                        + (idCol.isEmpty() ? "" : ", " + ident(idCol))
                        + " FROM " + ident(cfg.table)
                        + " WHERE " + ident(cfg.nameColumn) + " = ? LIMIT 2")) {
            st.setQueryTimeout(cfg.queryTimeout);
            st.setString(1, name);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) return null;
                String v = rs.getString(1);
                String id = idCol.isEmpty() ? null : rs.getString(2);
                // LIMIT 2: a second row means the name is not unique
                if (rs.next()) throw new SQLException("two users named " + name);
                // An SQL NULL comes back as the empty string, which parse() reads as zero.
                return new String[]{v == null ? "" : v, id};
            }
        }
    }

    /** The string as an exact number; null when it is not a number. An empty
     *  one counts as zero. */
    public static BigDecimal parse(String raw) {
        // Example: " 12.50 " gives 12.50, "" gives 0, "abc" gives null.
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return BigDecimal.ZERO;
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Compare-and-set on the stored string: writes now only while the money
     *  still equals raw. Returns the number of rows changed. */
    private int cas(String name, String raw, String now) throws SQLException {
        // Compares with the string exactly as read, so any write in between, even one that keeps
        // the same amount in another form, makes this change 0 rows.
        try (PreparedStatement st = conn().prepareStatement(
                "UPDATE " + ident(cfg.table) + " SET " + ident(cfg.moneyColumn) + " = ?"
                        + " WHERE " + ident(cfg.nameColumn) + " = ?"
                        + " AND " + ident(cfg.moneyColumn) + " = ?")) {
            st.setQueryTimeout(cfg.queryTimeout);
            st.setString(1, now);
            st.setString(2, name);
            st.setString(3, raw);
            return st.executeUpdate();
        }
    }

    /** The balance: from the cache while it is recent and fresh is not asked,
     *  else from the database. The answer goes back through later. */
    public void balance(String name, boolean fresh, Consumer<BigDecimal> answer) {
        Cached c = cache.get(name.toLowerCase(Locale.ROOT));
        // With cacheSeconds 30, an entry 29 seconds old is served, and one 30 seconds old is read
        // again.
        if (!fresh && c != null && System.currentTimeMillis() - c.at < cfg.cacheSeconds * 1000L) {
            later.accept(() -> answer.accept(c.value));
            return;
        }
        submit(() -> {
            BigDecimal v = null;
            try {
                // A null answer means no user, a value that is not a number, or a database error;
                // the cache entry is dropped in all three cases.
                v = parse(readRaw(name));
                up = true;
            } catch (SQLException e) {
                failed(e);
            }
            remember(name, v);
            BigDecimal out = v;
            later.accept(() -> answer.accept(out));
        });
    }

    /** Instantly, without a database: the cached balance or null. */
    public BigDecimal cached(String name) {
        Cached c = cache.get(name.toLowerCase(Locale.ROOT));
        return c == null ? null : c.value;
    }

    private void remember(String name, BigDecimal v) {
        if (v == null) cache.remove(name.toLowerCase(Locale.ROOT));
        else cache.put(name.toLowerCase(Locale.ROOT), new Cached(v, System.currentTimeMillis()));
    }

    /** Charges the amount when the balance covers it; answers with one of the
     *  codes above and the balance known after it. */
    public void charge(String op, String name, BigDecimal amount, String what, Answer answer) {
        submit(() -> {
            int code = ERROR;
            BigDecimal bal = null;
            // Spaces become underscores, so what= stays one word in the space-separated journal
            // line.
            String w = what.replace(' ', '_');
            try {
                // up to 5 attempts when the balance changes between the read and the write
                for (int attempt = 0; attempt < 5; attempt++) {
                    String[] row = readRow(name);
                    if (row == null) { code = NO_USER; break; }
                    String raw = row[0];
                    BigDecimal v = parse(raw);
                    if (v == null) {
                        code = BAD_VALUE;
                        journal.accept("CHARGE-REFUSED op=" + op + " player=" + name
                                + " amount=" + Fmt.plain(amount)
                                + " reason=balance_not_a_number");
                        break;
                    }
                    // Example: balance 40 and amount 50 give NOT_ENOUGH with 40 as the balance.
                    if (v.compareTo(amount) < 0) { code = NOT_ENOUGH; bal = v; remember(name, v); break; }

                    BigDecimal after = v.subtract(amount);
                    String now = Fmt.plain(after);
                    // the attempt is journaled before the money is touched
                    journal.accept("CHARGE-TRY op=" + op + " player=" + name
                            + " amount=" + Fmt.plain(amount) + " before=" + raw + " after=" + now + " what=" + w);
                    int n;
                    try { n = cas(name, raw, now); }
                    catch (SQLException e) {
                        // the write may have gone through: read again to tell
                        failed(e);
                        String again = readRaw(name);
                        if (now.equals(again)) n = 1;
                        else if (raw.equals(again)) n = 0;
                        else {
                            // neither the old nor the new value: the outcome is unknown
                            journal.accept("CHARGE-UNKNOWN op=" + op + " player=" + name
                                    + " amount=" + Fmt.plain(amount) + " now=" + again);
                            throw e;
                        }
                    }
                    // 0 rows means another write came in between, so the balance is read again.
                    if (n != 1) {
                        journal.accept("CHARGE-RETRY op=" + op + " player=" + name + " (the balance changed in between)");
                        continue;
                    }
                    journal.accept("CHARGE op=" + op + " player=" + name
                            + " amount=" + Fmt.plain(amount) + " before=" + raw + " after=" + now + " what=" + w);
                    code = OK;
                    bal = after;
                    remember(name, after);
                    // Runs only after the money moved; a failed journal row is journaled and
                    // logged but the answer stays OK.
                    cabinet("charge", op, name, row[1], amount.negate(), v, after, what);
                    break;
                }
                up = true;
            } catch (SQLException e) {
                failed(e);
                code = ERROR;
            }
            int c = code;
            BigDecimal b = bal;
            later.accept(() -> answer.done(c, b));
        });
    }

    /**
     * Gives the amount back, retrying when the balance changed in between.
     * Answers whether the money actually went back; a failure is journaled
     * and logged as an error.
     */
    public void refund(String op, String name, BigDecimal amount, String what, String why,
                       Consumer<Boolean> answer) {
        submit(() -> {
            boolean ok = false;
            try {
                // Ten attempts against five for a charge; a successful write ends the loop.
                for (int attempt = 0; attempt < 10 && !ok; attempt++) {
                    String[] row = readRow(name);
                    String raw = row == null ? null : row[0];
                    BigDecimal v = parse(raw);
                    // Both this line and the general REFUND-FAILED at the end are written.
                    if (raw == null || v == null) {
                        journal.accept("REFUND-FAILED op=" + op + " player=" + name
                                + " amount=" + Fmt.plain(amount)
                                + " reason=" + (raw == null ? "no_user" : "balance_not_a_number"));
                        break;
                    }
                    // A refund adds the amount whatever the balance.
                    BigDecimal after = v.add(amount);
                    String now = Fmt.plain(after);
                    // the attempt is journaled before the money is touched
                    journal.accept("REFUND-TRY op=" + op + " player=" + name
                            + " amount=" + Fmt.plain(amount) + " before=" + raw + " after=" + now);
                    int n;
                    try { n = cas(name, raw, now); }
                    catch (SQLException e) {
                        // the write may have gone through: read again to tell
                        failed(e);
                        String again = readRaw(name);
                        if (now.equals(again)) n = 1;
                        else if (raw.equals(again)) n = 0;
                        else throw e;
                    }
                    if (n == 1) {
                        journal.accept("REFUND op=" + op + " player=" + name
                                + " amount=" + Fmt.plain(amount) + " before=" + raw + " after=" + now + " why=" + why);
                        remember(name, after);
                        ok = true;
                        cabinet("refund", op, name, row[1], amount, v, after, what);
                    }
                }
                up = true;
            } catch (SQLException e) { failed(e); }
            // Covers no user, a value that is not a number, ten lost races and a database error.
            if (!ok) {
                journal.accept("REFUND-FAILED op=" + op + " player=" + name
                        + " amount=" + Fmt.plain(amount) + " why=" + why);
                log.error(who + ": donate refund of " + Fmt.plain(amount)
                        + " to " + name + " (op " + op + ") FAILED: see " + pendingHint);
            }
            boolean done = ok;
            later.accept(() -> answer.accept(done));
        });
    }

    // ---- The journal of the cabinet: a charge or refund becomes a row there. ----
    private void cabinet(String kind, String op, String name, String userId,
                         BigDecimal signed, BigDecimal before, BigDecimal after, String what) {
        // Runs on the database thread inside a charge or refund, after the balance is written.
        if (logSql == null) return;
        long now = System.currentTimeMillis();
        Map<String, String> v = new LinkedHashMap<>();
        v.put("user_id",  userId == null ? "" : userId);
        v.put("name",     name);
        v.put("amount",   Fmt.plain(signed));
        v.put("abs",      Fmt.plain(signed.abs()));
        v.put("sign",     signed.signum() < 0 ? "-" : "+");
        v.put("before",   Fmt.plain(before));
        v.put("after",    Fmt.plain(after));
        v.put("what",     what);
        v.put("time",     String.valueOf(now / 1000));
        v.put("millis",   String.valueOf(now));
        // SimpleDateFormat uses the default time zone of the JVM; a new instance is made on each
        // call.
        v.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(now)));
        v.put("date",     new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(now)));
        v.put("op",       op);
        v.put("kind",     kind);
        v.put("action",   kind.equals("charge") ? cfg.logChargeAction : cfg.logRefundAction);
        v.put("server",   cfg.logServer);
        // text is filled before it is added, so {text} and {meta} inside the templates stay as
        // they are; meta sees text but not itself.
        v.put("text",     fill(kind.equals("charge") ? cfg.logChargeText : cfg.logRefundText, v));
        v.put("meta",     meta(cfg.logMeta, v));

        try (PreparedStatement st = conn().prepareStatement(logSql)) {
            st.setQueryTimeout(cfg.queryTimeout);
            for (int i = 0; i < logKeys.size(); i++) {
                String key = logKeys.get(i);
                String value = v.get(key);
                // the user id is bound as a number
                if (key.equals("user_id")) {
                    if (userId == null) throw new SQLException("{user_id} needs idColumn");
                    // A user id that is not a whole number throws here and ends up as
                    // SITELOG-FAILED.
                    st.setLong(i + 1, Long.parseLong(userId.trim()));
                }
                // amounts as exact decimals
                else if (key.equals("amount") || key.equals("abs")) st.setBigDecimal(i + 1, new BigDecimal(value));
                // time in seconds, millis in milliseconds, both as numbers
                else if (key.equals("time") || key.equals("millis")) st.setLong(i + 1, Long.parseLong(value));
                else st.setString(i + 1, value);
            }
            st.executeUpdate();
            journal.accept("SITELOG op=" + op + " kind=" + kind + " ok");
        } catch (SQLException | RuntimeException e) {
            String why = mask(e.getClass().getSimpleName() + ": " + e.getMessage());
            journal.accept("SITELOG-FAILED op=" + op + " kind=" + kind + " player=" + name
                    + " amount=" + Fmt.plain(signed) + " why=" + why.replace(' ', '_'));
            log.warn(who + ": journal of the cabinet: no row for " + kind + " of " + name
                    + " (op " + op + "): " + why);
        }
    }

    /** The template with each known {key} replaced; unknown ones stay as they are. */
    public static String fill(String template, Map<String, String> values) {
        // A null template gives an empty string; quoteReplacement keeps $ and \ in values literal.
        Matcher m = KEY.matcher(template == null ? "" : template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = values.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The JSON for {meta}, built from logMeta: a value that is a single
     * numeric placeholder becomes a JSON number, true/false become booleans,
     * anything else the filled text.
     */
    public static String meta(Map<String, String> spec, Map<String, String> values) {
        // Example: {"amount": "{amount}", "vip": "true", "note": "by {name}"} with amount -30
        // gives {"amount":-30,"vip":true,"note":"by ..."}. An empty user_id, or a number in a form
        // such as 1e5, fails the number check and stays a string.
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : spec.entrySet()) {
            String t = e.getValue() == null ? "" : e.getValue().trim();
            Matcher one = KEY.matcher(t);
            String num = one.matches() && NUMBERS.contains(one.group(1)) ? values.get(one.group(1)) : null;
            if (num != null && num.matches("-?\\d+(\\.\\d+)?")) {
                o.add(e.getKey(), new JsonPrimitive(new BigDecimal(num)));
            }
            // true / false without quotes
            else if (t.equals("true") || t.equals("false")) {
                o.addProperty(e.getKey(), Boolean.parseBoolean(t));
            }
            else {
                o.addProperty(e.getKey(), fill(e.getValue(), values));
            }
        }
        return o.toString();
    }

    /**
     * Operations from donate.log that were not closed: op to its last line,
     * for every op whose last line is not a final one.
     */
    public static Map<String, String> pending(File donateLog, Logger log, String who) {
        Map<String, String> last = new LinkedHashMap<>();
        // A missing file gives an empty map.
        if (donateLog == null || !donateLog.isFile()) return last;
        try {
            for (String line : new String(
                    Files.readAllBytes(donateLog.toPath()), StandardCharsets.UTF_8).split("\n")) {
                // Takes the op from the first " op=" up to the next space; a line that starts with
                // "op=" has no space before it and is skipped.
                int at = line.indexOf(" op=");
                if (at < 0) continue;
                int end = line.indexOf(' ', at + 4);
                String op = line.substring(at + 4, end < 0 ? line.length() : end);
                String[] w = line.split(" ");
                // The kind is read as the third space-separated word, so lines are expected to
                // have two words before it; a shorter line counts as open.
                String kind = w.length > 2 ? w[2] : "";
                // SITELOG and SITELOG-FAILED tell of the cabinet's row, not of the money: the op
                // keeps the state of its line before.
                if (kind.startsWith("SITELOG")) continue;
                // Any other kind, CHARGE-TRY and CHARGE included, leaves the op open with that line
                // as its latest.
                if (kind.equals("DONE") || kind.equals("REFUND") || kind.equals("FORGET")
                        || kind.equals("CHARGE-RETRY") || kind.equals("CHARGE-REFUSED")) last.remove(op);
                else last.put(op, line);
            }
        } catch (IOException e) {
            // A read error returns an empty map.
            log.warn(who + ": donate.log not read: " + e);
        }
        return last;
    }
}

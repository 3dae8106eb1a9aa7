/*
 * Works on one SQL table of pending items through a single JDBC connection. The connection is
 * opened lazily, checked before each use and reopened when it is no longer valid. submit queues
 * work onto one daemon thread, which runs tasks one at a time in order. On each new connection
 * checkTable reads the table's real columns and maps configured keys to quoted names; the query
 * methods splice those names into SQL and pass values as parameters. reserve takes part or all of
 * a row with an update that checks the amount, giveBack puts an amount back, ok and failed track
 * connection health, and mask strips credentials from logged text.
 */
package su.fm.finecart.server;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import su.fm.finecart.FineCart;

/**
 * Доступ к таблице предметов: одно соединение, все задачи на одном потоке.
 *
 * Тексты ошибок перед выводом маскируются: в них могут быть логин, пароль и адрес базы.
 */
final class Db {

    private final CartConfig cfg;
    private final ExecutorService exec;
    /**
     * Reused across tasks; set only by conn() and cleared only by close().
     */
    private Connection conn;

    /** Колонки, которые реально есть в таблице. */
    private final Set<String> tableColumns = new HashSet<>();
    /**
     * Backtick-quoted column names chosen by checkTable. cExtra, cServer and cDate stay null when
     * their column is not used, and every query builder checks for that.
     */
    private String cId, cType, cItem, cPlayer, cAmount, cExtra, cServer, cDate;

    /** Состояние соединения. */
    volatile boolean up;
    /**
     * Set by ok and failed, and volatile so readers on other threads see the latest write from the
     * database thread; the error text is masked before it is stored.
     */
    volatile String lastError;
    volatile long lastOkAt;

    Db(CartConfig cfg) {
        this.cfg = cfg;
        // A single daemon worker gives one first-in, first-out order for all database tasks and
        // does not by itself keep the JVM alive.
        this.exec = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "FineCart-DB");
            t.setDaemon(true);
            return t;
        });
    }

    boolean configured() {
        return cfg.url != null && !cfg.url.isEmpty();
    }

    void submit(Runnable r) {
        // Any Throwable is logged in masked form and swallowed, so one failing task does not stop
        // the tasks queued after it.
        exec.execute(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                FineCart.LOG.warn("FineCart: database task failed: " + mask(String.valueOf(t)));
            }
        });
    }

    /** Дожидается очереди и закрывает соединение. */
    void shutdown(long waitMs) {
        // Stops accepting new tasks but lets queued ones run, waiting up to waitMs for them.
        exec.shutdown();
        try {
            if (!exec.awaitTermination(waitMs, TimeUnit.MILLISECONDS)) {
                FineCart.LOG.warn("FineCart: database tasks still running at the stop");
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        // Closes the connection on the caller's thread once the wait ends, whether or not the
        // queue has drained.
        close();
    }

    /** Закрывает соединение на потоке базы и останавливает очередь. */
    void retire() {
        try {
            // Queues close behind pending tasks so it runs on the database thread; if the executor
            // already rejects work, the rejection is ignored and shutdown still follows.
            exec.execute(this::close);
        } catch (RuntimeException ignored) {
        }
        exec.shutdown();
    }

    private void close() {
        // Does nothing when no connection is open; close errors are dropped and the field is
        // cleared either way.
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ignored) {
            }
            conn = null;
        }
    }

    /** URL с добавленными параметрами из настройки, которых в нём ещё нет. */
    String url() {
        String url = cfg.url;
        StringBuilder add = new StringBuilder();
        for (String kv : cfg.urlParameters.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            if (k.isEmpty() || url.contains(k + "=")) continue;
            add.append(add.length() == 0 ? "" : "&").append(kv);
        }
        // Uses & when the URL already has a query string, otherwise starts one with ?.
        return add.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + add;
    }

    Connection conn() throws SQLException {
        if (conn != null) {
            try {
                // isValid waits at most 3 seconds; a false result or an error closes the old
                // connection, and a new one is opened below.
                if (conn.isValid(3)) return conn;
            } catch (SQLException ignored) {
            }
            close();
        }
        Properties p = new Properties();
        p.setProperty("user", cfg.user);
        p.setProperty("password", cfg.password);
        // Configured timeouts are in seconds, and these driver properties take milliseconds. The
        // socket timeout sits 5 seconds above the query timeout, so queryTimeout 10 gives 15000.
        p.setProperty("connectTimeout", String.valueOf(cfg.connectTimeout * 1000));
        p.setProperty("socketTimeout", String.valueOf((cfg.queryTimeout + 5) * 1000));
        p.setProperty("tcpKeepAlive", "true");

        final String url = url();
        Connection c = null;
        // Сначала пробуем известные драйверы напрямую, затем DriverManager.
        for (String name : new String[] {
                "com.mysql.jdbc.Driver",
                "com.mysql.cj.jdbc.Driver",
                "org.mariadb.jdbc.Driver"}) {
            try {
                // A driver class that is not on the class path throws and is skipped; a driver
                // that does not accept the URL is passed over.
                Driver d = (Driver) Class.forName(name).newInstance();
                if (d.acceptsURL(url)) {
                    c = d.connect(url, p);
                    if (c != null) break;
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        // If no registered driver takes the URL, DriverManager throws SQLException, which goes to
        // the caller.
        if (c == null) c = DriverManager.getConnection(url, p);
        c.setAutoCommit(true);
        this.conn = c;
        // The columns are read again on every new connection, so a column added or renamed between
        // reconnects is picked up.
        checkTable(c);
        return c;
    }

    /** Читает колонки таблицы и выбирает нужные. */
    private void checkTable(Connection c) throws SQLException {
        String t = table();
        try (java.sql.Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM " + t + " WHERE 1=0")) {
            ResultSetMetaData md = rs.getMetaData();
            tableColumns.clear();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                // Names are lower-cased so that need and optional match configured names without
                // regard to case.
                tableColumns.add(md.getColumnName(i).toLowerCase(Locale.ROOT));
            }
        }
        cId = need("id");
        cType = need("type");
        cItem = need("item");
        cPlayer = need("player");
        cAmount = need("amount");
        // A missing extra column logs a warning; a missing date column is dropped silently.
        cExtra = optional("extra", true);
        // The server column is required only when a server name is configured; then every read is
        // filtered by it and every insert sets it.
        cServer = cfg.serverName == null ? null : need("server");
        cDate = optional("date", false);
    }

    private String need(String key) throws SQLException {
        String c = cfg.column(key);
        // Throws when the configured name is not in the table, so conn() fails instead of queries
        // running on a wrong column.
        if (c == null || !tableColumns.contains(c.toLowerCase(Locale.ROOT))) {
            throw new SQLException("the table " + cfg.table
                    + " has no column for " + key + " (" + c + ")");
        }
        return "`" + c + "`";
    }

    private String optional(String key, boolean warn) {
        String c = cfg.column(key);
        if (c == null) return null;
        if (!tableColumns.contains(c.toLowerCase(Locale.ROOT))) {
            if (warn) FineCart.LOG.warn("FineCart: the table " + cfg.table + " has no column "
                    + c + " for " + key + ", it is not used");
            return null;
        }
        return "`" + c + "`";
    }

    private String table() {
        // Only letters, digits and underscores get through, with at most one dot for a schema
        // prefix; anything else throws before SQL is built. db.items becomes `db`.`items`.
        if (!cfg.table.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)?")) {
            throw new IllegalArgumentException("bad table name");
        }
        return "`" + cfg.table.replace(".", "`.`") + "`";
    }

    String columnsInfo() {
        return "columns " + tableColumns
                + (cDate != null ? ", date filled on new rows" : "")
                + (cServer != null ? ", server " + cServer : "");
    }

    void ok() {
        up = true;
        lastOkAt = System.currentTimeMillis();
        lastError = null;
    }

    void failed(Throwable e) {
        up = false;
        // Stores the masked text and closes the connection, so the next conn() reconnects from
        // scratch.
        lastError = mask(e.getClass().getSimpleName() + ": " + e.getMessage());
        close();
    }

    /** Убирает из текста пароль, имя и URL — и из настройки, и с добавленными параметрами. */
    String mask(String s) {
        if (s == null) return "";
        // Each configured secret, and the full URL with added parameters, is replaced literally;
        // values shorter than 3 characters are left as they are.
        for (String secret : new String[] {cfg.password, cfg.user, cfg.url, url()}) {
            if (secret != null && secret.length() >= 3) {
                s = s.replace(secret, "***");
            }
        }
        // Then two patterns: quoted 'user'@'host' pairs, and any jdbc: URL running up to
        // whitespace, a comma, a semicolon or a closing parenthesis.
        return s.replaceAll("'[^']*'@'[^']*'", "'***'@'***'")
                .replaceAll("jdbc:[a-z]+://[^\\s,;)]+", "jdbc:***");
    }

    // --- запросы ---

    private String select() {
        // This column order fixes the positions row() reads: id, type, item, player, amount, then
        // extra and server only when present.
        return "SELECT " + cId + ", " + cType + ", " + cItem + ", " + cPlayer + ", " + cAmount
                + (cExtra != null ? ", " + cExtra : "")
                + (cServer != null ? ", " + cServer : "")
                + " FROM " + table();
    }

    private Row row(ResultSet rs) throws SQLException {
        Row r = new Row();
        r.id = rs.getLong(1);
        r.type = rs.getString(2);
        r.item = rs.getString(3);
        r.player = rs.getString(4);
        r.amount = rs.getInt(5);
        // Optional columns follow from index 6 in the order select adds them, so having extra
        // moves server to 7.
        int i = 6;
        if (cExtra != null) r.extra = rs.getString(i++);
        if (cServer != null) r.server = rs.getString(i);
        return r;
    }

    List<Row> list(String player) throws SQLException {
        Connection c = conn();
        String sql = select()
                + " WHERE " + cPlayer + " = ?" + (cServer != null ? " AND " + cServer + " = ?" : "")
                + " ORDER BY " + cId;
        List<Row> out = new ArrayList<>();
        try (PreparedStatement st = c.prepareStatement(sql)) {
            st.setQueryTimeout(cfg.queryTimeout);
            st.setString(1, player);
            if (cServer != null) st.setString(2, cfg.serverName);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) out.add(row(rs));
            }
        }
        return out;
    }

    Row byId(long id) throws SQLException {
        Connection c = conn();
        try (PreparedStatement st = c.prepareStatement(select() + " WHERE " + cId + " = ?"
                + (cServer != null ? " AND " + cServer + " = ?" : ""))) {
            st.setQueryTimeout(cfg.queryTimeout);
            st.setLong(1, id);
            if (cServer != null) st.setString(2, cfg.serverName);
            try (ResultSet rs = st.executeQuery()) {
                // Null when no row with this id exists on this server.
                return rs.next() ? row(rs) : null;
            }
        }
    }

    /** Имена игроков из таблицы, не больше limit. */
    List<String> players(int limit) throws SQLException {
        List<String> out = new ArrayList<>();
        // LIMIT is at least 1, and names that are null, empty or contain a space are dropped
        // afterwards, so fewer than limit may come back.
        try (java.sql.Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery("SELECT DISTINCT " + cPlayer + " FROM " + table()
                     + " LIMIT " + Math.max(1, limit))) {
            while (rs.next()) {
                String n = rs.getString(1);
                if (n != null && !n.isEmpty() && !n.contains(" ")) out.add(n);
            }
        }
        return out;
    }

    long count() throws SQLException {
        try (java.sql.Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table())) {
            // -1 only if the count query returns no row.
            return rs.next() ? rs.getLong(1) : -1;
        }
    }

    /**
     * Забирает из строки не больше n одним условным запросом: строка меняется, только
     * если её количество всё ещё прежнее. Возвращает, сколько взято.
     */
    int reserve(Row r, int n) throws SQLException {
        // Nothing is taken for a non-positive request or an empty row; a request above the row's
        // amount is cut down to it.
        if (n <= 0 || r.amount <= 0) return 0;
        n = Math.min(n, r.amount);
        Connection c = conn();
        String where = " WHERE " + cId + " = ? AND " + cPlayer + " = ? AND " + cAmount + " = ?"
                + (cServer != null ? " AND " + cServer + " = ?" : "");
        int i = 1;
        PreparedStatement st;
        // Taking the whole row deletes it, and taking part subtracts. Example: amount 10 and n 4
        // run UPDATE amount = amount - 4 WHERE amount = 10, leaving 6; n of 10 or more runs
        // DELETE.
        if (n == r.amount) {
            st = c.prepareStatement("DELETE FROM " + table() + where);
        } else {
            st = c.prepareStatement("UPDATE " + table() + " SET " + cAmount
                    + " = " + cAmount + " - ?" + where);
            // The UPDATE has one extra leading parameter, so the WHERE parameters start at 2
            // instead of 1.
            st.setInt(i++, n);
        }
        st.setLong(i++, r.id);
        st.setString(i++, r.player);
        st.setInt(i++, r.amount); // строку меняем, только если её не тронули после чтения
        if (cServer != null) st.setString(i, cfg.serverName);
        st.setQueryTimeout(cfg.queryTimeout);
        try {
            int changed = st.executeUpdate();
            // Zero rows changed means the row was changed or removed since it was read, so nothing
            // is taken.
            return changed == 1 ? n : 0;
        } catch (SQLException e) {
            // failed closes the connection, so byId opens a new one; if that also fails, its
            // exception leaves reserve.
            failed(e);
            // Ответ мог потеряться уже после записи: по строке видно, прошла ли она.
            Row now = byId(r.id);
            // The write counts as done if a delete left no row, or if an update left exactly
            // amount - n: read 10, n 4 and a row now at 6 means it was applied.
            boolean applied = n == r.amount ? now == null
                    : now != null && now.amount == r.amount - n;
            if (applied) {
                FineCart.LOG.warn("FineCart: the answer to taking " + n + " of row " + r.id
                        + " was lost (" + mask(e.getMessage()) + "), the row shows it was taken");
                return n;
            }
            // Строка не тронута — повторяем, но не больше одного раза подряд.
            if (now != null && now.amount == r.amount && retried.add(r.id)) {
                try {
                    return reserve(r, n);
                } finally {
                    retried.remove(r.id);
                }
            }
            FineCart.LOG.warn("FineCart: taking " + n + " of row " + r.id + " failed ("
                    + mask(e.getMessage()) + "), the row changed meanwhile: nothing taken");
            return 0;
        } finally {
            // Runs in finally, so the statement is closed even when byId or the retry throws.
            st.close();
        }
    }

    /**
     * Ids with a retry in progress; it is a plain HashSet, so reserve must run on one thread at a
     * time, as tasks from submit do.
     */
    private final java.util.Set<Long> retried = new java.util.HashSet<>();

    /**
     * Возвращает n в строку: прибавляет, если строка ещё есть, иначе заводит новую.
     * Возвращает id строки, куда положено, или -1.
     */
    long giveBack(Row r, int n) throws SQLException {
        Connection c = conn();
        // Adds n back to the row if it still exists; the update matches on id alone.
        try (PreparedStatement st = c.prepareStatement("UPDATE " + table() + " SET " + cAmount
                + " = " + cAmount + " + ? WHERE " + cId + " = ?")) {
            st.setQueryTimeout(cfg.queryTimeout);
            st.setInt(1, n);
            st.setLong(2, r.id);
            if (st.executeUpdate() == 1) return r.id;
        }
        // No row was updated, for example after a reserve that deleted it, so a copy of r with
        // amount n is inserted under a new id.
        Row copy = r.copy();
        copy.amount = n;
        return insert(copy);
    }

    /** Добавляет строку и возвращает её id или -1. */
    long insert(Row r) throws SQLException {
        Connection c = conn();
        // Required columns come first, then each optional column checkTable found, with one
        // placeholder per column in the same order.
        StringBuilder cols = new StringBuilder(cType + ", " + cItem + ", " + cPlayer + ", " + cAmount);
        StringBuilder qs = new StringBuilder("?, ?, ?, ?");
        if (cExtra != null) { cols.append(", ").append(cExtra); qs.append(", ?"); }
        if (cServer != null) { cols.append(", ").append(cServer); qs.append(", ?"); }
        if (cDate != null) { cols.append(", ").append(cDate); qs.append(", ?"); }
        try (PreparedStatement st = c.prepareStatement("INSERT INTO " + table()
                + " (" + cols + ") VALUES (" + qs + ")", java.sql.Statement.RETURN_GENERATED_KEYS)) {
            st.setQueryTimeout(cfg.queryTimeout);
            int i = 1;
            st.setString(i++, r.type);
            st.setString(i++, r.item);
            st.setString(i++, r.player);
            st.setInt(i++, r.amount);
            if (cExtra != null) st.setString(i++, r.extra);
            if (cServer != null) st.setString(i++, cfg.serverName);
            // The date column gets the current time of the insert.
            if (cDate != null) st.setTimestamp(i, new java.sql.Timestamp(System.currentTimeMillis()));
            st.executeUpdate();
            try (ResultSet keys = st.getGeneratedKeys()) {
                // -1 when the driver returns no generated key.
                return keys.next() ? keys.getLong(1) : -1;
            }
        }
    }
}

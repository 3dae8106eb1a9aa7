// Test helper: a private MariaDB server on loopback (Debian's mariadb-server, see .ci/run), started on first
// use with its own data folder and a free port, holding the database "site" with the site's tables
// (src/main/resources/sql/site.sql); stopped when the JVM exits. User root, no password.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * One server per JVM, shared by all callers.
 */
public final class MariaDb {
    public static final String USER = "root";
    public static final String PASSWORD = "";
    /**
     * Null until the first url call; from then on, the JDBC url of the database site for the rest
     * of the run.
     */
    private static String url;

    private MariaDb() {
    }

    /** The JDBC url of the database "site", starting the server on first call. */
    public static synchronized String url() throws Exception {
        // The method is synchronized, so callers on several threads start the server only once.
        if (url == null) url = start();
        return url;
    }

    public static Connection connect() throws Exception {
        // Opens a new connection on each call, which the caller must close.
        return DriverManager.getConnection(url(), USER, PASSWORD);
    }

    /** Runs the statements in the database "site". */
    public static void sql(String... statements) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // Statements run in the order given. The first failure throws and skips the rest.
            for (String q : statements) s.execute(q);
        }
    }

    /** The rows of the query, a line each, their columns joined by spaces. */
    public static String query(String q) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(q)) {
            StringBuilder b = new StringBuilder();
            while (r.next()) {
                // Columns count from 1, and a SQL NULL is appended as null, so rows (1, a) and (2,
                // NULL) give the lines "1 a" and "2 null".
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) b.append(i > 1 ? " " : "").append(r.getString(i));
                b.append('\n');
            }
            return b.toString();
        }
    }

    /** A loopback port where nothing listens (for "database unreachable"). */
    public static int freePort() throws IOException {
        // Port 0 lets the system choose a port. The socket closes on return, leaving that port
        // unused.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static String binary(String name) {
        // Searches PATH first, then the sbin and bin folders, where mariadb-install-db and
        // mariadbd may live outside a user's PATH. The first executable found wins.
        for (String dir : (System.getenv("PATH") + ":/usr/sbin:/usr/bin:/usr/local/sbin").split(":")) {
            File f = new File(dir, name);
            if (f.canExecute()) return f.getPath();
        }
        throw new IllegalStateException(name + " not found: install Debian's mariadb-server");
    }

    private static String start() throws Exception {
        // The temporary folder holds the data, the log, the socket and the pid file, and the
        // shutdown hook removes all of them.
        Path dir = Files.createTempDirectory("finemods-mariadb");
        File data = dir.resolve("data").toFile();
        File log = dir.resolve("mariadb.log").toFile();
        // Both tools run as the current user, so no system account is needed.
        String me = System.getProperty("user.name");
        // Installation must finish before mariadbd starts on the new data folder, and
        // --no-defaults keeps any system option files out.
        run(log, binary("mariadb-install-db"), "--no-defaults", "--datadir=" + data, "--user=" + me,
                "--auth-root-authentication-method=normal", "--skip-test-db");
        int port = freePort();
        // The server listens on loopback at the chosen port. Its output goes to the same log that
        // tail reads when something fails.
        Process server = new ProcessBuilder(binary("mariadbd"), "--no-defaults", "--datadir=" + data, "--user=" + me,
                "--port=" + port, "--bind-address=127.0.0.1", "--skip-networking=0", "--socket=" + dir.resolve("sock"), "--tmpdir=" + dir,
                "--pid-file=" + dir.resolve("pid"), "--log-error=" + log)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        // At JVM exit this stops the server, waits up to 20 seconds before killing it, then
        // deletes the folder deepest entries first.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.destroy();
            try {
                if (!server.waitFor(20, TimeUnit.SECONDS)) server.destroyForcibly().waitFor();
            } catch (InterruptedException ignored) {
                // the folder is still removed
            }
            try (Stream<Path> all = Files.walk(dir)) {
                all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException ignored) {
                // left in the temporary folder
            }
        }));
        String base = "jdbc:mariadb://127.0.0.1:" + port + "/";
        // The server needs time to open its port, so connecting is retried every 200 ms for up to
        // 60 seconds. Creating site doubles as the readiness check.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Connection c = DriverManager.getConnection(base, USER, PASSWORD); Statement st = c.createStatement()) {
                st.execute("CREATE DATABASE site CHARACTER SET utf8mb4");
                break;
            } catch (SQLException e) {
                // Gives up early if the process has died, and shows the end of the log.
                if (!server.isAlive() || System.currentTimeMillis() > end)
                    throw new IllegalStateException("mariadbd did not start:\n" + tail(log), e);
                Thread.sleep(200);
            }
        }
        String sql;
        // Reads the schema from the classpath. Since start runs once per JVM, the CREATE DATABASE
        // above never meets an existing site.
        try (InputStream in = MariaDb.class.getResourceAsStream("/sql/site.sql")) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection c = DriverManager.getConnection(base + "site", USER, PASSWORD); Statement st = c.createStatement()) {
            // Splits at a semicolon that ends a line or the text, so semicolons inside a line stay
            // in their statement. For example, "CREATE TABLE a (x INT);" then "-- note" then
            // "CREATE TABLE b (y INT);" on three lines give two pieces.
            for (String s : sql.split(";\\s*(\\n|$)")) {
                // Whole-line -- comments are blanked, so a piece that was only comments, such as a
                // trailing comment line after the last statement, ends up empty and is skipped.
                String body = s.replaceAll("(?m)^\\s*--.*$", "").trim();
                if (!body.isEmpty()) st.execute(body);
            }
        }
        return base + "site";
    }

    private static void run(File log, String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        // A timeout of 120 seconds or a nonzero exit both fail; on a timeout, exitValue is never
        // reached.
        if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0)
            throw new IllegalStateException(command[0] + " failed:\n" + tail(log));
    }

    private static String tail(File log) throws IOException {
        String s = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Keeps only the last 3000 characters of the log, so the error message stays short.
        return s.length() > 3000 ? s.substring(s.length() - 3000) : s;
    }
}

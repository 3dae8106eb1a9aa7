// Test helper of FineCart's tests: the basket's table in the test MariaDB, finecart.cfg pointing at it, rows put
// and read by JDBC.
package su.fm.finecart;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import standin.Game;
import standin.Host;
import standin.MariaDb;

final class Cart {
    private Cart() {
    }

    /** The table of src/main/resources/sql/shopcart.sql in the test database, empty. */
    static void table() throws Exception {
        // Comment lines are dropped by a multiline regex and a trailing semicolon is cut, so the
        // file runs as one statement. The DELETE then empties a table that survives between runs.
        String sql = new String(Cart.class.getResourceAsStream("/sql/shopcart.sql").readAllBytes(), StandardCharsets.UTF_8);
        try (Connection c = MariaDb.connect(); Statement st = c.createStatement()) {
            st.execute(sql.replaceAll("(?m)^\\s*--.*$", "").trim().replaceAll(";$", ""));
            st.execute("DELETE FROM shopcart");
        }
    }

    /** finecart.cfg: the test database, no gap between requests (plus general), and the other categories. */
    static void config(String general, String others) throws Exception {
        // general is placed inside the general block after requestGapMs, so it must be whole lines
        // each ending in a newline; others follows the closing brace as further blocks.
        Game.write("config/finehub/finecart/finecart.cfg", "database {\n    S:url=" + MariaDb.url() + "\n    S:user="
                + MariaDb.USER + "\n    S:password=" + MariaDb.PASSWORD + "\n}\ngeneral {\n    I:requestGapMs=0\n" + general
                + "}\n" + others);
    }

    /** A row of the basket; its number. */
    static long row(String type, String item, String player, int amount, String extra) throws Exception {
        try (Connection c = MariaDb.connect(); PreparedStatement st = c.prepareStatement(
                "INSERT INTO shopcart (type, item, player, amount, extra) VALUES (?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            st.setString(1, type);
            st.setString(2, item);
            st.setString(3, player);
            st.setInt(4, amount);
            st.setString(5, extra);
            st.executeUpdate();
            try (ResultSet keys = st.getGeneratedKeys()) {
                // One insert yields one key, and next moves onto it before it is read.
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    /** The player's rows by number, "type item amount extra" each. */
    static List<String> rows(String player) throws Exception {
        List<String> out = new ArrayList<String>();
        try (Connection c = MariaDb.connect(); PreparedStatement st = c.prepareStatement(
                "SELECT type, item, amount, extra FROM shopcart WHERE player = ? ORDER BY id")) {
            st.setString(1, player);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) out.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3) + " " + rs.getString(4));
            }
        }
        return out;
    }

    /**
     * Ticks (in real time: the database answers on its own thread) until what the console line prints,
     * gathered, holds the text; what was gathered. A tick error fails at once.
     */
    static String until(Host h, String line, String text) throws Exception {
        StringBuilder all = new StringBuilder();
        // Up to 200 rounds of one tick, the console line and 20 ms, about 4 s plus the host's own
        // time. The text may show up in any round's output, since everything gathered is searched.
        for (int i = 0; i < 200 && all.indexOf(text) < 0; i++) {
            all.append(h.run("tick")).append(h.run(line));
            // A tick error anywhere in the gathered output fails at once instead of waiting out
            // all the rounds.
            if (all.indexOf("tick error") >= 0) throw new AssertionError(all.toString());
            Thread.sleep(20);
        }
        if (all.indexOf(text) < 0) throw new AssertionError("no \"" + text + "\" in:\n" + all);
        return all.toString();
    }

    /** What FineCart logs from now on, a line each. */
    static List<String> log() {
        // Synchronized because log events may arrive from other threads while the test reads the
        // list.
        List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        // No filter and no layout; only the formatted message is kept, and ignoreExceptions is
        // true.
        AbstractAppender a = new AbstractAppender("finecart-test", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent e) {
                lines.add(e.getMessage().getFormattedMessage());
            }
        };
        // The appender is started before it is attached. The cast needs log4j core behind
        // LogManager; otherwise it throws ClassCastException. Only messages logged after this call
        // reach the list.
        a.start();
        ((org.apache.logging.log4j.core.Logger) LogManager.getLogger("FineCart")).addAppender(a);
        return lines;
    }
}

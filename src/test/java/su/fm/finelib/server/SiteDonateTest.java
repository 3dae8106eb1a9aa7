/*
 * Checks SiteDonate against MariaDB's site tables: balance with its cache, charge, refund, the
 * journal lines and rows in lk_logs. SiteDonate answers by handing Runnables to tasks. answer
 * takes the next one and runs it on the test thread, so each call is matched one-to-one with its
 * answer. The journal sink both keeps lines in memory and appends them to donate.log, which
 * pending later reads to find ops that were never closed. A second instance pointed at a port with
 * nothing listening covers the unreachable database.
 */
package su.fm.finelib.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraftforge.common.config.Configuration;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Host;
import standin.MariaDb;

/** The donate wallet in the site's tables (MariaDB): balance, charge, refund, journal and cabinet rows. */
class SiteDonateTest {
    /** The mods' server tasks: answers come back through later and run on the next tick. */
    final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
    /**
     * Every line SiteDonate journals, in order, for comparison with the expected charge trace.
     */
    final List<String> journal = new ArrayList<String>();
    final File log = new File("donate.log");

    SiteDonate donate(String url) throws Exception {
        // cacheSeconds=60 is long enough that a non-fresh balance read later in the test must come
        // from the cache.
        Game.write("config/test/test.cfg", "donate {\n    B:enabled=true\n    S:url=" + url + "\n    S:user=" + MariaDb.USER
                + "\n    I:cacheSeconds=60\n}\n");
        Configuration cfg = new Configuration(new File("config/test/test.cfg"));
        cfg.load();
        // Each journal line is also appended to donate.log with a fixed timestamp, in the format
        // that SiteDonate.pending parses.
        return new SiteDonate(DonateConfig.read(cfg, "config/test", "test"), "Test", LogManager.getLogger("Test"), line -> {
            journal.add(line);
            try {
                Files.write(log.toPath(), Arrays.asList("2024-05-01 12:00:00 " + line), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, tasks::add, "donate.log");
    }

    <T> T answer(AtomicReference<T> got) throws Exception {
        // Waits up to 30 s for the next answer task and runs it here, since results are delivered
        // only when that task runs.
        Runnable r = tasks.poll(30, TimeUnit.SECONDS);
        assertTrue(r != null, "no answer");
        r.run();
        return got.get();
    }

    BigDecimal balance(SiteDonate d, boolean fresh) throws Exception {
        AtomicReference<BigDecimal> got = new AtomicReference<BigDecimal>();
        d.balance("Dev", fresh, got::set);
        return answer(got);
    }

    String charge(SiteDonate d, String op, String name, String amount) throws Exception {
        AtomicReference<String> got = new AtomicReference<String>();
        // The answer is rendered as "code balance", so a null balance shows as the text "null".
        d.charge(op, name, new BigDecimal(amount), "Sword x1", (code, bal) -> got.set(code + " " + bal));
        return answer(got);
    }

    static String money(Connection c) throws Exception {
        try (ResultSet rs = c.createStatement().executeQuery("SELECT money FROM dle_users WHERE name='Dev'")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void balanceChargeRefundAndJournals() throws Exception {
        Host host = Game.start("player=Dev", "mods.off=*");
        try (Connection db = MariaDb.connect()) {
            db.createStatement().execute("INSERT INTO dle_users (name, money) VALUES ('Dev', '100')");
            SiteDonate d = donate(MariaDb.url());
            d.check();
            assertEquals(new BigDecimal("100"), balance(d, false));
            assertTrue(d.up);
            db.createStatement().execute("UPDATE dle_users SET money='90' WHERE name='Dev'");
            // The row now says 90 but a non-fresh read still gives the cached 100; a fresh read
            // bypasses the cache.
            assertEquals(new BigDecimal("100"), balance(d, false));
            assertEquals(new BigDecimal("90"), balance(d, true));

            // Code 1 is success with the new balance: 90 - 30 = 60. Charging 100 against 60 gives
            // code 0 and leaves 60; an unknown player gives -2 and null.
            assertEquals("1 60", charge(d, "c1", "Dev", "30"));
            assertEquals("60", money(db));
            assertEquals("0 60", charge(d, "c2", "Dev", "100"));
            assertEquals("-2 null", charge(d, "c3", "Nobody", "1"));
            // Only the successful charge journals anything: a TRY line before the update, the
            // CHARGE itself and the site log write. Spaces in the item text become underscores.
            assertEquals(Arrays.asList("CHARGE-TRY op=c1 player=Dev amount=30 before=90 after=60 what=Sword_x1",
                    "CHARGE op=c1 player=Dev amount=30 before=90 after=60 what=Sword_x1", "SITELOG op=c1 kind=charge ok"), journal);
            try (ResultSet rs = db.createStatement().executeQuery(
                    "SELECT l.action, l.username, l.message, l.meta FROM lk_logs l JOIN dle_users u ON u.user_id = l.user_id")) {
                assertTrue(rs.next());
                assertEquals("game_spend Dev Купил в игре: Sword x1", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
                assertTrue(rs.getString(4).contains("\"price\":30") && rs.getString(4).contains("\"money_after\":60"), rs.getString(4));
                assertFalse(rs.next());
            }

            // an op that the mod closed is no longer pending; one left open is
            Files.write(log.toPath(), Arrays.asList("2024-05-01 12:00:01 DONE op=c1 player=Dev"), StandardOpenOption.APPEND);
            assertEquals("1 50", charge(d, "c4", "Dev", "10"));
            assertEquals(Arrays.asList("c4"), new ArrayList<String>(SiteDonate.pending(log, LogManager.getLogger("Test"), "Test").keySet()));

            AtomicReference<Boolean> back = new AtomicReference<Boolean>();
            // Refunding c4's 10 takes the balance from 50 back to 60 and adds a game_refund row.
            d.refund("c4", "Dev", new BigDecimal("10"), "Sword x1", "not_delivered", back::set);
            assertTrue(answer(back));
            assertEquals("60", money(db));
            try (ResultSet rs = db.createStatement().executeQuery("SELECT action FROM lk_logs WHERE action='game_refund'")) {
                assertTrue(rs.next());
            }
            d.shutdown(5000);

            // the database out of reach: charge answers ERROR and balance null
            SiteDonate off = donate("jdbc:mariadb://127.0.0.1:" + MariaDb.freePort() + "/site");
            // With nothing on that port, charge answers -1 and balance null, and the instance
            // records itself as down with a non-empty lastError.
            assertEquals("-1 null", charge(off, "c5", "Dev", "1"));
            assertNull(balance(off, true));
            assertFalse(off.up || off.lastError.isEmpty());
            off.shutdown(5000);
        } finally {
            host.run("quit");
        }
    }
}

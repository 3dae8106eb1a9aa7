/*
 * Checks the startup recovery of journal operations that were left open, and the periodic work
 * done on server ticks. Before the start, the journal is written with two open operations, one
 * operation closed by GIVEN, and a final line cut inside a multi-byte letter. The first test lists
 * the open operations, then restores one and forgets the other. The second test ticks the host so
 * player names refresh, marks a take and an API ticket as old through reflection, and checks that
 * the sweeps release and drop them. The tests run in order and share the table.
 */
package su.fm.finecart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;
import standin.Host;
import su.fm.finecart.api.FineCartServer;

/** The journal's ops left open by a stop, restored or forgotten; the work of the server's ticks. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CartJournalTest {
    static Host host;
    static List<String> log;

    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        Cart.table();
        Cart.config("", "");
        // The row now holds 3, but k1-1 below records an amount of 7 and 4 taken; restoring it
        // must bring the row back to 7.
        long row = Cart.row("item", "DIAMOND", "Dev", 3, null);
        // 4 taken of that row and 300 money of a row now gone, neither given nor put back; a third op closed
        Game.write("config/finehub/finecart/journal.log",
                "2024-05-01T10:00:00.000 TAKE k1-1 {\"player\":\"Dev\",\"n\":4,\"id\":" + row + ",\"type\":\"item\",\"item\":\"DIAMOND\","
                        + "\"owner\":\"Dev\",\"amount\":7}\n"
                        + "2024-05-01T10:00:00.001 TAKEN k1-1 {\"n\":4}\n"
                        + "2024-05-01T10:00:00.002 TAKE k1-2 {\"player\":\"Dev\",\"n\":300,\"id\":99,\"type\":\"money\",\"item\":\"\","
                        + "\"owner\":\"Dev\",\"amount\":300}\n"
                        + "2024-05-01T10:00:00.003 TAKE k1-3 {\"player\":\"Dev\",\"n\":1,\"id\":98,\"type\":\"item\",\"item\":\"PAPER\","
                        + "\"owner\":\"Dev\",\"amount\":1}\n"
                        + "2024-05-01T10:00:00.004 TAKEN k1-3 {\"n\":1}\n"
                        + "2024-05-01T10:00:00.005 GIVEN k1-3 {\"given\":1}\n");
        // a line cut by a crash in the middle of a two-byte letter does not hide the other ops
        byte[] cut = "2024-05-01T10:00:00.006 TAKE k1-4 {\"player\":\"Д\n".getBytes(StandardCharsets.UTF_8);
        // The string ends in a two-byte letter followed by a newline. Overwriting the letter's
        // second byte with '\n' and then dropping the last byte leaves only the letter's first
        // byte before the line end.
        cut[cut.length - 2] = '\n';
        Files.write(new File(dir, "config/finehub/finecart/journal.log").toPath(), Arrays.copyOf(cut, cut.length - 1),
                StandardOpenOption.APPEND);
        // The list keeps filling after the start, which is why the startup lines and the later
        // ticket message can both be found in it.
        log = Cart.log();
        host = Game.start(dir, "player=Dev");
        host.run("op Dev");
    }

    @AfterAll
    static void stop() {
        host.run("quit");
    }

    @Test
    @Order(1)
    void openOpsListedAtStartRestoredOrForgotten() throws Exception {
        String all = String.join("\n", log);
        // k1-1 and k1-2 are the two open ones; k1-3 was closed by its GIVEN line.
        assertTrue(all.contains("FineCart: 2 row(s) were taken from the basket but not given or put back"), all);
        assertTrue(all.contains("-> /cart journal restore k1-1  or  forget"), all);
        String j = host.run("console cart journal");
        assertTrue(j.startsWith("§eЖурнал: незакрытых операций 2\n§fk1-1 §7{") && j.contains("§fk1-2") && !j.contains("k1-3"), j);
        host.run("console cart journal restore k1-1");
        // The restore runs asynchronously, so the row's new amount only shows after some ticks.
        for (int i = 0; i < 100 && !Cart.rows("Dev").toString().contains(" 7 "); i++) host.runAll("tick", "wait 0.02");
        assertEquals(Arrays.asList("item DIAMOND 7 null"), Cart.rows("Dev"));
        // Forget closes the operation without touching any row; the money row of k1-2 no longer
        // exists.
        assertEquals("§aОперация k1-2 забыта\n", host.run("console cart journal forget k1-2"));
        assertTrue(host.run("console cart journal restore k1-1").contains("В журнале нет незакрытой операции k1-1"));
        assertTrue(host.run("console cart journal").startsWith("§eЖурнал: незакрытых операций 0\n"));
        String journal = new String(Files.readAllBytes(new File(host.dir, "config/finehub/finecart/journal.log").toPath()),
                StandardCharsets.UTF_8);
        // Restore writes BACK with the console recorded as "Server", and forget writes DONE.
        assertTrue(journal.contains(" BACK k1-1 {\"by\":\"Server\",\"n\":4,\"into\":") && journal.contains(" DONE k1-2 "), journal);
    }

    @Test
    @Order(2)
    void ticksRefreshNamesAndForgetStuckTakesAndOldTickets() throws Exception {
        // Only Dev has rows so far.
        assertTrue(host.run("console cart status").contains("игроков в таблице: 1"));
        Cart.row("money", "", "Newbie", 10, null);
        host.run("tick 12000"); // ten minutes
        for (int i = 0; i < 100 && !host.run("console cart status").contains("игроков в таблице: 2"); i++) host.run("wait 0.02");
        // Newbie's row shows up in the player count only after the name refresh runs.
        assertTrue(host.run("console cart status").contains("игроков в таблице: 2"));
        // a take of Dev's that began more than two minutes ago and never ended
        busy().put("dev", System.currentTimeMillis() - 121_000);
        host.run("/cart get 1 1");
        // The stale entry still blocks requests until a tick sweeps it.
        Cart.until(host, "chat", "Подождите, пока завершится предыдущий запрос");
        host.run("tick 200");
        host.run("/cart get 1 1");
        Cart.until(host, "chat", "Вы получили Diamond x 1");
        // a ticket of another mod, neither done nor given back for ten minutes
        AtomicLong ticket = new AtomicLong();
        assertTrue(FineCartServer.take("Dev", "minecraft:diamond", null, null, 2, "Test", (t, n) -> ticket.set(t)));
        for (int i = 0; i < 100 && ticket.get() == 0; i++) host.runAll("tick", "wait 0.02");
        Object t = tickets().get(ticket.get());
        Field at = t.getClass().getDeclaredField("at");
        at.setAccessible(true);
        // Moves the ticket's start back 601 s, past the ten-minute limit, so the next sweep drops
        // it.
        at.setLong(t, System.currentTimeMillis() - 601_000);
        host.run("tick 200");
        assertTrue(String.join("\n", log).contains("FineCart: ticket " + ticket.get() + " (2 of minecraft:diamond of Dev for Test)"
                + " was never used nor put back; /cart journal lists its rows"));
        // Once the sweep drops the ticket, done no longer finds it.
        assertFalse(FineCartServer.done(ticket.get(), "late"));
        // 7 minus the 1 from /cart get minus the ticket's 2 leaves 4, and the sweep puts nothing
        // back.
        assertEquals(Arrays.asList("item DIAMOND 4 null"), Cart.rows("Dev")); // not put back by itself
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Long> busy() throws Exception {
        // Reads a private static field of the server class, so the test can set a take's start
        // time directly.
        Field f = Class.forName("su.fm.finecart.server.CartServer").getDeclaredField("busy");
        f.setAccessible(true);
        return (Map<String, Long>) f.get(null);
    }

    @SuppressWarnings("unchecked")
    private static Map<Long, Object> tickets() throws Exception {
        Field f = Class.forName("su.fm.finecart.server.ApiTakes").getDeclaredField("tickets");
        f.setAccessible(true);
        return (Map<Long, Object>) f.get(null);
    }
}

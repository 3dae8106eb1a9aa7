/*
 * Drives the basket's server API end to end against a live game host: it seeds four rows for one
 * player, starts the host, then asks for counts, takes diamonds under a ticket, closes or returns
 * them, and reads the journal. Every API call answers through a callback, and the callback fires
 * only on a later tick, so each request is followed by polling through answer(). The steps share
 * one table and run in order, so each expected row list depends on the takes made before it.
 */
package su.fm.finecart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Host;
import su.fm.finecart.api.FineCartServer;

/** The server API as CustomBoxes' CartLink calls it: count, take under a ticket, done, giveBack. */
class CartApiTest {
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        // Rows are inserted before the host starts, so the server sees them on its first read; the
        // extra column holds a full NBT tag, nothing, and a bare word.
        Cart.table();
        Cart.config("", "boxes {\n    B:openInRewards=true\n}\n");
        Cart.row("item", "DIAMOND", "Dev", 5, "{type:\"a\"}");
        Cart.row("item", "DIAMOND", "Dev", 2, null);
        Cart.row("item", "DIAMOND", "Dev", 3, "b"); // a bare word: {type:"b"}
        Cart.row("money", "", "Dev", 50, null);
        host = Game.start(dir, "player=Dev");
    }

    @AfterAll
    static void stop() {
        host.run("quit");
    }

    /** Ticks until the answer came. */
    static <T> T answer(AtomicReference<T> to) throws Exception {
        // Polls up to 200 times, ticking and waiting 0.02 s each time, so it gives up after about
        // four seconds of waiting; it returns null if no answer arrived by then.
        for (int i = 0; i < 200 && to.get() == null; i++) host.runAll("tick", "wait 0.02");
        return to.get();
    }

    static List<Object> take(String tag, int n) throws Exception {
        AtomicReference<List<Object>> got = new AtomicReference<List<Object>>();
        // The callback receives the ticket and the count taken. The assertion only checks that the
        // request was accepted; the answer itself comes later.
        assertTrue(FineCartServer.take("Dev", "minecraft:diamond", "type", tag, n, "CustomBoxes", (t, k) -> got.set(Arrays.asList(t, k))));
        return answer(got);
    }

    @Test
    void countTakeDoneGiveBack() throws Exception {
        assertTrue(FineCartServer.ready());
        assertTrue(FineCartServer.boxesInRewards());
        AtomicReference<Map<String, Long>> counted = new AtomicReference<Map<String, Long>>();
        assertTrue(FineCartServer.count("Dev", new String[]{"minecraft:diamond", "minecraft:paper"}, "type", counted::set));
        // The total under the bare id is 5+2+3=10, and each row is also counted under id#type. The
        // row with no extra gives an empty type after the '#', and paper has no key because no
        // rows hold it.
        assertEquals("{minecraft:diamond=10, minecraft:diamond#a=5, minecraft:diamond#=2, minecraft:diamond#b=3}",
                answer(counted).toString());
        // three of kind a, used
        List<Object> a = take("A", 3);
        // Asking with "A" takes from the row typed "a", so tags match whatever their case; that
        // row falls from 5 to 2.
        assertEquals(3, a.get(1));
        assertTrue(FineCartServer.done((Long) a.get(0), "opened"));
        // A ticket closes on its first done, so a second done on the same ticket returns false.
        assertFalse(FineCartServer.done((Long) a.get(0), "opened"));
        // five of kind b asked, three there: taken, then given back into the basket
        List<Object> b = take("b", 5);
        assertEquals(3, b.get(1));
        // While the ticket is open, the whole "b" row is gone from the table.
        assertTrue(Cart.rows("Dev").toString().indexOf("{type:\"a\"}") > 0 && !Cart.rows("Dev").toString().contains(" b"));
        assertTrue(FineCartServer.giveBack((Long) b.get(0), "refused"));
        for (int i = 0; i < 100 && !Cart.rows("Dev").toString().contains(" b"); i++) host.runAll("tick", "wait 0.02");
        // The given-back row comes back as a new row at the end, with its bare word kept as
        // written.
        assertEquals(Arrays.asList("item DIAMOND 2 {type:\"a\"}", "item DIAMOND 2 null", "money  50 null", "item DIAMOND 3 b"),
                Cart.rows("Dev"));
        // nothing of that kind: no ticket; a second take while the first is under way: locked (-2)
        assertEquals(Arrays.asList(0L, 0), take("c", 1));
        List<List<Object>> both = new ArrayList<List<Object>>();
        // Two takes are sent without waiting for either answer, so the second arrives while the
        // first is still running.
        FineCartServer.take("Dev", "minecraft:diamond", null, null, 1, "CustomBoxes", (t, k) -> both.add(Arrays.asList(t, k)));
        FineCartServer.take("Dev", "minecraft:diamond", null, null, 1, "CustomBoxes", (t, k) -> both.add(Arrays.asList(t, k)));
        for (int i = 0; i < 100 && both.size() < 2; i++) host.runAll("tick", "wait 0.02");
        // The answer that arrives first is the refusal, with ticket 0 and count -2.
        assertEquals(Arrays.asList(0L, -2), both.get(0));
        // The other take goes through and gets its one diamond.
        assertEquals(1, both.get(1).get(1));
        String journal = new String(Files.readAllBytes(new File(host.dir, "config/finehub/finecart/journal.log").toPath()),
                StandardCharsets.UTF_8);
        // The journal names the caller, and both the use reason and the give-back reason are
        // prefixed with the caller's name.
        assertTrue(journal.contains("\"for\":\"CustomBoxes\"") && journal.contains("\"used\":\"CustomBoxes: opened\"")
                && journal.contains("\"why\":\"CustomBoxes: refused\""), journal);
    }
}

/*
 * Runs the reward window's box section against a basket table in the test MariaDB and a money
 * balance file. The section counts boxes in the basket and in the inventory, opens a batch that
 * takes boxes from the basket first, and buys missing keys with money. On a forced failure it puts
 * boxes and keys back and refunds. The host, the basket rows, the balance and the daily counts are
 * shared, so the @Order sequence matters. The basket answers from its own thread, so the helpers
 * tick in real time until the screen or the rows match.
 */
package su.fm.customboxes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.fm.customboxes.Boxes.DIR;
import static su.fm.customboxes.Boxes.click;
import static su.fm.customboxes.Boxes.read;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;
import standin.Host;
import standin.MariaDb;
import su.fm.customboxes.api.Chests;

/** The «Ларцы» section with FineCart's basket in MariaDB and Vault's money: counts, openings, bought keys, a rollback. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChestsCartTest {
    static Host host;
    /**
     * While this file exists, an opening fails. Its path reaches the server through a system
     * property set before the host starts.
     */
    static File fail;

    /**
     * Adds one 'item' row for Dev. extra carries the box type in braces, or null for a key.
     */
    static void row(String item, int amount, String extra) throws Exception {
        try (Connection c = MariaDb.connect(); PreparedStatement st = c.prepareStatement(
                "INSERT INTO shopcart (type, item, player, amount, extra) VALUES ('item', ?, 'Dev', ?, ?)")) {
            st.setString(1, item);
            st.setInt(2, amount);
            st.setString(3, extra);
            st.executeUpdate();
        }
    }

    /** Dev's basket, "item amount extra" a row. */
    static List<String> basket() throws Exception {
        List<String> out = new ArrayList<String>();
        try (Connection c = MariaDb.connect(); PreparedStatement st = c.prepareStatement(
                "SELECT item, amount, extra FROM shopcart WHERE player = ? ORDER BY id")) {
            st.setString(1, "Dev");
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) out.add(rs.getString(1) + " " + rs.getInt(2) + " " + rs.getString(3));
            }
        }
        return out;
    }

    /** Ticks in real time (the basket answers from its own thread) until the screen shows the text. */
    static String until(String text) throws Exception {
        String screen = "";
        // Up to 150 rounds of one tick plus 20 ms, about 3 s plus the host's own time. The assert
        // shows the last screen when the text never appears.
        for (int i = 0; i < 150 && !screen.contains(text); i++) screen = host.runAll("tick", "wait 0.02") + host.run("screen");
        assertTrue(screen.contains(text), screen);
        return screen;
    }

    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        fail = new File(dir, "fail-open");
        System.setProperty("customboxes.bench.failOpenFile", fail.getPath());
        String sql = new String(ChestsCartTest.class.getResourceAsStream("/sql/shopcart.sql").readAllBytes(), StandardCharsets.UTF_8);
        try (Connection c = MariaDb.connect(); Statement st = c.createStatement()) {
            // Comment lines are dropped and the trailing semicolon cut, so the file runs as one
            // statement. The DELETE empties a table left from an earlier run.
            st.execute(sql.replaceAll("(?m)^\\s*--.*$", "").trim().replaceAll(";$", ""));
            st.execute("DELETE FROM shopcart");
        }
        // The basket holds 3 Vote, 3 Gold and 1 key. With the one Vote box given into the
        // inventory below, the Vote section reads 3 and 1.
        row("CustomBoxes_ItemLootBox", 3, "{type:\"Vote\"}");
        row("CustomBoxes_ItemLootBox", 3, "{type:\"Gold\"}");
        row("CustomBoxes_ItemLootKey", 1, null);
        Game.write("config/finehub/finecart/finecart.cfg", "database {\n    S:url=" + MariaDb.url() + "\n    S:user=" + MariaDb.USER
                + "\n    S:password=" + MariaDb.PASSWORD + "\n}\ngeneral {\n    I:requestGapMs=0\n}\nboxes {\n    B:openInRewards=true\n}\n");
        Game.write(DIR + "CustomBoxes/Vote.json", "{\"itemname\": \"Vote box\", \"invSlotsMin\": 1, \"items\": [{\"itemstack\": "
                + "{\"item\": \"minecraft:diamond\"}}]}");
        Game.write(DIR + "CustomBoxes/Gold.json", "{\"itemname\": \"Gold box\", \"needkey\": true, \"invSlotsMin\": 1, \"items\": "
                + "[{\"itemstack\": {\"item\": \"minecraft:gold_ingot\"}}]}");
        // batch=2 puts "Открыть x2" on the screen, and each bought key costs 100 against Dev's
        // 250.
        Game.write(DIR + "CustomBoxes.cfg", "general {\n    I:openEveryMs=0\n}\nrewards {\n    I:batch=2\n}\n"
                + "keys {\n    B:buy=true\n    D:price=100.0\n}\n");
        Game.write("plugins/Vault/balances.yml", "Dev: 250\n");
        host = Game.start(dir, "player=Dev", Game.only("CustomBoxes", "dailyrewards", "finecart"));
        host.runAll("tick 3", "console boxes give Dev Vote 1");
    }

    @AfterAll
    static void quit() {
        host.run("quit");
    }

    /** Ticks in real time until the basket holds these rows. */
    static void basket(String rows) throws Exception {
        // Compares List.toString with the expected text, so rows come in id order and a key's
        // extra shows as null.
        for (int i = 0; i < 150 && !basket().toString().equals(rows); i++) host.runAll("tick", "wait 0.02");
        assertEquals(rows, basket().toString());
    }

    @Test
    @Order(1)
    void theSectionCountsTheBasketAndOpensABatchFromIt() throws Exception {
        assertTrue(Chests.open("Vote"));
        String screen = until("В корзине: 3, в инвентаре: 1");
        assertTrue(screen.contains(" 250 Фаников\n") && screen.contains(" Gold box\n") && screen.contains(" x3, нужен ключ\n"), screen);
        // Two SPACE presses, with a pause between them, stop the two reels of the batch.
        assertEquals("", click(host, "Открыть x2") + host.runAll("tick 5", "press SPACE", "tick 3", "wait 0.3", "press SPACE"));
        until("Получено предметов: 2");
        until("В корзине: 1, в инвентаре: 1");
        // Both boxes came from the basket (Vote 3→1, inventory still 1), as the journal's basket=2
        // inventory=0 records.
        basket("[CustomBoxes_ItemLootBox 1 {type:\"Vote\"}, CustomBoxes_ItemLootBox 3 {type:\"Gold\"}, CustomBoxes_ItemLootKey 1 null]");
        assertEquals(2, Boxes.count("Dev", Boxes.item("minecraft:diamond"), null));
        assertTrue(read(DIR + "CustomBoxes-journal.log").contains(" OPEN Dev id=1 Vote x2 boxes: basket=2 inventory=0\n"));
    }

    @Test
    @Order(2)
    void missingKeysAreBoughtWithVaultMoney() throws Exception {
        assertEquals("", click(host, "Gold box") + host.runAll("tick 5", "wait 0.3"));
        String screen = until("Требуемых ключей: 1, есть: 1");
        assertTrue(screen.contains(" x2\n") && screen.contains(" 100 Фаников\n"), screen);
        // " x2" appears more than once on this screen, so last picks the final one. Gold x2 needs
        // 2 keys and the basket has 1, so one key is bought: 250 − 100 = 150.
        assertEquals("", click(host, "x2", true) + host.runAll("tick 5", "press SPACE", "tick 3", "wait 0.3", "press SPACE"));
        until("150 Фаников");
        // Gold goes from 3 to 1 and the key row is gone.
        basket("[CustomBoxes_ItemLootBox 1 {type:\"Vote\"}, CustomBoxes_ItemLootBox 1 {type:\"Gold\"}]");
        assertEquals(150.0, Economy.balance("Dev"));
        assertEquals("§aКуплено ключей: 1 за 100 Фаников\n", host.run("chat"));
        String journal = read(DIR + "CustomBoxes-journal.log");
        assertTrue(journal.contains(" BUY Dev keys=1 each=100.0 paid=100.0 balance-before=250.0 for Gold x2\n")
                && journal.contains(" OPEN Dev id=2 Gold x2 boxes: basket=2 inventory=0 keys: basket=1 inventory=0 bought=1 paid=100.0\n"), journal);
    }

    @Test
    @Order(3)
    void aFailedOpeningRefundsTheKeysAndPutsTheBoxBack() throws Exception {
        // Creating the fail file makes the next opening fail.
        Game.write(fail.getName(), "");
        until("В корзине: 1, в инвентаре: 0");
        assertEquals("", click(host, "Открыть") + host.run("tick 5"));
        until("Ларцы или ключи изменились,\n");
        // Removed once the refusal shows, so later openings are not forced to fail.
        fail.delete();
        basket("[CustomBoxes_ItemLootBox 1 {type:\"Vote\"}, CustomBoxes_ItemLootBox 1 {type:\"Gold\"}]");
        // The key bought for this opening was refunded, so the balance is back to 150 and the Gold
        // row is unchanged. The journal shows BUY, BACK, REFUND and REFUSE in turn.
        assertEquals(150.0, Economy.balance("Dev"));
        String journal = read(DIR + "CustomBoxes-journal.log");
        assertTrue(journal.contains(" BUY Dev keys=1 each=100.0 paid=100.0 balance-before=150.0 for Gold x1\n")
                && journal.contains(" BACK Dev Gold x1 boxes=1 keys=0 back into the basket\n")
                && journal.contains(" REFUND Dev 100.0 for 1 key(s)\n") && journal.contains(" REFUSE Dev Gold x1: Ларцы или ключи"), journal);
    }

    @Test
    @Order(4)
    void aPermissionsExOptionSetsThePlayersDailyLimit() throws Exception {
        // A per-player option sets perDay to 4. The 2 Vote and 2 Gold openings of the first two
        // tests already use all 4, and the failed opening counted nothing.
        host.run("console pex user Dev set customboxes.limit.perDay 4");
        String said = host.run("console boxes limits Dev");
        assertTrue(said.startsWith("Dev сегодня (" + Limits.today() + "): открыто 4 из 4; по видам: Vote 2, Gold 2.")
                && said.endsWith(". Опции PEX: perDay=4\n"), said);
        assertEquals("", host.runAll("press ESCAPE", "tick 2"));
        assertTrue(Chests.open("Vote"));
        // Reopening the section now shows the limit message instead of the boxes.
        until(" 8a93a6 На сегодня ящики всё.");
    }
}

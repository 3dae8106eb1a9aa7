/*
 * Drives the cart window on a client. The first test opens it by key, by the hub rail's tab, and
 * by /cart gui, and checks the grouped listing. The second test takes a single item, a whole group
 * while the inventory fills up, a typed money sum, all the money up to the daily limit, and
 * finally everything. Every take is slowed on the database thread through a system property, so
 * the inventory changes in the middle of a take. The tests run in order, and each expected row
 * list and click position depends on the groups left by the step before.
 */
package su.fm.finecart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;
import standin.Host;

/** The cart window: opened three ways, listing by group, and taking from it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CartWindowTest {
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // every take waits half a second on the database thread, so the inventory can change meanwhile
        System.setProperty("finecart.bench.slowTakeMs", "500");
        File dir = Game.folder();
        Cart.table();
        Cart.config("", "");
        Cart.row("item", "DIAMOND", "Dev", 50, null);
        Cart.row("money", "", "Dev", 1500, null);
        Cart.row("permgroup", "vip", "Dev", 1, null);
        Cart.row("perm", "some.node", "Dev", 1, null);
        Cart.row("rgown", "spawn", "Dev", 1, null);
        // Two diamond rows of 50 and 20 form one group, which the window shows as 2 purchases and
        // x70.
        Cart.row("item", "DIAMOND", "Dev", 20, null);
        Game.write("options.txt", "key_key.finecart.open:48\n"); // B
        host = Game.start(dir, "player=Dev");
        host.runAll("op Dev", "console region define spawn", "tick 60");
    }

    @AfterAll
    static void stop() {
        host.run("quit");
    }

    @Test
    @Order(1)
    void opensByKeyHubTabAndServerListingGroups() throws Exception {
        assertTrue(host.run("screen").startsWith("screen: none"));
        // Diamonds, money, group, right and region make the five groups.
        String s = host.runAll("key key.finecart.open") + Cart.until(host, "screen", "Регион spawn");
        for (String shown : new String[]{"su.fm.finecart.client.GuiCart", "5 вещей, строк 6", "Diamond", "покупок: 2", "x70",
                "Монеты", "+1 500 Фаников", "Вип", "Привилегия some.node", "Регион spawn"})
            assertTrue(s.contains(shown), shown + " in\n" + s);
        host.runAll("press ESCAPE", "tick 2");
        // FineHub's rail: the basket tab carries the count of groups as its badge
        host.runAll("key key.finehub.open", "wait 0.5");
        s = Cart.until(host, "screen", " 1a1206 5");
        // Takes the last screen line that ends with the badge text; its first two fields are the x
        // and y of that text.
        String[] badge = Arrays.stream(s.split("\n")).filter(l -> l.endsWith(" 1a1206 5")).reduce((a, b) -> b).get().split(" ");
        host.runAll("click " + badge[0] + " " + (Integer.parseInt(badge[1]) + 4), "tick 2"); // the tab's icon under it
        assertTrue(Cart.until(host, "screen", "Регион spawn").contains("screen: su.fm.finecart.client.GuiCart"));
        host.runAll("press ESCAPE", "tick 2");
        assertTrue(host.run("screen").startsWith("screen: none"));
        // by the server: /cart gui answers the client that has the mod with "open"
        host.runAll("/cart gui");
        assertTrue(Cart.until(host, "screen", "Регион spawn").contains("screen: su.fm.finecart.client.GuiCart"));
    }

    @Test
    @Order(2)
    void takesOneGroupTypedMoneyAndAll() throws Exception {
        // 35 axes leave one of the 36 slots free.
        for (int i = 0; i < 35; i++) host.run("give Dev minecraft:wooden_axe"); // one slot left free
        host.runAll("wait 0.3", "click 100 43 1"); // right click on the diamonds: one
        Cart.until(host, "chat", "Вы получили Diamond x 1");
        // the whole group by Shift and a click on it: 63 fit beside that one, but 60 more come in while the database takes them
        host.runAll("wait 0.5", "down LSHIFT", "click 100 43", "up LSHIFT", "tick 3", "give Dev minecraft:diamond 60");
        // 69 are left after the single one. Only 3 fit, because the slot holds 1 plus the 60
        // given, which is 61 of 64.
        String c = Cart.until(host, "chat", "выдано 3 из 69");
        assertTrue(c.contains("Вы получили Diamond x 3"), c);
        // Both takes came from the 50 row (50-1-3=46), and the row came back at the end, so money
        // is now listed first.
        assertEquals(Arrays.asList("money  1500 null", "permgroup vip 1 null", "perm some.node 1 null", "rgown spawn 1 null",
                "item DIAMOND 20 null", "item DIAMOND 46 null"), Cart.rows("Dev")); // what was not given went back
        // money, now the first group: a typed sum, then all of it, cut by the daily limit of 1000
        host.runAll("wait 0.5", "click 100 43", "tick", "click 216 216", "type 200", "tick", "click 349 216");
        Cart.until(host, "chat", "Вы стали богачем на §6200 монет");
        host.runAll("wait 0.5", "click 277 216");
        // 1500-200 leaves 1300; the limit of 1000 minus the 200 already given allows 800, and 500
        // goes back.
        Cart.until(host, "chat", "выдано 800 из 1 300");
        assertTrue(host.run("console money Dev").contains("Dev: 1000.0"));
        assertTrue(Cart.until(host, "screen", "лимит на сегодня исчерпан").contains("1 000 Фаников"));
        String daily = new String(Files.readAllBytes(new File(host.dir, "config/finehub/finecart/daily-money.json").toPath()),
                StandardCharsets.UTF_8);
        // The daily file keys the player by lower-cased name.
        assertTrue(daily.contains("\"dev\": 1000"), daily);
        // everything: the group, the right and the region are given; no room and no money left say so
        host.runAll("wait 0.5", "click 79 216");
        c = Cart.until(host, "chat", "Вы стали владельцем региона §9spawn");
        for (String said : new String[]{"Вы получили §6§6Вип", "Вы получили §6§6Привилегия some.node", "Нет места в инвентаре",
                "Дневной лимит исчерпан"})
            assertTrue(c.contains(said), said + " in\n" + c);
        assertTrue(host.run("console region info spawn").contains("Owners: §edev"));
        String pex = new String(Files.readAllBytes(new File(host.dir, "plugins/PermissionsEx/permissions.yml").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(pex.contains("vip") && pex.contains("some.node"), pex);
        // Diamonds do not fit and money is at its limit, so those rows stay; the group, right and
        // region rows are gone.
        assertEquals(Arrays.asList("money  500 null", "item DIAMOND 20 null", "item DIAMOND 46 null"), Cart.rows("Dev"));
        String journal = new String(Files.readAllBytes(new File(host.dir, "config/finehub/finecart/journal.log").toPath()),
                StandardCharsets.UTF_8);
        for (String event : new String[]{" TAKE ", " TAKEN ", " GIVEN ", " GIVEN-PART ", " BACK "})
            assertTrue(journal.contains(event), event + " in\n" + journal);
    }
}

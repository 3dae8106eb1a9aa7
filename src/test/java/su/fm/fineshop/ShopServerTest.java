/*
 * Checks FineShop's server side in order. It covers the first start without shop.json, the import
 * of an old purchases.log into the history's day files, and player sessions at login and logout.
 * It then runs the /fineshop subcommands for status, reload, import and history, and settles the
 * donate operations left open in donate.log. All tests share one host and build on each other: the
 * shop written in the third test and the refund in the fourth both appear in later outputs.
 */
package su.fm.fineshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.fm.fineshop.Shop.file;
import static su.fm.fineshop.Shop.run;
import static su.fm.fineshop.Shop.screen;

import java.io.File;
import java.time.LocalDate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The server's ticks and /fineshop, typed by Dev, an operator. No shop.json at the start; an old purchases.log (one
 * purchase of yesterday, one of long ago) and a donate.log with four operations of the site's currency.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShopServerTest {
    /**
     * Dates relative to today: the imported purchase lands in yesterday's day file, and the
     * 400-day-old one is expected to get none.
     */
    static final LocalDate YESTERDAY = LocalDate.now().minusDays(1), OLD = LocalDate.now().minusDays(400);
    /**
     * One purchase line, written under each date: operation x1, lot 2, one diamond paid with 10
     * money.
     */
    static final String BUY = " 12:00:00 BUY op=x1 player=Dev lot=2 (minecraft:diamond:0 x1) units=1 goods=1 alt=1 paid=[10 money]\n";
    /**
     * A fixed timestamp placed before every donate.log line.
     */
    static final String AT = "2024-05-01 12:00:00 ";

    @BeforeAll
    static void start() throws Exception {
        // A null shop leaves shop.json to be made by the mod at start.
        Shop.start(null, "", new String[]{"purchases.log", YESTERDAY + BUY + OLD + BUY, "donate.log",
                // a1 and d1 open; b1 charged, its journal row failed; c1 refunded, its journal row written
                AT + "CHARGE-TRY op=a1 player=Dev amount=5 before=55 after=50 what=Sword_x1\n"
                        + AT + "CHARGE op=a1 player=Dev amount=5 before=55 after=50 what=Sword_x1\n"
                        + AT + "CHARGE op=b1 player=Dev amount=7 before=57 after=50 what=Cake_x1\n"
                        + AT + "SITELOG-FAILED op=b1 kind=charge player=Dev amount=-7 why=SQLException\n"
                        + AT + "CHARGE op=c1 player=Dev amount=3 before=53 after=50 what=Apple_x1\n"
                        + AT + "REFUND op=c1 player=Dev amount=3 before=50 after=53 why=not_given\n"
                        + AT + "SITELOG op=c1 kind=refund ok\n"
                        + AT + "CHARGE-TRY op=d1 player=Dev amount=9 before=59 after=50 what=Book_x1\n"},
                "player=Dev", "mods.off=finehub,finenotifications");
        run("op Dev");
    }

    @AfterAll
    static void stop() {
        Shop.h.run("quit");
    }

    /** What Dev's chat got after the answers came. */
    static String chat(String command) {
        // Reads the chat only after ticks and half a second, so answers from other threads have
        // arrived.
        return run(command, "tick 3", "wait 0.5", "chat");
    }

    @Test
    @Order(1)
    void firstTicksLoadTheShopImportTheOldLogAndPruneTheHistory() throws Exception {
        // shop.json made from the import shipped in the jar: the shop is loaded, with nothing in it yet
        assertTrue(file("shop.json").contains("\"tabs\": []"), file("shop.json"));
        run("/shopmenu");
        assertTrue(screen().contains(" В магазине пока ничего\n"));
        run("press ESCAPE", "tick 3");
        String day = file("history/" + YESTERDAY + ".jsonl");
        // The imported purchase keeps its op, player and ok status and is marked as coming from
        // the log.
        assertTrue(day.contains("\"op\":\"x1\",\"p\":\"Dev\",\"s\":\"ok\"") && day.contains("\"src\":\"log\""), day);
        assertFalse(new File(Shop.DIR + "history/" + OLD + ".jsonl").exists());
    }

    @Test
    @Order(2)
    void sessionsMadeAtLoginAndDroppedAtLogout() throws Exception {
        // The status counts sessions: opening the window marks one, leaving drops it, and a new
        // login makes a fresh one with the window closed.
        assertTrue(run("console fineshop status").contains(", players with FineShop 1 (window open 0),"));
        run("/shopmenu", "tick 3");
        assertTrue(run("console fineshop status").contains(", players with FineShop 1 (window open 1),"));
        run("leave Dev");
        assertTrue(run("console fineshop status").contains(", players with FineShop 0 (window open 0),"));
        Shop.h.login();
        run("tick 3");
        assertTrue(run("console fineshop status").contains(", players with FineShop 1 (window open 0),"));
    }

    @Test
    @Order(3)
    void reloadImportStatusAndHistoryCommands() throws Exception {
        // Right after start the shop is the empty import at rev 1, and three donate operations are
        // unsettled: a1, b1 and d1.
        assertTrue(chat("/fineshop").contains("FineShop 1.2.0: on, 0 tabs, 0 lots, rev 1, money Vault, donate on,"
                + " players with FineShop 1 (window open 0), unsettled donate ops 3"));
        Shop.write("shop.json", Shop.SHOP);
        // Lot 6, whose item is empty, counts as unknown; the hidden tab 7 and its lot still count
        // in the 2 tabs and 6 lots.
        assertTrue(chat("/fineshop reload").contains("FineShop: shop.json read: 2 tabs, 6 lots, 1 with unknown items (hidden from players)"));
        assertTrue(file("audit.log").contains(" Dev reload: shop.json read: 2 tabs, 6 lots"));
        // the reload icon of the window's admin panel
        Shop.write("shop.json", Shop.SHOP.replace("Ресурсы", "Блоки"));
        run("/shopmenu");
        Shop.click("Админ");
        Shop.zone("reload");
        String d = Shop.dump();
        assertTrue(d.contains("\nmessage ok Перечитано: shop.json read: 2 tabs, 6 lots") && d.contains("\ntab 1 shown minecraft:emerald Блоки "), d);
        run("press ESCAPE", "tick 3");
        // The import adds nothing but still writes the shop, raising rev from the file's 5 to 6.
        assertTrue(chat("/fineshop import").contains(
                "FineShop: QuickShop import: 0 lots added to the tab Админ-шоп, 0 already there, 0 hidden (no such item here)"));
        assertTrue(file("shop.json").contains("\"rev\": 6,") && file("audit.log").contains(" Dev import QuickShop import: 0 lots added"));
        String h = chat("/fineshop history Dev 3");
        // Only yesterday's purchase is listed, because the old one was never imported into the
        // history.
        assertTrue(h.contains("FineShop: история Dev, последние 1:") && h.contains(" Dev ok #2 minecraft:diamond:0 x1 [10 money]"), h);
    }

    @Test
    @Order(4)
    void donatePendingRefundAndForget() throws Exception {
        // c1 is settled by its refund and its written journal row, so three operations remain
        // open.
        String p = chat("/fineshop donate pending");
        assertTrue(p.contains("незавершённых операций доната: 3") && p.contains(" CHARGE op=a1 ") && p.contains(" CHARGE op=b1 ")
                && p.contains(" CHARGE-TRY op=d1 ") && !p.contains("c1"), p);
        // b1's journal row failed after its charge: its refund gives back what was charged
        assertTrue(chat("/fineshop donate refund b1").contains("FineShop: возврат 7 игроку Dev сделан."));
        // The site balance goes from 50 to 57, returning the 7 charged in b1.
        assertEquals("57", Shop.site());
        // The manual refund is written to the history with lot #0 and the site's currency.
        assertTrue(chat("/fineshop history Dev 1").contains(" Dev refund #0 ?:0 x0 [7 donate] - Возврат доната вручную (операция b1) refund ok"));
        assertTrue(chat("/fineshop donate forget d1").contains("FineShop: операция d1 забыта."));
        p = chat("/fineshop donate pending");
        // After b1's refund and d1's forgetting only a1 is left.
        assertTrue(p.contains("незавершённых операций доната: 1") && p.contains(" op=a1 "), p);
        // c1 was never open, so the refund command refuses it.
        assertTrue(chat("/fineshop donate refund c1").contains("FineShop: нет такой незавершённой операции"));
    }
}

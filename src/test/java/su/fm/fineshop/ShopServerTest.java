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
    static final LocalDate YESTERDAY = LocalDate.now().minusDays(1), OLD = LocalDate.now().minusDays(400);
    static final String BUY = " 12:00:00 BUY op=x1 player=Dev lot=2 (minecraft:diamond:0 x1) units=1 goods=1 alt=1 paid=[10 money]\n";
    static final String AT = "2024-05-01 12:00:00 ";

    @BeforeAll
    static void start() throws Exception {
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
        return run(command, "tick 3", "wait 0.5", "chat");
    }

    @Test
    @Order(1)
    void firstTicksLoadTheShopImportTheOldLogAndPruneTheHistory() throws Exception {
        // shop.json made from the import shipped in the jar: the shop is loaded, with nothing in it yet
        assertTrue(file("shop.json").contains("\"tabs\": []"), file("shop.json"));
        run("/shopmenu");
        assertTrue(screen().contains("В магазине пока ничего нет."));
        run("press ESCAPE", "tick 3");
        String day = file("history/" + YESTERDAY + ".jsonl");
        assertTrue(day.contains("\"op\":\"x1\",\"p\":\"Dev\",\"s\":\"ok\"") && day.contains("\"src\":\"log\""), day);
        assertFalse(new File(Shop.DIR + "history/" + OLD + ".jsonl").exists());
    }

    @Test
    @Order(2)
    void sessionsMadeAtLoginAndDroppedAtLogout() throws Exception {
        assertTrue(run("console fineshop status").contains(", players with FineShop 1 (window open 0),"));
        run("/shopmenu", "tick 3");
        assertTrue(run("console fineshop status").contains(", players with FineShop 1 (window open 1),"));
        run("leave Dev");
        assertTrue(run("console fineshop status").contains(", players with FineShop 0 (window open 0),"));
        Shop.h.login();
        run("tick 3");
        assertTrue(run("console fineshop status").contains(", players with FineShop 1 (window open 0),"));
    }
}

/*
 * Drives the shop window through a test client and server started once in start(), and reads the
 * results from the rendered screen text, the player dump, the shop's log and data files and the
 * site database. The tests run in a fixed order and share one world: balances, the daily emerald
 * count, today's history and the purchase log carry over, so each test's expected numbers follow
 * from what the earlier ones bought, refunded or refused. Each test closes the window at its end
 * so the next one opens it from nothing, and the last test leaves Dev without operator rights
 * again.
 */
package su.fm.fineshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.fm.fineshop.Shop.click;
import static su.fm.fineshop.Shop.run;
import static su.fm.fineshop.Shop.screen;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.MariaDb;
import su.fm.finehub.api.FineHubApi;

/** The player's window: opening, browsing, the wallet, buying, the history. Dev is no operator. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShopWindowTest {
    /**
     * Yesterday's date names the seeded history file, in ISO form from LocalDate.toString. It also
     * gives DAY, the day.month form that the history filter fields take and the rows show: for the
     * fifth of March DAY is "05.03".
     */
    static final java.time.LocalDate YESTERDAY = java.time.LocalDate.now().minusDays(1);
    static final String DAY = String.format("%02d.%02d", YESTERDAY.getDayOfMonth(), YESTERDAY.getMonthValue());

    @BeforeAll
    static void start() throws Exception {
        // yesterday's day file: twelve purchases of Dev and two refusals of Bob
        StringBuilder day = new StringBuilder();
        // Timestamps start at yesterday's local noon and grow by one millisecond per line, so the
        // fourteen records are distinct, keep their order and all fall inside yesterday.
        long noon = java.sql.Timestamp.valueOf(YESTERDAY.atTime(12, 0)).getTime();
        for (int i = 0; i < 14; i++) {
            day.append(i < 12 ? "{\"p\":\"Dev\",\"s\":\"ok\",\"lot\":2,\"i\":\"minecraft:diamond\",\"n\":\"&bАлмаз\",\"g\":1"
                    : "{\"p\":\"Bob\",\"s\":\"refused\",\"lot\":3,\"i\":\"minecraft:emerald\",\"g\":4");
            day.append(",\"pay\":[{\"type\":\"money\",\"amount\":10}],\"t\":").append(noon + i).append("}\n");
        }
        // The shop starts with a history page size of 10, the seeded day file, Dev as the player
        // and the notifications mod turned off.
        Shop.start(Shop.SHOP, "history {\n    I:pageSize=10\n}\n", new String[]{"history/" + YESTERDAY + ".jsonl", day.toString()},
                "player=Dev", "mods.off=finenotifications");
    }

    @AfterAll
    static void stop() {
        Shop.h.run("quit");
    }

    @Test
    @Order(1)
    void opensByKeyCommandsHubTabAndServer() {
        // The same window must come up from six entry points: the shop's own key, three command
        // spellings, the hub key and a server console command aimed at Dev. Only the hub path also
        // checks that the hub's active tab became "shop".
        for (String open : new String[]{"key key.fineshop.open", "/shopmenu", "/магазин", "/magazin", "key key.finehub.open",
                "console fineshop open Dev"}) {
            run(open);
            String s = screen();
            // the shop came in the state the window asked for
            assertTrue(s.startsWith("screen: su.fm.fineshop.client.GuiShop") && s.contains(" Алмаз"), open + "\n" + s);
            if (open.contains("finehub")) assertEquals("shop", FineHubApi.activeTab());
            // ESCAPE and three ticks must close the window fully, which the next iteration needs
            // in order to open it again from none.
            run("press ESCAPE", "tick 3");
            assertTrue(screen().startsWith("screen: none"), open);
        }
    }

    @Test
    @Order(2)
    void browsesTabsLotsAndDetails() throws Exception {
        run("/shopmenu");
        String s = screen();
        // only the shown tab, and its shown lots that have a price and an item
        assertTrue(s.contains(" Ресурсы") && !s.contains("Скрытая") && s.contains(" Emerald") && !s.contains("Apple")
                && !s.contains("Paper") && !s.contains("NOPE"), s);
        // the diamond: its description (the blank line kept), both prices, the quantity
        assertTrue(s.contains(" 76 d8d8de Блестящий камень.\n") && s.contains(" 96 d8d8de Вторая строка\n")
                && s.contains("Цена - выберите, чем платить:") && s.contains(" 7fe0a0 10\n") && s.contains(" или\n")
                && s.contains(" ff8a7a x2\n") && s.contains(" до 64") && s.contains("Получите: 1 шт."), s);
        // The x8 button sets 8 units, and the typed field then overrides it with 3. The diamond
        // gives one item per unit, so the count reads 8 and then 3.
        click("x8");
        s = screen();
        assertTrue(s.contains("Получите: 8 шт.") && s.contains("Купить x8"), s);
        Shop.type("qty", "3");
        assertTrue(screen().contains("Получите: 3 шт."));
        // The quantity 3 carries over to the emerald, which sells four per unit, hence 12 items.
        // Its daily limit of 3 is still untouched at this point.
        click("Emerald");
        s = screen();
        assertTrue(s.contains("По 4 шт. за раз") && s.contains("Сегодня можно ещё: 3") && s.contains(" c58bff 3 F")
                && s.contains("Получите: 12 шт."), s);
        run("press ESCAPE", "tick 3");
    }

    @Test
    @Order(3)
    void walletAskedEveryFiveSeconds() throws Exception {
        run("/shopmenu");
        // On opening, the coins read 100. The site currency, 50, is checked only after 5.2
        // seconds, just past the five-second period.
        String s = screen();
        assertTrue(s.contains(" ffd24d 100\n"), s);
        run("wait 5.2");
        assertTrue(screen().contains(" c58bff 50 F\n"));
        // Both balances are changed behind the window, the coins by console and the site currency
        // directly in the users table. Another 5.2 seconds must show 77 and 40 without reopening.
        run("console money set Dev 77");
        MariaDb.sql("UPDATE dle_users SET money = '40' WHERE name = 'Dev'");
        run("wait 5.2");
        s = screen();
        assertTrue(s.contains(" ffd24d 77\n") && s.contains(" c58bff 40 F\n"), s);
        // Restoring 50 and 100 lets the buying test start from known balances.
        MariaDb.sql("UPDATE dle_users SET money = '50' WHERE name = 'Dev'");
        run("console money set Dev 100", "press ESCAPE", "tick 3");
    }

    @Test
    @Order(4)
    void buysForMoneySiteCurrencyAndItems() throws Exception {
        run("/shopmenu");
        click("Алмаз");
        click("x1");
        // One diamond at the first price, 10 coins: 100 becomes 90, the item reaches the inventory
        // and the purchase log records one unit paid in money.
        click("Купить x1");
        String s = screen();
        assertTrue(s.contains("Куплено: &bАлмаз x1 за") && s.contains(" ffd24d 90\n"), s);
        assertTrue(Shop.dump().contains("minecraft:diamond:0=1"));
        assertTrue(Shop.file("purchases.log").contains(" player=Dev lot=2 (minecraft:diamond:0 x1) units=1 goods=1 alt=1 paid=[10 money]"));
        // the coins and the site's currency together, two units of four emeralds
        click("Emerald");
        // Two units of four emeralds make the x8 button. Paying takes the coins from 90 to 80 and
        // the site currency from 50 to 44. It leaves 1 of the daily 3 and stores the count under
        // "3:dev", the lot and the lower-cased name.
        Shop.type("qty", "2");
        click("Купить x8");
        s = screen();
        assertTrue(s.contains("Сегодня можно ещё: 1") && s.contains(" ffd24d 80\n") && s.contains(" c58bff 44 F\n"), s);
        assertEquals("44", Shop.site());
        assertTrue(Shop.dump().contains("minecraft:emerald:0=8"));
        assertTrue(Shop.file("daily.json").contains("\"3:dev\": 2"), Shop.file("daily.json"));
        // The donate log must hold the charge, its completion and the site journal entry for this
        // operation.
        String log = Shop.file("donate.log");
        assertTrue(log.contains(" CHARGE op=") && log.contains(" DONE op=") && log.contains(" SITELOG op="), log);
        // the second price of the diamond: two iron ingots
        run("give Dev minecraft:iron_ingot 2");
        click("Алмаз");
        // x1 sets the quantity and x2 picks the second price. After paying, the inventory holds
        // two diamonds and the eight emeralds, and the iron ingots are gone.
        click("x1");
        click("x2");
        click("Купить x1");
        String d = Shop.dump();
        assertTrue(d.contains("\ninv free 34 minecraft:diamond:0=2 minecraft:emerald:0=8\n"), d);
        // Today's history must hold three ok records, one per purchase in this test; splitting on
        // the marker yields one more piece than there are matches.
        String history = Shop.today();
        assertEquals(3, history.split("\"s\":\"ok\"").length - 1, history);
        run("press ESCAPE", "tick 3");
    }

    @Test
    @Order(5)
    void aFailureAfterTheSiteChargeRefundsIt() throws Exception {
        // The bench command arms a failure that strikes the next donate purchase after its charge
        // is taken.
        assertTrue(run("console fineshop bench").contains("the next donate purchase fails after its charge"));
        run("/shopmenu");
        click("Emerald");
        // The purchase is one unit of four emeralds, and the wait lets the failed purchase and its
        // refund finish.
        click("x1");
        click("Купить x4");
        run("wait 1");
        // After the refund both balances are as test 4 left them, 80 and 44. The site database
        // then holds two spends, one from test 4 and one here, and one refund.
        String d = Shop.dump();
        assertTrue(d.contains("\nmessage no Стенд: сбой после списания доната (проверка возврата). Донат-валюта возвращена.\n")
                && d.contains(" money 80 donate 44 "), d);
        assertEquals("44", Shop.site());
        assertTrue(Shop.file("donate.log").contains(" REFUND op="));
        assertEquals(2, Shop.rows("SELECT * FROM lk_logs WHERE action = 'game_spend'"));
        assertEquals(1, Shop.rows("SELECT * FROM lk_logs WHERE action = 'game_refund'"));
        assertTrue(Shop.today().contains("\"s\":\"rollback\""));
        // settled: no operation of the site's currency is left open, the journal line after the refund included
        assertTrue(run("console fineshop donate pending").contains("незавершённых операций доната: 0"));
        // the site turned off while the charge was on its way: no refund, one rollback that says so
        String cfg = Shop.file("fineshop.cfg");
        // The failure is armed again and the buy is clicked after the 0.4-second wait. The config
        // is then rewritten and reloaded so donate is disabled while that charge is under way.
        run("console fineshop bench", "wait 0.4", "click 330 216", "tick 1");
        // The pattern runs from "donate {" to its first B:enabled=true without leaving the block.
        // It keeps that prefix in $1 and replaces only the true.
        Shop.write("fineshop.cfg", cfg.replaceFirst("(donate \\{[^}]*B:enabled=)true", "$1false"));
        run("console fineshop reload", "tick 3");
        String history = Shop.today();
        // The last operation line in today's history is cut at its first quote-comma to get the op
        // id. That id must occur only once, so the rollback carrying rf fail is the single record
        // of the operation.
        String last = history.substring(history.lastIndexOf("{\"op\":"));
        String op = last.substring(0, last.indexOf("\","));
        assertTrue(last.contains("\"s\":\"rollback\"") && last.contains("\"rf\":\"fail\"") && history.indexOf(op) == history.lastIndexOf(op), history);
        assertTrue(Shop.file("donate.log").contains(" REFUND-FAILED op="));
        // Writing back and reloading the original config turns donate on again for the later
        // tests.
        Shop.write("fineshop.cfg", cfg);
        run("console fineshop reload");
        run("press ESCAPE", "tick 3");
    }

    @Test
    @Order(6)
    void refusesRepeatsRateRightsLimitsAndWantOfMoney() throws Exception {
        run("/shopmenu");
        click("Алмаз");
        // the same request id twice is bought once
        run("/fsbench buy2 2 1 0 1");
        // Coins go from 80 to 70. The purchase log now has four BUY entries, three from test 4 and
        // this one, which split into five pieces.
        assertTrue(Shop.dump().contains(" money 70 "));
        assertEquals(5, Shop.file("purchases.log").split(" BUY ").length);
        // two purchases closer than buyGapMs
        run("wait 0.4", "click 330 216", "tick 3", "click 330 216");
        // The first click after the 0.4-second wait buys, taking the coins from 70 to 60. The
        // second click, three ticks later, is refused and costs nothing.
        String d = Shop.dump();
        assertTrue(d.contains("\nmessage no Не так быстро.\n") && d.contains(" money 60 "), d);
        // With 5 coins against a price of 10 the purchase is refused, and today's history must
        // then hold a refused record.
        run("console money set Dev 5", "wait 0.4", "click 330 216");
        assertTrue(Shop.dump().contains("\nmessage no Не хватает фаников: нужно 10 Фаников"));
        assertTrue(Shop.today().contains("\"s\":\"refused\""));
        run("console money set Dev 60");
        // a right to buy
        Shop.write("fineshop.cfg", Shop.file("fineshop.cfg").replace("S:useNode=", "S:useNode=fineshop.buy"));
        // Once the reloaded config requires fineshop.buy, the open window shows the missing right.
        // Pressing RETURN still sends a purchase, and the server refuses it.
        run("console fineshop reload");
        assertTrue(screen().contains("Нет права покупать"));
        run("wait 0.4", "press RETURN");
        assertTrue(Shop.dump().contains("\nmessage no У вас нет права покупать в магазине.\n"));
        // Granting the node and reloading brings back the buy button.
        run("console pex user Dev add fineshop.buy", "console fineshop reload");
        assertTrue(screen().contains("Купить x1"));
        // the daily limit: the last emerald, then none
        click("Emerald");
        // One unit of four emeralds uses up the third of three for today. The window then shows
        // the limit, and a RETURN attempt is refused by the server with the limit in its message.
        click("Купить x4");
        assertTrue(screen().contains("Сегодня больше нельзя"));
        run("wait 0.4", "press RETURN");
        assertTrue(Shop.dump().contains("\nmessage no Сегодня этот товар больше купить нельзя (лимит 3 в день).\n"));
        run("press ESCAPE", "tick 3");
    }

    @Test
    @Order(7)
    void ownHistoryWithFiltersAndPages() throws Exception {
        run("/shopmenu");
        // Dev's own unfiltered history spans both days and lists purchases and refusals on three
        // pages of ten, with none of Bob's lines.
        click("История");
        String s = screen();
        assertTrue(s.contains(" 7fe0a0 Куплено\n") && s.contains(" ff8a7a Отказ\n") && s.contains("Стр. 1 из 3")
                && !s.contains("Bob"), s);
        // Limiting both ends to yesterday leaves the twelve seeded lines, 10 on page one and 2 on
        // page two. On page two, splitting on Куплено gives three pieces for those two rows.
        Shop.type("hfrom", DAY);
        Shop.type("hto", DAY);
        run("wait 0.7");
        s = screen();
        assertTrue(s.contains("Стр. 1 из 2 - всего 12 записей") && s.contains(" 60606a " + DAY + " "), s);
        Shop.zone("hist-next");
        s = screen();
        assertTrue(s.contains("Стр. 2 из 2 - всего 12 записей") && s.split("Куплено").length == 3, s);
        // today only, without the refusals; then the emeralds (#3) only
        click("Сегодня");
        // Today only drops yesterday's dated rows while refusals still show. The Отказы toggle
        // then hides refusals but keeps the rollbacks from test 5.
        s = screen();
        assertTrue(s.contains(" Отказ\n") && !s.contains(" 60606a " + DAY + " "), s);
        click("Отказы");
        s = screen();
        assertTrue(!s.contains(" Отказ\n") && s.contains(" Откат\n"), s);
        // "#3" narrows the list to lot 3, so only emerald rows of four remain.
        Shop.type("hitem", "#3");
        run("wait 0.7");
        s = screen();
        assertTrue(s.contains(" Emerald x4\n") && !s.contains("Алмаз x"), s);
        // Two ESCAPE presses close the history and then the shop.
        run("press ESCAPE", "tick 3", "press ESCAPE", "tick 3");
    }

    @Test
    @Order(8)
    void everyonesHistoryForAdminsOnly() throws Exception {
        run("/shopmenu");
        click("История");
        // Asking for everyone's history without fineshop.admin returns an error to the client and
        // leaves a REFUSED line in the audit log.
        run("wait 0.3", "/fsbench hist who=all");
        String s = Shop.dump();
        assertTrue(s.contains(" error Нет_права_fineshop.admin:_видна_только_своя_история_покупок.\n"), s);
        assertTrue(Shop.file("audit.log").contains(" Dev REFUSED history all (no right fineshop.admin)"));
        // Dev is then made an operator, and the Все игроки view adds a player column in which
        // Dev's own rows show.
        run("press ESCAPE", "tick 3", "press ESCAPE", "tick 3", "op Dev", "/shopmenu");
        click("История");
        click("Все игроки");
        s = screen();
        assertTrue(s.contains(" Игрок:\n") && s.contains(" 5aa8ff Dev\n"), s);
        // Typing "bo" leaves only Bob's rows, the two refusals seeded for yesterday.
        Shop.type("hplayer", "bo");
        run("wait 0.7");
        s = screen();
        assertTrue(s.contains(" 5aa8ff Bob\n") && !s.contains(" 5aa8ff Dev\n") && s.contains("всего 2 записи"), s);
        // deop makes Dev a plain player again.
        run("press ESCAPE", "tick 3", "press ESCAPE", "tick 3", "deop Dev");
    }
}

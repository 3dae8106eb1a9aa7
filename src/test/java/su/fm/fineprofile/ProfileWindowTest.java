/*
 * Drives one client and server through FineProfile's reminders, its profile and tops windows and
 * its admin command. The order of the tests is fixed by @Order. The @BeforeAll step writes the
 * game folder's files and points fineprofile.cfg at MariaDB with a single 11-day reminder
 * threshold. It then inserts the site's rows for Dev and Bob and starts the host that every test
 * reaches through Site.host and the static helpers. Later tests build on the state earlier ones
 * leave behind: a reminder already told, the config put back after reload, and the changed prefix
 * and group.
 */
package su.fm.fineprofile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.fm.fineprofile.Site.click;
import static su.fm.fineprofile.Site.run;
import static su.fm.fineprofile.Site.screen;
import static su.fm.fineprofile.Site.text;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;
import standin.Host;
import standin.MariaDb;
import su.fm.finehub.api.FineHubApi;
import su.fm.fineprofile.client.Menu;

/**
 * The profile on a server with the site in MariaDB, Vault over PermissionsEx, FineClaims, MyHome,
 * Essentials' mail read by FineMail, CustomBoxes, FineNotifications and FineHub: Dev's rank of the cabinet runs 10
 * more days, under the one reminder threshold of 11 days; Bob is a plain player.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProfileWindowTest {
    /**
     * The reminders category comes after the database one; with no join delay, the card is up by
     * the first test's 1.5-second wait.
     */
    static final String REMINDERS = "reminders {\n    S:thresholds <\n        11d\n     >\n    I:joinDelaySeconds=0\n}\n";
    /**
     * The end of Dev's cabinet rank in epoch seconds, parsed once in start and compared with the
     * reminders file and the shown date.
     */
    static long end;

    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        Game.write("options.txt", "key_key.fineprofile.profile:25\nkey_key.fineprofile.tops:24\nkey_key.fineclaims.map:0\n");
        Game.write("plugins/Vault/balances.yml", "Dev: 1234.5\n");
        // 72000 ticks at 20 ticks a second make one hour, which the profile shows as the wipe's "1
        // ч 00 мин".
        Game.write("world/stats/" + Host.profile("Dev").getId() + ".json", "{\"stat.playOneMinute\":72000}");
        Site.config(MariaDb.url(), REMINDERS);
        // The end sits between the two-character status prefix and the first underscore: rank(2,
        // 864000) gives "2/<now+864000>_1/Pro/2/7_0", so substring(2, …) yields now+864000; the
        // fixed start index holds only for a one-digit status.
        String rank = Site.rank(2, 10 * 86400);
        end = Long.parseLong(rank.substring(2, rank.indexOf('_')));
        // Dev's rank runs 10 days and Bob's 20 hours, both under the 11-day threshold, so both are
        // due a reminder.
        Site.sql("INSERT INTO dle_users (name, money, server_1, reg_date) VALUES ('Dev', '150.5', '" + rank + "', 1600000000),"
                + " ('Bob', '0', '" + Site.rank(1, 20 * 3600) + "', 0)",
                "INSERT INTO online_time (name, server_2, total_time) VALUES ('Dev', 7200, 36000)");
        // The client logs in as Dev; Bob joins afterwards from the console and is made an op for
        // the admin test.
        Site.host = Game.start(dir, "player=Dev");
        run("op Dev", "join Bob", "op Bob");
    }

    @AfterAll
    static void stop() {
        Site.host.run("quit");
    }

    /**
     * Asserts that the screen's class name starts with the given window, using the run lines as
     * the failure message, then closes it with ESCAPE and two ticks so that the next call starts
     * with no window open.
     */
    static void opens(String screen, String... lines) {
        run(lines);
        assertTrue(screen().startsWith("screen: su.fm.fineprofile.client." + screen), String.join(" ", lines));
        run("press ESCAPE", "tick 2");
    }

    /** The card at the join and the server's open packet: the card, whose "Профиль" opens the window; told once. */
    @Test
    @Order(1)
    void reminderCardOpensTheProfile() throws Exception {
        // The card reads 9 d 23 rather than 10 d because the rank's end was set to now plus 10
        // days and some seconds have passed since.
        String hud = text(run("wait 1.5", "hud"));
        assertTrue(hud.contains("Ранг\nPremium\nзакончится\nчерез\n9\nд\n23"), hud);
        // the answer keys of a card work in a window: here the inventory
        run("press E", "wait 0.6", "press Y", "tick 3");
        assertTrue(screen().startsWith("screen: su.fm.fineprofile.client.GuiProfile"), screen());
        String told = new String(Files.readAllBytes(new File("config/finehub/fineprofile/reminders.txt").toPath()),
                StandardCharsets.UTF_8);
        // The reminders file records the lowercased name and the rank's end, followed by
        // 950400000, which is 11 × 86400 × 1000: the threshold in milliseconds.
        assertTrue(told.contains("dev\t" + end + "\t950400000"), told);
        // A refresh after the reminder has been told must not bring the card back.
        run("press ESCAPE", "console fineprofile refresh Dev", "wait 1");
        assertFalse(run("hud").contains("закончится"));
        // Bob, who has no client of the mods, is told in the chat, with the link to the cabinet only
        run("console fineprofile refresh Bob", "wait 1");
        // Strips § colour codes so the text can be matched plainly.
        String chat = run("chat Bob").replaceAll("\u00a7.", "");
        // 20 hours less the time elapsed since setup show as 19 ч 59 мин; Bob is offered no
        // [Профиль] link.
        assertTrue(chat.contains("[Ранг] Ранг VIP закончится через 19 ч 59 мин (до ") && chat.contains("[Продлить на сайте]")
                && !chat.contains("[Профиль]"), chat);
        run("console fineprofile refresh Bob", "wait 1");
        // The second refresh must add nothing to Bob's chat, because the reminder is told only
        // once.
        assertEquals("", run("chat Bob"));
    }

    /** the keys, the commands and their aliases, FineHub's tabs, Menu for other callers. */
    @Test
    @Order(2)
    void windowsOpenEveryWay() {
        opens("GuiProfile", "key key.fineprofile.profile");
        opens("GuiTops", "key key.fineprofile.tops");
        for (String c : new String[] {"/profilemenu", "/профиль", "/profil"}) opens("GuiProfile", c);
        for (String c : new String[] {"/topsmenu", "/топы", "/topy"}) opens("GuiTops", c);
        // FineHubApi.open returns whether the tab opened; opens with no lines only checks and
        // closes the window it left.
        assertTrue(FineHubApi.open("profile"));
        opens("GuiProfile");
        assertTrue(FineHubApi.open("tops"));
        opens("GuiTops");
        // openTops gets a null parent, and openProfile gets the screen shown at that moment, so
        // ESCAPE from the profile is expected to return to GuiTops and a second ESCAPE to close
        // it.
        Menu.openTops(null);
        run("tick 2");
        Menu.openProfile(Minecraft.func_71410_x().field_71462_r);
        assertTrue(screen().startsWith("screen: su.fm.fineprofile.client.GuiProfile"));
        run("press ESCAPE", "tick 2");
        assertTrue(screen().startsWith("screen: su.fm.fineprofile.client.GuiTops"));
        run("press ESCAPE", "tick 2");
    }

    /** the hello is answered with the flags; without tops the tab is gone after the next connection. */
    @Test
    @Order(3)
    void helloAnsweredWithFlags() throws Exception {
        assertTrue(run("console fineprofile status").contains("clients 1;"));
        // Tops are switched off in the config, but the new flags reach the client only after Dev
        // reconnects, which is why the reload is followed by a leave and a login.
        Site.config(MariaDb.url(), REMINDERS + "tops {\n    B:enabled=false\n}\n");
        run("console fineprofile reload", "leave Dev");
        Site.host.login();
        run("tick 5");
        assertFalse(FineHubApi.open("tops"));
        run("/topsmenu");
        assertTrue(text(screen()).contains("Топы на этом сервере выключены."));
        run("press ESCAPE");
        // Restores the config and reconnects, so the following tests see tops enabled again.
        Site.config(MariaDb.url(), REMINDERS);
        run("console fineprofile reload", "leave Dev");
        Site.host.login();
        run("tick 5");
        assertTrue(FineHubApi.open("tops"));
        run("tick 2", "press ESCAPE", "tick 2");
    }

    /**
     * the rank and its end from the site, the prefix of the cabinet and then Vault's, the sections of the site,
     * Periods, stats, Vault, FineClaims, CustomBoxes, MyHome and FineMail; without a rank the group of Vault; the
     * link to the cabinet through the game's question.
     */
    @Test
    @Order(4)
    void profilePage() throws Exception {
        // Creates what the page is checked for: a team led by Dev, a home, and one mail from Bob.
        run("/team create Alpha", "/home set", "as Bob /mail send Dev hi", "wait 1", "/profilemenu", "wait 1");
        String page = text(screen());
        // The end is shown in Moscow time to the minute, matching the page's "до … МСК".
        String until = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").format(Instant.ofEpochSecond(end).atZone(ZoneId.of("Europe/Moscow")));
        // Online rows: 72000 stats ticks give 1 h for the wipe, server_2's 7200 s give 2 h for all
        // time here, and total_time's 36000 s give 10 h on all servers; the balance 1234.5 prints
        // with a space for thousands and a decimal comma.
        for (String rows : new String[] {"Dev\n[Pro] Dev\nРанг\nPremium\nдо " + until + " МСК\n9 д 23:5", "Продлить на сайте",
                "24 часа\n0 мин\nс ", "За вайп\n1 ч 00 мин\nВсё время\n2 ч 00 мин\nНа всех серверах\n10 ч 00 мин",
                "На проекте с\n13.09.2020", "Фаники\n1 234,5 фаников\nДеньги ЛК\n150,5 F",
                "Команда\nAlpha\nРоль\nлидер\nУчастники\n1 / 8", "Ларцы сегодня\n0 / 20\nДом\nесть\nНовые письма\n1"})
            assertTrue(page.contains(rows), rows + " in\n" + page);
        // After a prefix is set through the console, the name line must read "[Admin]Dev" without
        // the &c colour code once the window is reopened.
        run("console pex user Dev set prefix &c[Admin]", "press ESCAPE", "/profilemenu", "wait 1");
        assertTrue(text(screen()).contains("Dev\n[Admin]Dev\n"));
        // Clearing server_1 removes the cabinet rank; with the Moder group added and Dev
        // refreshed, the rank row falls back to that group with no end.
        Site.sql("UPDATE dle_users SET server_1 = '' WHERE name = 'Dev'");
        run("console pex user Dev group add Moder", "console fineprofile refresh Dev", "wait 1", "press ESCAPE", "/profilemenu",
                "wait 1");
        assertTrue(text(screen()).contains("Ранг\nМодератор\nбез срока\nбез срока\nРанги на сайте"), screen());
        // The site link goes through the game's link confirmation screen; a click at fixed
        // coordinates leaves it, and the profile window must come back.
        click("Ранги на сайте");
        String ask = screen();
        assertTrue(ask.startsWith("screen: net.minecraft.client.gui.GuiConfirmOpenLink") && ask.contains(" https://site.example/cabinet/statuses/"));
        run("click 290 146", "tick 2");
        assertTrue(screen().startsWith("screen: su.fm.fineprofile.client.GuiProfile"));
        run("press ESCAPE", "tick 2");
    }

    /** The admin command for an op in the game: show (the local data, then the site's), refresh of a player, reload; none for others. */
    @Test
    @Order(5)
    void adminCommand() throws Exception {
        run("/fineprofile show Dev", "wait 1");
        String chat = run("chat");
        // show prints the local data first (72000 ticks of the wipe, shown as 1 h) and then the
        // site's rows (7200 s here, 36000 s in total, cabinet money 150,5).
        assertTrue(chat.contains("FineProfile: Dev: day ") && chat.contains("; wipe 72000 ticks (1 ч 00 мин) from memory;")
                && chat.contains("FineProfile: Dev: online row true (7200 s here, 36000 s total), user row true, rank state 0 ,"
                + " money of the cabinet 150,5"), chat);
        run("/fineprofile refresh Dev", "wait 1");
        assertTrue(run("chat").contains("FineProfile: Dev read again"));
        run("/fineprofile reload", "tick 2");
        String reload = run("chat");
        // The cache is empty right after the reload.
        assertTrue(reload.contains("FineProfile: config read again: on; site ") && reload.contains("; cache 0 players;"), reload);
        // Bob loses op, and his chat is read once beforehand so that only the answer to the status
        // command is compared.
        run("deop Bob", "chat Bob", "as Bob /fineprofile status");
        assertEquals("You do not have permission to use this command.", run("chat Bob").trim());
    }
}

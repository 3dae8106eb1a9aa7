/*
 * Drives the team tab of the claims window for Dev, with Bob joined and commanded through as Bob,
 * across six ordered tests that share one host. The tests cover invites, members, settings,
 * allowed mechanisms, buying chunks and the party panel. Each test leaves the state the next one
 * expects: test 3 disbands Alpha, test 4 claims the chunk that test 5 counts as Лимит: 1 / 16, and
 * test 6 forms Delta. Positions come from the frame's text lines through at, and close returns to
 * no screen between tests.
 */
package su.fm.fineclaims;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Game;
import standin.Host;

/** The team tab and its drawers against the FineClaims plugin stand-in, with Bob as the other player. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TeamTest {
    static Host h;

    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        Game.write("options.txt", "key_key.fineclaims.partyhud:35\n"); // the panel's toggle key (unbound at first) on H
        h = Game.start(dir, "player=Dev");
        // The 45 ticks let the session settle before Bob joins and Dev's money is set through the
        // console.
        run("tick 45", "join Bob", "console money set Dev 1000");
    }

    @AfterAll
    static void stop() {
        h.run("quit");
    }

    static String run(String... lines) {
        String out = h.runAll(lines);
        assertFalse(out.contains("error"), out);
        return out;
    }

    static String screen() {
        return run("tick 3", "screen");
    }

    /** The x, y of the first drawn text that contains s. */
    static int[] at(String s) {
        // Takes the first match, while confirm takes the last.
        String screen = screen();
        for (String l : screen.split("\n")) {
            String[] w = l.split(" ", 4);
            if (w.length == 4 && w[3].contains(s)) return new int[]{Integer.parseInt(w[0]), Integer.parseInt(w[1])};
        }
        throw new AssertionError("no " + s + " in\n" + screen);
    }

    /** Clicks the button of the confirm dialog (the last text drawn that is exactly s). */
    static void confirm(String s) {
        // Needs an exact match and keeps the last one, so the dialog's Купить wins over a row such
        // as Купить пакет за 500.
        int[] p = null;
        for (String l : screen().split("\n")) {
            String[] w = l.split(" ", 4);
            if (w.length == 4 && w[3].equals(s)) p = new int[]{Integer.parseInt(w[0]), Integer.parseInt(w[1])};
        }
        run("click " + (p[0] + 3) + " " + (p[1] + 3), "tick 3");
    }

    /** Clicks that text; a drawer it opens has slid out when this returns. */
    static void click(String s) {
        int[] p = at(s);
        // Offsets by 3 px into the text, then waits 0.25 s so a drawer's slide has finished.
        run("click " + (p[0] + 3) + " " + (p[1] + 3), "tick 2", "wait 0.25");
    }

    /** Esc until no screen is open (a drawer takes one Esc of its own). */
    static void close() {
        // Checks the frame before each press and stops at screen: none; three presses cover a
        // drawer's own Esc plus the window's.
        for (int i = 0; i < 3 && !screen().startsWith("screen: none"); i++) run("press ESCAPE", "tick");
    }

    static void team() {
        run("/claims", "tick 3");
        click("Команда");
    }

    /** Hovers the member's row (its chips show), then clicks the chip dx from the panel's right edge twice. */
    static void chip(String member, int x) {
        int[] p = at(member + " (Игрок)");
        // Clicks 2 px into the name to hover the row, then clicks twice at the absolute x, 4 px
        // below the row's y. The action comes on the second click: 374 promotes and then demotes,
        // 390 kicks, and 358 hands over leadership.
        run("click " + (p[0] + 2) + " " + (p[1] + 3), "tick 2", "click " + x + " " + (p[1] + 4), "tick 2",
                "click " + x + " " + (p[1] + 4), "tick 3");
    }

    @Test
    @Order(1)
    void answersIncomingInvites() {
        // /team opens the tab directly, where Bob's invitation to Beta is shown.
        run("as Bob /team create Beta", "tick", "as Bob /team invite Dev", "tick 3", "/team");
        assertTrue(screen().contains("Bob зовёт в «Beta»"));
        click("Отклонить");
        String s = screen();
        // Declining removes the invite line and leaves Dev outside any team.
        assertTrue(!s.contains("зовёт") && s.contains("Вы не в команде."), s);
        run("as Bob /team invite Dev", "tick 3");
        click("Принять");
        assertTrue(screen().contains("Состав: 2 / 8, вы участник"));
        click("Покинуть");
        // Leaving asks first, and the confirmation text is itself the button.
        click("Точно уйти?");
        assertTrue(screen().contains("Вы не в команде."));
        // Bob leaves too, so Beta is not left behind for later tests.
        run("as Bob /team leave");
        close();
    }

    @Test
    @Order(2)
    void createsInvitesPromotesDemotesKicks() {
        team();
        int[] p = at("Название:");
        // Clicks at x 300, 14 px below the Название label, into the field; RETURN creates Alpha
        // with Dev as its head.
        run("click 300 " + (p[1] + 14), "type Alpha", "press RETURN");
        assertTrue(screen().contains("Состав: 1 / 8, вы глава"));
        click("Пригласить");
        click("Позвать");
        // The invite reaches Bob's chat.
        assertTrue(run("tick 2", "chat Bob").contains("Dev зовёт вас в команду «Alpha»"));
        click("Пригласить");
        run("as Bob /team accept Alpha");
        assertTrue(screen().contains("Состав: 2 / 8"));
        // Two chip calls at 374 promote Bob to officer and then demote him, and 390 kicks him,
        // bringing the count back to 1 / 8.
        chip("Bob", 374);
        assertTrue(screen().contains("Bob теперь офицер"));
        chip("Bob", 374);
        assertTrue(screen().contains("Bob теперь участник"));
        chip("Bob", 390);
        String s = screen();
        assertTrue(s.contains("Bob исключён") && s.contains("Состав: 1 / 8"), s);
        close();
    }

    @Test
    @Order(3)
    void changesTeamSettingsAndDisbands() {
        // Bob joins Alpha again before the settings are changed.
        run("/team invite Bob", "tick 2", "as Bob /team accept Alpha");
        team();
        click("Настройки");
        int[] ok = at("OK");
        // Clicks 40 px left of OK, into the name field; five BACKs erase the five letters of Alpha
        // before Gamma is typed.
        run("click " + (ok[0] - 40) + " " + (ok[1] + 2), "press BACK", "press BACK", "press BACK", "press BACK",
                "press BACK", "type Gamma", "tick");
        click("OK");
        click("Переименовать");
        assertTrue(screen().contains("Gamma"));
        int[] tag = at("Тег (до 4)");
        // Types the two-letter tag AB into the field 14 px below its label, within the four
        // allowed.
        run("click " + (tag[0] + 20) + " " + (tag[1] + 14), "type AB", "press RETURN");
        click("Открыть");
        assertTrue(screen().contains(" [AB]"));
        int[] color = at("Цвет на карте:");
        // Clicking beside the map-colour label opens the team colour picker.
        run("click " + (color[0] + 28) + " " + (color[1] + 15), "tick 3");
        assertTrue(screen().contains("Цвет команды"));
        // Toggling the option that contains занимать чанки saves at once.
        click("занимать чанки");
        assertTrue(screen().contains("Настройка сохранена"));
        click("Распустить команду");
        click("Точно распустить?");
        assertTrue(screen().contains("Вы не в команде."));
        close();
    }

    @Test
    @Order(4)
    void addsAndRemovesFakes() {
        // Claims Dev's current chunk, so the mechanisms lists have a claim, and test 5 counts 1
        // chunk.
        run("/claim", "tick 2");
        team();
        click("Механизмы");
        int[] known = at("Известные:");
        int[] ic2 = null;
        // Keeps the y of the row ending in [IC2]; clicking at x 232 adds it to the whole-claim
        // list, which then has 1 entry.
        for (String l : screen().split("\n")) if (l.endsWith("[IC2]")) ic2 = new int[]{0, Integer.parseInt(l.split(" ")[1])};
        run("click 232 " + (ic2[1] + 3), "tick 3");
        assertTrue(screen().contains("Во всём привате (1):"));
        int[] row = at("[IC2]");
        // The first [IC2] text found is now less than 20 px below Известные:; clicking it at x 230
        // removes it, and the count returns to 0.
        assertTrue(row[1] < known[1] + 20);
        run("click 230 " + (row[1] + 3), "tick 3");
        assertTrue(screen().contains("Во всём привате (0):"));
        // The per-chunk list of the selected own chunk.
        close();
        // The fixed point selects Dev's claimed chunk, so the Чанки tab lists one chunk.
        run("/claims", "tick 3", "click 135 120", "tick 2");
        click("Команда");
        click("Механизмы");
        click("Чанки (1)");
        int[] golem = null;
        for (String l : screen().split("\n")) if (l.endsWith("[Golem]")) golem = new int[]{0, Integer.parseInt(l.split(" ")[1])};
        // Allowing Golem in that chunk fills the per-chunk list with one entry.
        run("click 232 " + (golem[1] + 3), "tick 3");
        assertTrue(screen().contains("Разрешён в чанках (1):"));
        close();
    }

    @Test
    @Order(5)
    void showsBalanceAndBuysChunks() {
        team();
        click("Лимит: 1 / 16");
        assertTrue(screen().contains("У вас: 850 фаников"));
        // The pack costs 500 for 8 chunks: 850 - 500 = 350, and the limit becomes 16 + 8 = 24.
        click("Купить пакет за 500");
        confirm("Купить");
        String s = screen();
        assertTrue(s.contains("Куплено: +8 чанков") && s.contains("Лимит: 1 / 24") && s.contains("У вас: 350 фаников"), s);
        // A single chunk is refused with сайт недоступен, and close then leaves the window.
        click("Купить 1 чанк за 10");
        confirm("Купить");
        assertTrue(screen().contains("сайт недоступен"));
        close();
    }

    @Test
    @Order(6)
    void showsThePartyAndPlacesItsPanel() throws Exception {
        // The 25 ticks let the party and voice state arrive before the HUD is read.
        run("/team create Delta", "tick 2", "/team invite Bob", "tick 2", "as Bob /team accept Delta", "tick 25");
        String hud = run("hud");
        // The server put Dev into the team's voice group, so Plasmo's own group line is hidden.
        assertTrue(hud.contains("Bob") && !hud.contains("Голосовая группа"), hud);
        team();
        assertTrue(screen().contains("Голос"));
        click("HUD");
        String s = screen();
        // The HUD button opens the panel's placement screen.
        assertTrue(s.startsWith("screen: su.fm.fineclaims.client.GuiPartyHud"), s);
        int[] bob = at("Bob");
        // Drags from Bob's label by 60, 40 and releases; one wheel notch over the panel enlarges
        // it to 1.1.
        run("drag " + bob[0] + " " + bob[1], "tick", "drag " + (bob[0] + 60) + " " + (bob[1] + 40), "tick",
                "release " + (bob[0] + 60) + " " + (bob[1] + 40), "tick 2", "wheel 1", "tick 2");
        String cfg = new String(Files.readAllBytes(new File("config/finehub/fineclaims/fineclaims.cfg").toPath()),
                StandardCharsets.UTF_8);
        // moved, and made larger by the wheel over it
        assertTrue(!cfg.contains("D:hudX=0.0\n") && cfg.contains("D:hudScale=1.1"), cfg);
        // The toggle key hides the panel and says so.
        close();
        // H is the key bound in start's options.txt.
        run("press H");
        hud = run("tick 2", "hud");
        // Matching Bob with a leading space and at a line's end checks for the panel's member
        // line.
        assertTrue(hud.contains("Панель команды: скрыта") && !hud.contains(" Bob\n"), hud);
        // Leadership goes to Bob on a second click of his crown chip.
        team();
        // Two clicks on the chip at 358 make Bob head, and Dev becomes an officer.
        chip("Bob", 358);
        String s2 = screen();
        assertTrue(s2.contains("Глава команды теперь") && s2.contains("вы офицер"), s2);
        close();
    }
}

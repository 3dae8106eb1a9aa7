/*
 * Tests the players section with Bob online: switching requests off and on, calling everyone, the
 * auto-accept list and its file, team-mates through FineClaims teams, sending /tpa and /tpahere,
 * and answering Bob's requests. The tests run in order on a shared game with Dev's spot at 5 64 5
 * and Bob's at 40 64 0. Each test puts them back there so the next can tell from positions whether
 * a teleport happened.
 */
package su.fm.fineteleport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.fm.fineteleport.Window.click;
import static su.fm.fineteleport.Window.run;
import static su.fm.fineteleport.Window.screen;
import static su.fm.fineteleport.Window.shown;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;

/** teleport requests of Essentials with another player online, and auto-accept. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayersTest {
    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        Window.noGaps();
        Window.host = Game.start(dir, "player=Dev");
        run("op Dev");
        run("join Bob");
        run("op Bob");
        run("as Bob /tp 40 64 0");
        run("/tp 5 64 5");
        // The section is opened once here; the tests scroll within it, open drawers or reopen the
        // window.
        Window.open();
        click("Игроки");
    }

    /** His auto-accept book, autoaccept/<uuid>.txt. */
    static String book() throws Exception {
        // The file name is the name-based UUID that offline-mode servers derive from
        // "OfflinePlayer:" plus the name, so it matches Dev's player id.
        return new String(Files.readAllBytes(new File("config/finehub/fineteleport/autoaccept/"
                + UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)) + ".txt").toPath()),
                StandardCharsets.UTF_8);
    }

    @AfterAll
    static void stop() {
        run("quit");
    }

    /** Requests to him turned off (Bob's /tpa refused) and on again; everybody called, Bob comes. */
    @Test
    @Order(1)
    void toggleAndCallAll() {
        // While requests are off, Bob's /tpa is refused with a chat message. Once they are back
        // on, four wheel steps scroll to the call-all button, which needs a confirmation and
        // brings Bob to Dev when he accepts.
        click("Не принимаю");
        assertTrue(shown().contains("Запросы на телепорт к вам больше не принимаются."), shown());
        run("as Bob /tpa Dev");
        assertTrue(run("chat Bob").contains("takes no teleport requests."));
        click("Принимаю");
        assertTrue(shown().contains("Запросы на телепорт к вам снова принимаются."), shown());
        Window.wheel("Запросы на телепорт", -4);
        click("Позвать всех к себе");
        click("Точно позвать всех?");
        assertTrue(shown().contains("Всем игрокам отправлен запрос прийти к вам."), shown());
        run("as Bob /tpaccept");
        assertArrayEquals(new double[] {5, 64, 5}, Window.pos("Bob"));
        // Bob goes back to 40 64 0 so the next test can detect his teleport.
        run("as Bob /tp 40 64 0");
    }

    /** Bob put on the auto-accept list: his /tpa is accepted on the tick; off the list his next one is a card. */
    @Test
    @Order(2)
    void autoAcceptOrCard() throws Exception {
        // Adding Bob writes his name as the book's last line. His /tpa is then accepted within
        // eight ticks, with a chat note to each side.
        Window.wheel("Запросы на телепорт", -4);
        Window.drawer("Настроить автопринятие");
        Window.clickLast("Добавить", "Bob");
        assertTrue(shown().contains("Bob: запросы от него принимаются автоматически."), shown());
        assertTrue(book().endsWith("\nBob\n"), book());
        run("as Bob /tpa Dev");
        run("tick 8");
        assertArrayEquals(new double[] {5, 64, 5}, Window.pos("Bob"));
        assertTrue(run("chat").contains("Запрос Bob принят автоматически (в списке автопринятия)."));
        assertTrue(run("chat Bob").contains("Dev принимает ваши запросы автоматически."));

        // Once he is off the list, Bob's next /tpa shows a request card with yes and no and leaves
        // him in place. /tpdeny answers it so the later tests start with no open request.
        Window.clickCross("Bob");
        assertTrue(shown().contains("Bob убран из автопринятия."), shown());
        Window.closeDrawer("Автопринятие");
        run("as Bob /tp 40 64 0");
        run("as Bob /tpa Dev");
        run("tick 8");
        run("wait 0.5");
        assertTrue(shown().contains("Запрос Bob хочет переместиться к вам Да Нет"), shown());
        assertArrayEquals(new double[] {40, 64, 0}, Window.pos("Bob"));
        run("/tpdeny");
    }

    /** With "И приглашения «к себе»" ticked, the /tpahere of a listed player takes him there at once. */
    @Test
    @Order(3)
    void autoAcceptHere() throws Exception {
        Window.wheel("Запросы на телепорт", -4);
        Window.drawer("Настроить автопринятие");
        Window.clickLast("Добавить", "Bob");
        // The extra box applies the list to /tpahere as well. The book now starts with its header
        // and stores mates=false and here=true before the names, and Bob's call moves Dev to 40 64
        // 0.
        Window.clickLast("И приглашения «к себе»", null);
        assertTrue(shown().contains("Автопринятие действует и на «позвать к себе»."), shown());
        assertTrue(book().startsWith("# Dev - auto-accept of FineTeleport"));
        assertTrue(book().contains("\nmates=false\nhere=true\nBob\n"), book());
        run("as Bob /tpahere Dev");
        run("tick 8");
        assertArrayEquals(new double[] {40, 64, 0}, Window.pos("Dev"));
        // Bob leaves the list and Dev returns to 5 64 5, so in the next test an automatic accept
        // can only come from the team rule.
        Window.clickCross("Bob");
        Window.closeDrawer("Автопринятие");
        run("/tp 5 64 5");
    }

    /** With "От всех тиммейтов" ticked, the /tpa of his team-mate in FineClaims is accepted on the tick. */
    @Test
    @Order(4)
    void mates() throws Exception {
        // Dev creates the team Crew and invites Bob, whose acceptance makes them team-mates.
        run("/team create Crew");
        run("tick 3");
        run("/team invite Bob");
        run("tick 3");
        run("as Bob /team accept Crew");
        Window.wheel("Запросы на телепорт", -4);
        Window.drawer("Настроить автопринятие");
        // Ticking team-mates stores mates=true, and Bob's /tpa is accepted as a team-mate's. The
        // box is then unticked so the rule is off for the remaining tests.
        Window.clickLast("От всех тиммейтов", null);
        assertTrue(shown().contains("Запросы тиммейтов принимаются автоматически."), shown());
        assertTrue(book().contains("\nmates=true\n"), book());
        run("as Bob /tpa Dev");
        run("tick 8");
        assertArrayEquals(new double[] {5, 64, 5}, Window.pos("Bob"));
        assertTrue(run("chat").contains("Запрос Bob принят автоматически (тиммейт)."));
        Window.clickLast("От всех тиммейтов", null);
        Window.closeDrawer("Автопринятие");
        run("as Bob /tp 40 64 0");
    }

    /** He asks to go to Bob (/tpa) and calls Bob to him (/tpahere); Bob accepts each. */
    @Test
    @Order(5)
    void tpaAndTpahere() {
        // Each request shows the 120-second wait. Bob's /tpaccept moves Dev to Bob for the /tpa
        // and Bob to Dev for the /tpahere, and Dev goes back to 5 64 5 between the two.
        click("Bob");
        click("Попроситься к игроку");
        assertTrue(shown().contains("Запрос отправлен: Bob. Ждём ответа (120 с)."), shown());
        run("as Bob /tpaccept");
        assertArrayEquals(new double[] {40, 64, 0}, Window.pos("Dev"));
        run("/tp 5 64 5");
        click("Позвать к себе");
        assertTrue(shown().contains("Bob позван к вам. Ждём ответа (120 с)."), shown());
        run("as Bob /tpaccept");
        assertArrayEquals(new double[] {5, 64, 5}, Window.pos("Bob"));
    }

    /** Bob's requests to him accepted and refused in the band. */
    @Test
    @Order(6)
    void answerAndDeny() {
        // Bob is moved away first because the previous test left him at Dev's spot. Reopening the
        // window makes the request band show Bob's /tpa.
        run("as Bob /tp 40 64 0");
        run("as Bob /tpa Dev");
        Window.reopen();
        click("Принять");
        assertTrue(shown().contains("Запрос Bob принят."), shown());
        assertArrayEquals(new double[] {5, 64, 5}, Window.pos("Bob"));
        // The refusal reaches Bob as Essentials' own message, with its formatting code between the
        // name and the text.
        run("as Bob /tpa Dev");
        Window.reopen();
        click("Отклонить");
        assertTrue(shown().contains("Запрос Bob отклонён."), shown());
        assertTrue(run("chat Bob").contains("Dev\u00a76 refused your teleport request."));
    }
}

package su.fm.fineteleport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.fm.fineteleport.Window.click;
import static su.fm.fineteleport.Window.drawer;
import static su.fm.fineteleport.Window.run;
import static su.fm.fineteleport.Window.screen;
import static su.fm.fineteleport.Window.shown;
import static su.fm.fineteleport.Window.type;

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

/** the warps of MyWarp from the window, the stars and the recent warps. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WarpsTest {
    static final String DEV = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)).toString();

    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        Window.noGaps();
        Window.host = Game.start(dir, "player=Dev");
        run("op Dev");
        run("join Bob");
        run("op Bob");
        run("as Bob /tp 40 64 0");
        run("as Bob /warp create hub");
        run("as Bob /tp -30 70 12");
        run("as Bob /warp create far");
        run("/tp 5 64 5");
    }

    @AfterAll
    static void stop() {
        run("quit");
    }

    static String file(String folder) throws Exception {
        return new String(Files.readAllBytes(new File("config/finehub/fineteleport/" + folder + "/" + DEV + ".txt").toPath()),
                StandardCharsets.UTF_8);
    }

    /** A double click on a warp goes there and closes the window; the warp is the first recent one, also after a typed /warp. */
    @Test
    @Order(1)
    void goAndRecent() throws Exception {
        Window.open();
        click("hub");
        click("hub");
        assertTrue(screen().startsWith("screen: none"), screen());
        assertArrayEquals(new double[] {40, 64, 0}, Window.pos("Dev"));
        assertTrue(file("recent").contains("\thub"), file("recent"));

        run("/warp far");
        run("tick 3");
        assertArrayEquals(new double[] {-30, 70, 12}, Window.pos("Dev"));
        assertTrue(file("recent").matches("(?s).*\tfar\n.*\thub\n"), file("recent"));
        Window.open();
        Window.at("far", "Недавние", false);
        Window.at("hub", "Недавние", false);
    }

    /** A new private warp from the drawer where he stands; a name MyWarp would read as a flag is refused. */
    @Test
    @Order(2)
    void create() {
        run("/tp 5 64 5");
        drawer("+ Новый варп");
        type("-bad");
        click("Создать здесь");
        assertTrue(screen().contains("60606a Создать здесь"));
        assertTrue(shown().contains("Имя не должно начинаться с «-»"), shown());
        Window.clickEnd("-bad");
        for (int i = 0; i < 4; i++) run("press BACK");
        type("base");
        Window.clickLast("Приватный", null);
        click("Создать здесь");
        assertTrue(shown().contains("Варп «base» создан (приватный)."), shown());
    }

    /** His new warp made public and private again. */
    @Test
    @Order(3)
    void publicAndPrivate() {
        run("wait 0.3");
        click("Публичный");
        assertTrue(shown().contains("Варп «base» теперь публичный."), shown());
        click("Приватный");
        assertTrue(shown().contains("Варп «base» теперь приватный."), shown());
    }

    /** A welcome set in its drawer greets the next visitor. */
    @Test
    @Order(4)
    void welcome() {
        drawer("Приветствие");
        type("Hi %player%!");
        Window.clickLast("Сохранить", null);
        assertTrue(shown().contains("Приветствие варпа «base» сохранено."), shown());
        run("as Bob /warp base");
        assertTrue(run("chat Bob").contains("Hi Bob!"));
        Window.closeDrawer("Приветствие");
    }

    /** A player and a group invited to the private warp, the player uninvited again. */
    @Test
    @Order(5)
    void inviteAndUninvite() {
        drawer("Доступ");
        Window.clickLast("Позвать", "Bob");
        assertTrue(shown().contains("Bob приглашён на «base»."), shown());
        Window.clickLast("Позвать", "default");
        assertTrue(shown().contains("Группа default приглашена на «base»."), shown());
        Window.clickCross("Bob");
        assertTrue(shown().contains("Bob больше не приглашён на «base»."), shown());
        Window.closeDrawer("Доступ к варпу");
    }

    /** Moved to where he stands, after the second click that confirms it. */
    @Test
    @Order(6)
    void moveHere() {
        run("/tp 7 64 9");
        Window.wheel("Управление", -3);
        click("Перенести");
        click("Точно сюда?");
        assertTrue(shown().contains("Варп «base» перенесён сюда."), shown());
        Window.at("world: 7 64 9");
    }

    /** The compass pointed at the warp and back at the spawn. */
    @Test
    @Order(7)
    void compass() {
        click("Компас");
        assertTrue(shown().contains("Компас указывает на «base»."), shown());
        click("Сбросить");
        assertTrue(shown().contains("Компас снова указывает на спавн."), shown());
    }

    /** Another player sent to the warp from its drawer. */
    @Test
    @Order(8)
    void sendPlayer() {
        drawer("Отправить игрока");
        type("Bob");
        Window.clickLast("Отправить", "Bob");
        assertTrue(shown().contains("Bob отправлен на «base»."), shown());
        assertArrayEquals(new double[] {7, 64, 9}, Window.pos("Bob"));
        Window.closeDrawer("Отправить игрока");
    }

    /** His warp offered to Bob, who takes it; a warp Bob offers him taken in the window. */
    @Test
    @Order(9)
    void giveAndAccept() {
        drawer("Передать");
        Window.clickLast("ник игрока", null);
        type("Bob");
        Window.clickLast("Передать", null);
        Window.clickLast("Точно отдать Bob?", null);
        assertTrue(shown().contains("Bob получил предложение взять «base»"), shown());
        Window.closeDrawer("Передать варп");
        run("as Bob /warp accept");
        Window.open();
        Window.at("владелец Bob");

        run("as Bob /warp give Dev hub");
        Window.open();
        assertTrue(shown().contains("Bob предлагает вам варп «hub»"), shown());
        click("Принять");
        assertTrue(shown().contains("Варп «hub» теперь ваш."), shown());
        Window.at("ваш варп");
    }

    /** Deleted after the second click that confirms it. */
    @Test
    @Order(10)
    void delete() {
        click("base");
        Window.wheel("Управление", -4);
        click("Удалить");
        click("Точно удалить «base»?");
        assertTrue(shown().contains("Варп «base» удалён."), shown());
        assertFalse(screen().contains(" base\n"), screen());
    }

    /** Stars put on and off a warp are kept in favorites/<uuid>.txt. */
    @Test
    @Order(11)
    void stars() throws Exception {
        Window.star("hub");
        assertTrue(file("favorites").contains("\nw:hub"), file("favorites"));
        Window.at("Избранные 1");
        Window.star("far");
        Window.star("hub");
        assertTrue(file("favorites").endsWith("\nw:far\n"), file("favorites"));
    }
}

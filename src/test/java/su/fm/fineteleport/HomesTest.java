/*
 * Exercises the homes section in a game where Dev and Bob are operators, Bob has a public home at
 * 40 64 0, and Dev stands at 5 64 5 with the section already open. The three tests run in order on
 * shared state. Dev's home, set and moved in the first test, is used by the second and deleted in
 * the third. Bob's public home is what the third test visits and clears.
 */
package su.fm.fineteleport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.fm.fineteleport.Window.click;
import static su.fm.fineteleport.Window.run;
import static su.fm.fineteleport.Window.screen;
import static su.fm.fineteleport.Window.shown;

import java.io.File;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;

/** the homes of MyHome from the window. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HomesTest {
    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        Window.noGaps();
        Window.host = Game.start(dir, "player=Dev");
        run("op Dev");
        run("join Bob");
        run("op Bob");
        run("as Bob /tp 40 64 0");
        run("as Bob /home set");
        run("as Bob /home public");
        run("/tp 5 64 5");
        Window.open();
        click("Дома");
    }

    @AfterAll
    static void stop() {
        run("quit");
    }

    /** His home set where he stands, moved, and gone to from elsewhere. */
    @Test
    @Order(1)
    void setMoveAndGo() {
        // The home is set at 5 64 5 and then moved to 9 64 -3 behind a confirmation. Going home
        // from 5 64 5 must therefore land at the moved spot and close the window.
        click("Установить дом здесь");
        assertTrue(shown().contains("Дом установлен здесь."), shown());
        run("/tp 9 64 -3");
        click("Перенести");
        click("Точно сюда?");
        assertTrue(shown().contains("Дом перенесён сюда."), shown());
        Window.at("world: 9 64 -3");
        run("/tp 5 64 5");
        click("Домой");
        assertTrue(screen().startsWith("screen: none"), screen());
        assertArrayEquals(new double[] {9, 64, -3}, Window.pos("Dev"));
    }

    /** Public and private; a player invited and uninvited in the access drawer; the compass. */
    @Test
    @Order(2)
    void accessAndCompass() {
        // Going home closed the window, so it is reopened first. The access drawer is closed again
        // before the compass button is clicked.
        Window.open();
        click("Публичный");
        assertTrue(shown().contains("Дом теперь общедоступный."), shown());
        click("Приватный");
        assertTrue(shown().contains("Дом теперь приватный."), shown());
        Window.drawer("Доступ");
        Window.clickLast("Позвать", "Bob");
        assertTrue(shown().contains("Bob приглашён в ваш дом."), shown());
        Window.clickCross("Bob");
        assertTrue(shown().contains("Bob больше не приглашён в ваш дом."), shown());
        Window.closeDrawer("Доступ к дому");
        click("Компас на дом");
        assertTrue(shown().contains("Компас указывает на ваш дом."), shown());
    }

    /** Another player's public home visited; the staff clear it; his own deleted. */
    @Test
    @Order(3)
    void visitClearAndDelete() {
        // Bob is listed because start() made his home public. Dev, an operator, can remove it with
        // the staff button and its confirmation, and deleting his own home leaves the not-set
        // label.
        click("Bob");
        Window.clickLast("Телепорт", null);
        assertArrayEquals(new double[] {40, 64, 0}, Window.pos("Dev"));
        Window.open();
        click("Bob");
        click("Удалить дом (персонал)");
        click("Точно удалить дом?");
        assertTrue(shown().contains("Дом игрока Bob удалён."), shown());
        click("Мой дом world: 9 64 -3");
        click("Удалить");
        click("Точно?");
        assertTrue(shown().contains("Дом удалён."), shown());
        Window.at("Мой дом - не установлен");
    }
}

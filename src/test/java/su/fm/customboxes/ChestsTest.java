/*
 * Checks the reward window's box section when no basket is set up. The server API reports whether
 * the section is on and which kinds it shows, and the client API opens the window on a kind. Box
 * tooltips tell whether a key is needed and how many openings remain today, and with Shift they
 * show drop chances. The drop history lists the player's own and everyone's openings. The tests
 * share one host and run in @Order, each continuing from the screen and inventories the last one
 * left.
 */
package su.fm.customboxes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.fm.customboxes.Boxes.DIR;
import static su.fm.customboxes.Boxes.click;
import static su.fm.customboxes.Boxes.read;

import java.io.File;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;
import standin.Host;
import su.fm.customboxes.api.Chests;
import su.fm.customboxes.api.ChestsServer;

/** The «Ларцы» section of the rewards window without a basket: the API, the box tooltips, the drop history. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChestsTest {
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        Game.write(DIR + "CustomBoxes/Vote.json", "{\"itemname\": \"Vote box\", \"invSlotsMin\": 1, \"items\": [{\"itemstack\": "
                + "{\"item\": \"minecraft:diamond\"}, \"min\": 2, \"max\": 2}, {\"itemstack\": {\"item\": \"minecraft:emerald\"}, \"weight\": 3}]}");
        Game.write(DIR + "CustomBoxes/Gold.json", "{\"itemname\": \"Gold box\", \"needkey\": true, \"invSlotsMin\": 1, \"items\": "
                + "[{\"itemstack\": {\"item\": \"minecraft:gold_ingot\"}, \"min\": 3, \"max\": 3}]}");
        // section=on turns the section on with no basket configured.
        Game.write(DIR + "CustomBoxes.cfg", "general {\n    I:openEveryMs=0\n}\nrewards {\n    S:section=on\n}\n");
        host = Game.start(dir, "player=Dev", "bukkit=false", Game.only("CustomBoxes", "dailyrewards"));
        assertEquals("", host.runAll("tick 3", "join Bob"));
        // Dev ends with 2 Vote and 1 Gold, Bob with 1 Vote. These commands come after Bob has
        // joined.
        host.runAll("console boxes give Dev Vote 2", "console boxes give Dev Gold", "console boxes give Bob Vote");
    }

    @AfterAll
    static void quit() {
        host.run("quit");
    }

    @Test
    @Order(1)
    void theApiTellsTheSectionAndOpensTheWindowOnAKind() throws Exception {
        // inRewards matches "vote" to the kind Vote, so the lookup ignores case; an unknown kind
        // gives false.
        assertTrue(ChestsServer.sectionOn() && ChestsServer.inRewards("vote"));
        assertFalse(ChestsServer.inRewards("Nope"));
        assertTrue(Chests.available());
        assertTrue(Chests.open("Vote"));
        assertEquals("", host.runAll("tick 5", "wait 0.5"));
        String screen = host.run("screen");
        // Vote needs no key, so required keys read 0, and with no basket the basket count is 0.
        assertTrue(screen.startsWith("screen: ru.lorlano.dailyrewards.client.gui.GuiDaily\n") && screen.contains(" e8ecef Vote box\n")
                && screen.contains(" В корзине: 0, в инвентаре: 2\n") && screen.contains(" Требуемых ключей: 0\n"), screen);
    }

    @Test
    @Order(2)
    void aBoxTooltipTellsTheKeyTheLimitAndWithShiftTheChances() throws Exception {
        // Clicking the Gold entry selects it; its inventory count reads 1.
        assertEquals("", click(host, "Gold box") + host.run("tick 2"));
        String screen = host.run("screen");
        assertTrue(screen.contains(" В корзине: 0, в инвентаре: 1\n") && screen.contains(" ffffff Gold box\n")
                && screen.contains(" ffffff Открывается ключом\n") && screen.contains(" ffffff Сегодня можно открыть ещё: 20\n")
                && screen.contains(" ffffff Shift — содержимое (1)\n") && screen.contains(" ffffff ПКМ — открыть\n"), screen);

        // the Vote boxes in the inventory's first hotbar slot, Shift held over them
        assertEquals("", host.runAll("press ESCAPE", "tick 2", "press E", "tick 2", "click 133 187", "down LSHIFT", "tick 2"));
        screen = host.run("screen");
        // Shift is released before the asserts, so a failed check does not leave it held for the
        // next tests.
        assertEquals("", host.runAll("up LSHIFT", "tick"));
        assertTrue(screen.startsWith("screen: net.minecraft.client.gui.inventory.GuiInventory\n"), screen);
        assertTrue(screen.contains(" ffffff Может выпасть:\n") && !screen.contains("Открывается ключом"), screen);
        int emerald = screen.indexOf(" ffffff ● Emerald  75%\n"), diamond = screen.indexOf(" ffffff ● Diamond x2  25%\n");
        // Chances are listed from most to least likely, so the emerald comes before the diamond.
        assertTrue(emerald > 0 && diamond > emerald, screen);
    }

    @Test
    @Order(3)
    void theDropHistoryShowsMineAndEverybodysOpenings() throws Exception {
        assertEquals("", host.runAll("press ESCAPE", "tick 2", "hold Dev 0", "use", "tick 2", "press SPACE", "tick 2", "press ESCAPE",
                "use Bob", "leave Bob", "tick 3"));
        assertTrue(Chests.open("Vote"));
        assertEquals("", host.runAll("tick 5", "wait 0.5") + click(host, "История") + host.runAll("tick 5", "wait 0.3"));
        String screen = host.run("screen");
        // A split length of 2 means "только что" appears exactly once, for Dev's own opening;
        // Bob's is not in this tab.
        assertTrue(screen.contains(" История дропа\n") && screen.split("только что").length == 2
                && !screen.contains("Bob"), screen);
        assertEquals("", host.run("wait 0.3") + click(host, "Все") + host.runAll("tick 5", "wait 0.3"));
        screen = host.run("screen");
        // The "Все" tab lists both openings and marks Dev's with "(вы)".
        assertTrue(screen.contains(" Vote box, Dev (вы)\n") && screen.contains(" Vote box, Bob\n"), screen);

        assertEquals("", host.run("tick 200"));
        String file = "";
        // Polls up to 50 times at 50 ms until the file on disk includes Bob's opening too.
        for (int i = 0; i < 50 && !file.contains("Bob"); i++, Thread.sleep(50))
            if (new File(DIR + "CustomBoxes-history.json").isFile()) file = read(DIR + "CustomBoxes-history.json");
        assertTrue(file.contains("\"p\":\"Dev\"") && file.contains("\"p\":\"Bob\""), file);
    }
}

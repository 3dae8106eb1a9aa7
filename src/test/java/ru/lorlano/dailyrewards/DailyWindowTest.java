/*
 * Walks the player's side of daily rewards in one game run: the files written on first start, the
 * record and hint left by the login roll, the window that key N opens, the auto-claim toggle, and
 * a spin that ends with the item claimed. The tests share one host and run in their Order, and
 * later ones depend on earlier ones. The record edited in the third test is what the window shows,
 * and the reward rolled at login is the one claimed in the fifth.
 */
package ru.lorlano.dailyrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;
import standin.Host;

/** The player's own path: first start, login roll and hint, key N, the Авто toggle, spin and claim. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DailyWindowTest {
    static Host host;


    /**
     * All of the mod's files sit under config/finehub/dailyrewards inside the working folder,
     * which start has emptied.
     */
    static File file(String name) {
        return new File("config/finehub/dailyrewards", name);
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    @BeforeAll
    static void start() throws Exception {
        host = Game.start("player=Dev", "bukkit=false", Game.only("dailyrewards", "finenotifications"));
        assertEquals("", host.run("tick 3"));
    }

    @AfterAll
    static void quit() {
        host.run("quit");
    }

    @Test
    @Order(1)
    void firstStartWritesConfigsAndRewardDays() throws Exception {
        // The defaults are checked as written to disk: seven reward days, 108 as the EXTREMLY
        // bound, and opening on the first section.
        String cfg = read("config.cfg");
        assertTrue(cfg.contains("I:rewardsCount=7") && cfg.contains("I:extremlyMinBoundRarity=108") && cfg.contains("S:openOn=first"), cfg);
        assertTrue(read("client_config.cfg").contains("S:checker=yeah"));
        // Each of the seven days gets the same example: one COMMON group holding a chest named
        // Example chest.
        for (int day = 1; day <= 7; day++) {
            String json = read("rewards/Day-" + day + ".json");
            assertTrue(json.contains("\"rarity\": \"COMMON\"") && json.contains("\"id\": \"minecraft:chest\"") && json.contains("Example chest"), json);
        }
    }

    @Test
    @Order(2)
    void loginRollsSavesTheRecordAndShowsTheHint() throws Exception {
        String record = read("players/Dev.json");
        assertTrue(record.contains("\"dayIterator\": 1"), record);
        // Today is the day of the year from Calendar in the JVM's default time zone. The check
        // therefore assumes the date has not changed between login and this line.
        assertTrue(record.contains("\"dayOfLastLogin\": " + Calendar.getInstance().get(Calendar.DAY_OF_YEAR)), record);
        assertTrue(record.contains("\"unclaimed\"") && record.contains("minecraft:chest"), record);
        host.run("wait 0.5"); // the toast slides in over real time
        String hud = host.run("hud");
        // The hint ends a line with the key N, and no screen is open, because auto-claim is off in
        // a new record.
        assertTrue(hud.contains("ждёт:") && hud.contains(" N\n"), hud);
        assertTrue(host.run("screen").startsWith("screen: none"));
    }

    @Test
    @Order(3)
    void keyNOpensTheWindowWithTheServersAnswer() throws Exception {
        // The server's record moves to day 4 after login; only the window's own request can bring that.
        Files.write(file("players/Dev.json").toPath(), read("players/Dev.json").replace("\"dayIterator\": 1", "\"dayIterator\": 4").getBytes(StandardCharsets.UTF_8));
        // The window's own request reaches the server within four ticks. The answer brings day 4
        // of 7, the waiting reward and the claim button.
        assertEquals("", host.run("key N") + host.run("tick 4"));
        String screen = host.run("screen");
        assertTrue(screen.startsWith("screen: ru.lorlano.dailyrewards.client.gui.GuiDaily"), screen);
        assertTrue(screen.contains("День 4 из 7") && screen.contains("Награда дня ждёт") && screen.contains("Получить"), screen);
    }

    @Test
    @Order(4)
    void autoToggleIsSavedAndShown() throws Exception {
        // The Авто toggle sits at (265, 32). Each click writes autoClaim to the record at once and
        // the label follows, so a second click brings it back to false.
        assertEquals("", host.run("wait 0.3") + host.run("click 265 32") + host.run("tick 4"));
        assertTrue(read("players/Dev.json").contains("\"autoClaim\": true"));
        assertTrue(host.run("screen").contains("Автополучение включено"));
        assertEquals("", host.run("click 265 32") + host.run("tick 4"));
        assertTrue(read("players/Dev.json").contains("\"autoClaim\": false"));
        assertTrue(host.run("screen").contains("Автополучение выключено"));
    }

    @Test
    @Order(5)
    void spinAndClaimPutsTheRewardInTheInventory() throws Exception {
        // The first SPACE starts the spin and offers a skip. The second jumps to the result and
        // claims it, which shows as the chat line, the label Получено: and the unclaimed field
        // gone from the record.
        assertEquals("", host.run("press SPACE") + host.run("tick"));
        assertTrue(host.run("screen").contains("Пробел — сразу результат"));
        assertEquals("", host.run("press SPACE") + host.run("tick 4"));
        assertEquals("§a» §7Ежедневная награда: [Example chest]\n", host.run("chat"));
        assertTrue(host.run("screen").contains("Получено:"));
        assertFalse(read("players/Dev.json").contains("\"unclaimed\""));
        int chests = 0;
        // Null slots are skipped and each stack named Example chest adds its field_77994_a. The
        // total must be exactly 1, the single claimed reward.
        for (ItemStack s : host.server.func_71203_ab().func_152612_a("Dev").field_71071_by.field_70462_a)
            if (s != null && s.func_82833_r().equals("Example chest")) chests += s.field_77994_a;
        assertEquals(1, chests);
    }
}

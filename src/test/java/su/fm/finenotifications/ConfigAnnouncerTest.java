/*
 * Starts one host without Bukkit on top of an old Notifications.cfg and checks, in order, the
 * generated server and client configs, the timed announcements and the /say relay. The tests share
 * host and cfg. The second test edits cfg on disk and reloads it, and the third fires a stop and a
 * start at the mod to check that the relay is not doubled. A shared run helper fails the test on
 * any "error:" output.
 */
package su.fm.finenotifications;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.fml.common.ModContainer;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppedEvent;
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

/** The config files, the take-over of Notifications 1.0, announcements and the /say relay without Bukkit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigAnnouncerTest {
    static Host host;
    static File cfg;

    static String run(String... lines) {
        String out = host.runAll(lines);
        assertFalse(out.contains("error:"), out);
        return out;
    }

    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        // The old file holds delay 2 and three lines: two with a type and seconds, and one with no
        // seconds.
        Game.write("config/Notifications.cfg", "general {\n    I:delay=2\n}\n\nmessages {\n    S:messages <\n"
                + "        I:3:First news\n        W:3:Second news\n        no seconds here\n     >\n}\n");
        host = Game.start(dir, "player=Dev", "bukkit=false");
        cfg = new File(dir, "config/finehub/finenotifications/finenotifications.cfg");
        // Dev is made an operator for /lpn, and Bob is the player refused /say later.
        run("op Dev", "join Bob");
    }

    @AfterAll
    static void stop() {
        host.run("quit");
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    @Order(1)
    void configFilesMadeAndOldAnnouncementsTakenOver() throws Exception {
        // The new file carries both old news lines, but its delay reads 5, not the old 2.
        String server = read(cfg);
        for (String part : new String[]{"announcements {", "relay {", "requests {", "icons {", "I:delay=5", "First news",
                "Second news", "B:relaySay=true", "I:maxQueued=8", "S:folder=finehub/icons"}) {
            assertTrue(server.contains(part), part);
        }
        String client = read(new File(cfg.getParentFile(), "finenotifications-client.cfg"));
        assertTrue(client.contains("general {") && client.contains("S:keyYes=Y") && client.contains("I:armMs=500"), client);
        // the line without seconds stays in the file but is no announcement
        assertTrue(run("/lpn reload", "tick 2", "chat").contains("конфиг перечитан, объявлений 2"));
    }

    @Test
    @Order(2)
    void announcementsComeInOrderEveryDelay() throws Exception {
        // Shuffle is turned off so the two announcements come in file order; the reload makes the
        // edit take effect.
        Files.write(cfg.toPath(), read(cfg).replace("B:shuffle=true", "B:shuffle=false").getBytes(StandardCharsets.UTF_8));
        run("/lpn reload", "tick 2");
        // 5 seconds are 100 ticks: in 200 ticks both come once, the first on top
        String hud = run("tick 200", "wait 0.3", "hud");
        assertTrue(hud.contains("First") && hud.contains("Second"), hud);
        assertTrue(hud.indexOf("First") < hud.indexOf("Second"), hud);
        assertTrue(hud.contains("Информация") && hud.contains("Объявление"), hud);
        // No " x2" means each announcement was shown only once in those 200 ticks.
        assertFalse(hud.contains(" x2"), hud);
    }

    @Test
    @Order(3)
    void sayRelayedOnceAlsoAfterARestart() throws Exception {
        run("wait 3.2");
        assertTrue(run("console say Hello everyone", "tick 3", "wait 0.3", "hud").contains("everyone"));
        // a player whom the command refuses is not relayed
        run("as Bob /say Quokka", "tick 3");
        assertTrue(run("chat Bob").contains("You do not have permission"));
        assertFalse(run("wait 0.3", "hud").contains("Quokka"));

        // Finds this mod's container and fires a stop and then a start at it, without restarting
        // the host. A doubled relay would show up as " x2" on the next /say.
        ModContainer mod = null;
        for (ModContainer m : host.mods.loaded()) if (m.getModId().equals(FineNotifications.MODID)) mod = m;
        host.mods.fire(mod, new FMLServerStoppedEvent());
        host.mods.fire(mod, new FMLServerStartingEvent(host.server));
        String hud = run("console say Only once", "tick 3", "wait 0.3", "hud");
        assertTrue(hud.contains("once"), hud);
        assertFalse(hud.contains(" x2"), hud);
    }
}

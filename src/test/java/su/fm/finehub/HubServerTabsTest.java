/*
 * Tests FineHub's tabs with only finehub, finekits and Personalize on. Before the host starts, the
 * setup sends FineHub logger messages into log, points finehub.debug at hub-debug.txt, overrides
 * the client's basket title and drops two icons of 16 and 300 pixels. The helpers read that debug
 * file (dump, line) and click a drawn rectangle's centre (click). The tests run in order on one
 * host and share its state: Dev is opped in the third test, which the /finehub reload of the
 * fourth needs, and the server tabs set there are what leaving and rejoining check.
 */
package su.fm.finehub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;
import standin.Host;
import su.fm.finehub.api.FineHubApi;

/**
 * The built-in tabs of the loaded mods, the server part's tabs (its config, /finehub, what it sends
 * and what the client makes of it) and the cleanup when the player leaves. FineKits and Personalize
 * are loaded, FineClaims and DailyRewards are not.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HubServerTabsTest {
    /**
     * The mods.off line for every other mod.
     */
    static final String OTHERS = Game.only("finehub", "finekits", "Personalize");
    /**
     * A thread-safe list, as log events can arrive from whichever thread logs.
     */
    static final List<String> log = new CopyOnWriteArrayList<String>();
    static Host host;
    static File debug;

    static String run(String... lines) {
        // Fails the test whenever the host prints "error:".
        String out = host.runAll(lines);
        assertFalse(out.contains("error:"), out);
        return out;
    }

    static String dump() throws Exception {
        // Waits 0.3 s so the hub has rewritten its debug file before it is read.
        run("wait 0.3");
        return new String(Files.readAllBytes(debug.toPath()), StandardCharsets.UTF_8);
    }

    static String line(String dump, String prefix) {
        // Returns the first line with the prefix; otherwise fails with the whole dump.
        for (String l : dump.split("\n")) if (l.startsWith(prefix)) return l;
        throw new AssertionError("no " + prefix + " in\n" + dump);
    }

    static void click(String prefix) throws Exception {
        // The line reads "prefix x y w h" and is clicked at its centre. For example, "tab status
        // 100 20 40 12" gives "click 120 26".
        String[] r = line(dump(), prefix + " ").substring(prefix.length() + 1).split(" ");
        run("click " + (Integer.parseInt(r[0]) + Integer.parseInt(r[2]) / 2) + " "
                + (Integer.parseInt(r[1]) + Integer.parseInt(r[3]) / 2), "tick");
    }

    static String file(String path) throws Exception {
        // Resolved against the host's folder.
        return new String(Files.readAllBytes(new File(host.dir, path).toPath()), StandardCharsets.UTF_8);
    }

    static byte[] png(int side) throws Exception {
        // A blank, fully transparent square PNG of the given side.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    @BeforeAll
    static void start() throws Exception {
        // The folder is emptied here once. Game.start(dir, ...) then uses it as it is, so the
        // files written below survive the start.
        File dir = Game.folder();
        debug = new File(dir, "hub-debug.txt");
        System.setProperty("finehub.debug", debug.getPath());
        // Collects each formatted message. It is started and attached before the host starts, so
        // the startup messages are caught too; addAppender needs the log4j core Logger, hence the
        // cast.
        AbstractAppender appender = new AbstractAppender("test", null, null, true, Property.EMPTY_ARRAY) {
            public void append(LogEvent e) {
                log.add(e.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        ((org.apache.logging.log4j.core.Logger) LogManager.getLogger("FineHub")).addAppender(appender);
        // The client's own basket title. It comes back once the server's tabs are cleared on
        // leaving.
        Game.write("config/finehub/finehub.cfg", "tabs {\n    S:basket.title=Моя корзина\n}\n");
        File icons = new File(dir, "config/finehub/icons");
        icons.mkdirs();
        // srv.png is the server tab icon of the fourth test. big.png at 300x300 is over the
        // 256x256 limit checked in the second.
        Files.write(new File(icons, "srv.png").toPath(), png(16));
        Files.write(new File(icons, "big.png").toPath(), png(300));
        host = Game.start(dir, "player=Dev", OTHERS);
        run("tick 5");
    }

    @AfterAll
    static void stop() {
        host.run("quit");
    }

    @Test
    @Order(1)
    void builtInTabsOnlyForLoadedModsAndTheBasketPlaceholder() throws Exception {
        String tabs = line(dump(), "tabs");
        // Tabs appear only for loaded mods, plus basket; claims, rewards, quests and notices stay
        // out.
        assertTrue(tabs.contains(" kits") && tabs.contains(" personalization") && tabs.contains(" basket"), tabs);
        for (String absent : new String[]{"claims", "rewards", "quests", "notices"})
            assertFalse(tabs.contains(" " + absent), tabs);
        // Opening basket through the API shows its placeholder, and the hub key closes it again.
        assertTrue(FineHubApi.open("basket"));
        String s = run("wait 0.3", "screen");
        assertTrue(s.contains("Корзина сайта") && s.contains(" скоро"), s);
        run("key key.finehub.open", "tick");
        assertTrue(run("screen").startsWith("screen: none"));
    }

    @Test
    @Order(2)
    void serverConfigSeededOnFirstStart() throws Exception {
        String cfg = file("config/finehub/finehub-server.cfg");
        // Every known tab gets a block in the seeded server config, even for mods that are not
        // loaded.
        for (String id : new String[]{"kits", "claims", "rewards", "quests", "notices", "personalization", "basket"})
            assertTrue(cfg.contains("    " + id + " {"), id + " in\n" + cfg);
        // the seeded options reach the client
        assertEquals("true", FineHubApi.serverOption("personalization", "legacyWindow"));
        // a bad id, a too long title and an icon too big are reported in the log
        Game.write("config/finehub/finehub-server.cfg", "tabs {\n    \"Bad Id\" {\n        S:title=x\n    }\n"
                + "    kits {\n        S:title=" + "Н".repeat(45) + "\n        S:icon=file:big.png\n    }\n}\n");
        // Cleared so that only this reload's messages are checked.
        log.clear();
        run("console finehub reload");
        assertTrue(log.contains("FineHub server: finehub-server.cfg: tabs.Bad Id: id - только латиница в нижнем "
                + "регистре, цифры, _ и -, до 24"), log.toString());
        assertTrue(log.contains("FineHub server: finehub-server.cfg: tabs.kits.title: длиннее 40 символов, обрезано"), log.toString());
        assertTrue(log.contains("FineHub server: finehub-server.cfg: tabs.kits.icon: big.png 300x300, можно до 256x256"),
                log.toString());
    }

    @Test
    @Order(3)
    void finehubCommandNeedsLevelTwo() {
        // Dev is not op yet, so /finehub is refused.
        run("/finehub status", "tick 3");
        assertTrue(run("chat").contains("You do not have permission to use this command."));
        run("op Dev", "/finehub status", "tick 3");
        String chat = run("chat");
        assertTrue(chat.contains("FineHub: рассылка включена, игроков с FineHub онлайн: 1") && chat.contains("kits"), chat);
        run("/finehub frobnicate", "tick 3");
        // An unknown sub-command answers with the usage.
        assertTrue(run("chat").contains("Usage: /finehub reload | status"));
    }

    @Test
    @Order(4)
    void serverTabsOverrideTheClientsAndRunTheirCommand() throws Exception {
        // Basket gets a new title, order and icon, kits and personalization are turned off, and a
        // new status tab runs /finehub status.
        Game.write("config/finehub/finehub-server.cfg", "tabs {\n"
                + "    basket {\n        S:title=Корзина сервера\n        I:order=5\n        S:icon=file:srv.png\n    }\n"
                + "    kits {\n        B:enabled=false\n    }\n"
                + "    personalization {\n        B:enabled=false\n    }\n"
                + "    status {\n        S:title=Статус\n        S:command=/finehub status\n    }\n}\n");
        run("/finehub reload", "tick 3");
        String chat = run("chat");
        assertTrue(chat.contains("FineHub: вкладки перечитаны (4), отправлены игрокам: 1"), chat);
        run("tick 3");
        String d = dump();
        // Only the enabled tabs remain, basket and then status.
        assertTrue(line(d, "tabs").equals("tabs basket status"), d);
        assertTrue(d.contains("basket=Корзина_сервера"), d);
        run("wait 0.4", "key key.finehub.open");
        d = dump();
        assertTrue(line(d, "tab basket").contains("icon=file_srv.png"), d);
        // drawn from the copy the server sent in its Icon message
        java.lang.reflect.Field files = Class.forName("su.fm.finehub.client.Icon").getDeclaredField("FILES");
        files.setAccessible(true);
        assertTrue(((java.util.Map<?, ?>) files.get(null)).get("server:srv.png") != null);
        // the server's own tab runs its command on the server, with no word from the client's commands
        click("tab status");
        run("tick 3");
        chat = run("chat");
        assertTrue(chat.contains("FineHub: рассылка включена, игроков с FineHub онлайн: 1") && !chat.contains("Unknown command"), chat);
        assertTrue(dump().contains("pending status"));
        // The hub key closes the hub again.
        run("key key.finehub.open", "tick");
    }

    @Test
    @Order(5)
    void leavingClearsBothSides() throws Exception {
        run("wait 0.4", "leave Dev", "tick 3");
        String d = dump();
        // After leaving, the client has dropped the server's tabs and shows its own basket title
        // again, and the server counts no FineHub player.
        assertTrue(d.contains("server hub=false tabs=false") && d.contains("basket=Моя_корзина"), d);
        assertTrue(run("console finehub status").contains("игроков с FineHub онлайн: 0"));
        // Logging back in makes the server send its tabs again.
        host.login();
        run("tick 5");
        assertTrue(run("console finehub status").contains("игроков с FineHub онлайн: 1"));
        assertTrue(dump().contains("basket=Корзина_сервера"));
    }

    @Test
    @Order(6)
    void helloWaitsForAModListThatComesAfterThePlayer() throws Exception {
        // Even when the mod list arrives late, the player is counted again.
        Game.joinWithTheModListLate(host);
        run("tick 5");
        assertTrue(run("console finehub status").contains("игроков с FineHub онлайн: 1"));
    }
}

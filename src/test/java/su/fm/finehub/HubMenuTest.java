/*
 * Drives the hub on a client through a Host, one ordered scenario per test, all sharing the game
 * that start launches. The helpers run Host script lines and fail on any "error:" output. They
 * read the debug dump the hub writes to the file named by the finehub.debug property, and they
 * click at coordinates taken from that dump or from a screen frame. The tests depend on @Order
 * because each leaves the screen closed or open as the next one expects. Order 3 logs Dev out and
 * back in, order 7 turns the HUD hint off, and order 9 turns "Esc opens the menu" off for the rest
 * of the run.
 */
package su.fm.finehub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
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
 * The hub on the client, driven through the host with the rail's input hook applied. The hub's own
 * bench switches are on: its self test (an IMC tab "IMC" whose command no mod takes, and an API tab
 * "Корзина API" with a window, two text fields and a badge of 3) and its debug dump, which tells
 * where the rail put its tabs and items.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HubMenuTest {
    static final String OTHERS = Game.only("finehub");
    /**
     * Set once in start and shared by every test; debug is the file the hub's dump goes to.
     */
    static Host host;
    static File debug;

    static String run(String... lines) {
        String out = host.runAll(lines);
        // Every script line's output is checked, so a failing line fails the test with the whole
        // output as its message.
        assertFalse(out.contains("error:"), out);
        return out;
    }

    static String screen() {
        // The short wait lets a frame be drawn before the screen is captured.
        return run("wait 0.3", "screen");
    }

    /** The hub's debug dump of the last frame. */
    static String dump() throws Exception {
        // Waits first so the file holds a fresh frame, then reads it whole as UTF-8 because the
        // titles are Cyrillic.
        run("wait 0.3");
        return new String(Files.readAllBytes(debug.toPath()), StandardCharsets.UTF_8);
    }

    /** Clicks the middle of what the dump places on a line "PREFIX x y w h ...". */
    static void click(String prefix) throws Exception {
        for (String line : dump().split("\n")) {
            // Matching the prefix plus a space keeps "tab mail" from also matching a longer id
            // such as "tab mailbox".
            if (!line.startsWith(prefix + " ")) continue;
            String[] r = line.substring(prefix.length() + 1).split(" ");
            // Clicks the centre, x + w/2 and y + h/2; for example "tab basket 0 40 26 20" gives
            // "click 13 50". The tick lets the click be handled before the caller looks again.
            run("click " + (Integer.parseInt(r[0]) + Integer.parseInt(r[2]) / 2) + " "
                    + (Integer.parseInt(r[1]) + Integer.parseInt(r[3]) / 2), "tick");
            return;
        }
        // The failure message re-reads the dump so it shows the current frame.
        throw new AssertionError("no " + prefix + " in\n" + dump());
    }

    /** Clicks a drawn text, from the "x y colour text" lines of a frame. */
    static void clickText(String frame, String text) {
        for (String line : frame.split("\n")) {
            // The split limit of 4 keeps spaces inside the drawn text in the last word.
            String[] w = line.split(" ", 4);
            if (w.length == 4 && w[3].startsWith(text)) {
                // Clicks 3 px right of and below the text's top-left corner, so that it lands
                // inside the text; "120 80 ffffff Done" gives "click 123 83".
                run("click " + (Integer.parseInt(w[0]) + 3) + " " + (Integer.parseInt(w[1]) + 3));
                return;
            }
        }
        throw new AssertionError("no " + text + " in\n" + frame);
    }

    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        debug = new File(dir, "hub-debug.txt");
        // Both properties are set before Game.start so that the hub is started with its debug dump
        // and self test on.
        System.setProperty("finehub.debug", debug.getPath());
        System.setProperty("finehub.selftest", "true");
        // the server part sends no tabs here, so the client's own are what the rail shows
        Game.write("config/finehub/finehub-server.cfg", "general {\n    B:enabled=false\n}\n");
        // The imctest icon names the cart.png written below, and basket.hudCount puts the API
        // tab's badge into the HUD hint that order 7 checks.
        Game.write("config/finehub/finehub.cfg", "tabs {\n    S:imctest.icon=file:cart.png\n    S:basket.hudCount=true\n}\n");
        // A 16x16 opaque red image; order 8 expects its texture to hold 16 * 16 = 256 pixels, the
        // first one 0xFFFF0000.
        BufferedImage red = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) red.setRGB(x, y, 0xFFFF0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        File icon = new File(dir, "config/finehub/icons/cart.png");
        icon.getParentFile().mkdirs();
        Files.write(icon.toPath(), png.toByteArray());
        host = Game.start(dir, "player=Dev", OTHERS);
        // A few ticks let the login settle before the first test.
        run("tick 5");
    }

    @AfterAll
    static void stop() {
        // Uses host.run rather than run, so the output of quit is not checked for errors.
        host.run("quit");
    }

    @Test
    @Order(1)
    void menuKeyOpensTheStartTabUnderTheRail() throws Exception {
        // The start tab here is the IMC tab, so the first frame shows its failure text next to
        // both rail titles.
        run("key key.finehub.open");
        // the first tab (IMC) names a command no mod takes: its window cannot open
        String s = screen();
        assertTrue(s.contains("Окно не открылось") && s.contains(" IMC") && s.contains(" Корзина API"), s);
        click("tab basket");
        s = screen();
        assertTrue(s.startsWith("screen: su.fm.finehub.client.SelfTest$Screen") && s.contains("Окно мода из API")
                && s.contains(" IMC") && s.contains(" Корзина API"), s);
        // the menu key closes it; the next press opens the start tab "last" again
        run("key key.finehub.open");
        assertTrue(screen().startsWith("screen: none"));
        run("wait 0.4", "key key.finehub.open");
        assertTrue(screen().contains("Окно мода из API"));
    }

    @Test
    @Order(2)
    void escInTheWorldOpensTheMenu() {
        // The menu is still open from order 1, so the key closes it and Esc in the world opens it
        // again on the last tab.
        run("key key.finehub.open", "wait 0.4", "press ESCAPE");
        assertTrue(screen().contains("Окно мода из API"));
    }

    @Test
    @Order(3)
    void railItemsAndMorePopup() throws Exception {
        // another mod's button on the pause menu, as mods add them
        PauseButton other = new PauseButton();
        // With the handler on the event bus, the pause menu gets button 42 "Карта", and the rail's
        // "more" popup lists it as "pitem button:42".
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(other);
        // The first press closes the menu left open by order 2, and the second opens it again.
        run("key key.finehub.open", "wait 0.4", "key key.finehub.open");
        click("tab imctest");
        assertTrue(screen().contains("Окно не открылось"));
        click("item more");
        String d = dump();
        assertTrue(d.contains("pitem button:42") && d.contains("label=Карта"), d);
        click("pitem button:42");
        // Pressing the popup entry must reach the mod's own ActionPerformedEvent handler exactly
        // once.
        assertEquals(1, other.pressed);
        click("item resume");
        assertTrue(screen().startsWith("screen: none"));
        // Unregistered here, so later tests see no extra button.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(other);
        // "Отключиться" leaves the server for the main menu
        run("wait 0.4", "key key.finehub.open");
        click("item quit");
        assertTrue(screen().startsWith("screen: net.minecraft.client.gui.GuiMainMenu"));
        // After the quit, the server side is expected to give null for Dev.
        assertEquals(null, host.server.func_71203_ab().func_152612_a("Dev"));
        // Logs back in so that the following tests have a world again.
        host.login();
        run("tick 5");
    }

    /** A mod that adds a button to the pause menu and counts its presses. */
    public static class PauseButton {
        int pressed;

        @cpw.mods.fml.common.eventhandler.SubscribeEvent
        public void init(net.minecraftforge.client.event.GuiScreenEvent.InitGuiEvent.Post e) {
            // Only the in-game pause menu gets the button.
            if (e.gui instanceof net.minecraft.client.gui.GuiIngameMenu)
                e.buttonList.add(new net.minecraft.client.gui.GuiButton(42, 10, 10, 80, 20, "Карта"));
        }

        @cpw.mods.fml.common.eventhandler.SubscribeEvent
        public void press(net.minecraftforge.client.event.GuiScreenEvent.ActionPerformedEvent.Post e) {
            // Counts only button 42, leaving the menu's own buttons out.
            if (e.button.field_146127_k == 42) pressed++;
        }
    }

    @Test
    @Order(4)
    void keysOverAShownScreen() throws Exception {
        run("key key.finehub.open");
        click("tab basket");
        assertTrue(screen().contains("Окно мода из API"));
        // Ctrl+Tab: after the last tab come the pause pages; Ctrl+Shift+Tab back
        run("press LCONTROL+TAB");
        assertTrue(screen().startsWith("screen: net.minecraft.client.gui.achievement.GuiAchievements"));
        run("press LCONTROL+LSHIFT+TAB");
        assertTrue(screen().contains("Окно мода из API"));
        // W steps back from the API tab to the IMC tab, and S steps forward again.
        run("press W");
        assertTrue(screen().contains("Окно не открылось"));
        run("press S");
        assertTrue(screen().contains("Окно мода из API"));
        // while a text field has the focus, W and S are its letters
        Minecraft mc = host.mc;
        // Clicks where the self test window puts a text field, then types "ws"; the frame must
        // still show the API window with " ws" in it, proving the letters went to the field rather
        // than switching tabs.
        run("click " + (mc.field_71462_r.field_146294_l / 2 - 100) + " " + (mc.field_71462_r.field_146295_m / 2 + 19), "type ws");
        String s = screen();
        assertTrue(s.contains("Окно мода из API") && s.contains(" ws"), s);
        // Esc on a page goes back to the tab
        click("item options");
        assertTrue(screen().startsWith("screen: net.minecraft.client.gui.GuiOptions"));
        run("press ESCAPE");
        assertTrue(screen().contains("Окно мода из API"));
        // The menu key closes the hub from a tab.
        run("key key.finehub.open");
        assertTrue(screen().startsWith("screen: none"));
    }

    @Test
    @Order(5)
    void pagesUnderTheFoldedRailAndOptionsSaved() throws Exception {
        File options = new File(host.dir, "options.txt");
        // Deleting options.txt makes its reappearance the proof of a save.
        options.delete();
        run("wait 0.4", "key key.finehub.open");
        click("item options");
        String d = dump();
        assertTrue(screen().startsWith("screen: net.minecraft.client.gui.GuiOptions"));
        // On a pause page the rail is folded to its compact form on the left.
        assertTrue(d.contains("page options") && d.contains("rail LEFT compact"), d);
        // Still not written while the options page is shown.
        assertFalse(options.exists());
        click("item mods");
        d = dump();
        assertTrue(screen().startsWith("screen: cpw.mods.fml.client.GuiModList"));
        // the mod list moved right of the folded rail
        assertTrue(d.contains("page mods") && d.contains(" left=26 "), d);
        click("item stats");
        assertTrue(screen().startsWith("screen: net.minecraft.client.gui.achievement.GuiStats"));
        assertTrue(dump().contains("page stats"));
        click("item achievements");
        assertTrue(screen().startsWith("screen: net.minecraft.client.gui.achievement.GuiAchievements"));
        assertFalse(options.exists());
        // Leaving the pages with the menu key, plus one tick, is what writes the options.
        run("key key.finehub.open", "tick");
        assertTrue(options.exists(), "the options are saved when the pages are left");
    }

    @Test
    @Order(6)
    void aTabScreenPausesAfterASecondAndAHalf() throws Exception {
        run("wait 0.4", "key key.finehub.open", "tick");
        // The dump's own 0.3 s wait means the screen has been open about 0.3 s here, so it is not
        // paused yet.
        assertTrue(dump().contains("paused false"));
        run("wait 1.4");
        // 1.4 s more plus the dump's 0.3 s is about 2.0 s, past the 1.5 s limit.
        assertTrue(dump().contains("paused true"));
        run("key key.finehub.open");
    }

    @Test
    @Order(7)
    void hudHintCountsWhatWaits() throws Exception {
        // Waits so that the HUD hint is drawn before it is read.
        run("wait 0.7");
        String hud = run("hud");
        // the API tab's badge of 3; the key is Esc while Esc opens the menu
        assertTrue(hud.contains(" Esc\n") && hud.contains(" Меню\n") && hud.contains(" 3\n"), hud);
        run("key key.finehub.open", "wait 0.7");
        // The hint is hidden while the menu is open and returns once it closes.
        assertFalse(run("hud").contains("Меню"));
        run("key key.finehub.open", "wait 0.7");
        assertTrue(run("hud").contains("Меню"));
        // the server turns the hint off for everyone
        Game.write("config/finehub/finehub-server.cfg", "general {\n    B:enabled=false\n    B:hud=false\n}\n");
        run("console finehub reload", "tick 3", "wait 0.7");
        assertFalse(run("hud").contains("Меню"));
    }

    @Test
    @Order(8)
    void localIconFileIsDrawn() throws Exception {
        run("key key.finehub.open");
        // The dump names the icon as "file_cart.png".
        assertTrue(dump().contains("tab imctest") && dump().contains("icon=file_cart.png"));
        // Icon's private static FILES map is read by reflection; the key "client:cart.png" is the
        // local copy loaded from the config icons folder.
        Field f = Class.forName("su.fm.finehub.client.Icon").getDeclaredField("FILES");
        f.setAccessible(true);
        DynamicTexture t = (DynamicTexture) ((Map<?, ?>) f.get(null)).get("client:cart.png");
        assertNotNull(t, "the rail drew the icon from config/finehub/icons/cart.png");
        // 16 * 16 = 256 pixels, matching the image written in start.
        assertEquals(256, t.func_110565_c().length);
        assertEquals(0xFFFF0000, t.func_110565_c()[0]);
        run("key key.finehub.open");
    }

    @Test
    @Order(9)
    void configScreenOfTheModListEditsAndApplies() throws Exception {
        run("wait 0.4", "key key.finehub.open");
        click("item mods");
        String s = screen();
        // Scrolls the mod list one wheel step at a time, at most 20 times, until a line ending "
        // FineHub" is drawn.
        for (int i = 0; i < 20 && !s.contains(" FineHub\n"); i++) s = run("wheel -1", "wait 0.1", "screen");
        clickText(s, "FineHub");
        clickText(screen(), "Config");
        s = screen();
        assertTrue(s.startsWith("screen: su.fm.finehub.client.ConfigGuiFactory$Screen"), s);
        // "Esc opens the menu": its value button sits right of the label
        String label = null;
        // The last line ending with the label wins; it has the form "x y colour text".
        for (String line : s.split("\n")) if (line.endsWith(" Esc opens the menu")) label = line;
        assertNotNull(label, s);
        // y is the second word of the label line.
        int y = Integer.parseInt(label.split(" ")[1]);
        // The value button is on the label's row, to the right, and the click goes 2 px below its
        // top.
        run("click " + (host.mc.field_71462_r.field_146294_l / 2 + 80) + " " + (y + 2));
        clickText(screen(), "Done");
        assertTrue(screen().startsWith("screen: cpw.mods.fml.client.GuiModList"));
        String cfg = new String(Files.readAllBytes(new File(host.dir, "config/finehub/finehub.cfg").toPath()), StandardCharsets.UTF_8);
        assertTrue(cfg.contains("B:escMenu=false"), cfg);
        // applied: Esc in the world is the game's pause menu again
        run("key key.finehub.open", "wait 0.4", "press ESCAPE");
        assertTrue(screen().startsWith("screen: net.minecraft.client.gui.GuiIngameMenu"));
        // Closes the game's pause menu so that no screen is left open.
        run("press ESCAPE");
    }

    @Test
    @Order(10)
    void railCloseButtonWithoutThePauseItems() throws Exception {
        run("wait 0.4", "key key.finehub.open");
        // With "Esc opens the menu" switched off by order 9, the rail shows a CLOSE block.
        assertTrue(dump().contains("block CLOSE"));
        click("close");
        assertTrue(screen().startsWith("screen: none"));
    }

    @Test
    @Order(11)
    void apiOpensClosesAndReports() throws Exception {
        assertTrue(FineHubApi.open("basket"));
        // One tick lets the opened screen become the current one.
        run("tick");
        assertTrue(FineHubApi.isShown(host.mc.field_71462_r));
        assertEquals("basket", FineHubApi.activeTab());
        // The asserts come without a tick, so close must clear the screen and the active tab at
        // once.
        FineHubApi.close();
        assertEquals(null, host.mc.field_71462_r);
        assertEquals(null, FineHubApi.activeTab());
        // a tab from the API goes on the rail; unregistered, it is gone
        Map<String, Object> mail = new java.util.HashMap<String, Object>();
        mail.put("id", "mail");
        mail.put("title", "Почта");
        mail.put("command", "/mail");
        assertTrue(FineHubApi.register(mail));
        // A map without an id is refused.
        assertFalse(FineHubApi.register(new java.util.HashMap<String, Object>()));
        // no mod takes its command: the hub says its window did not open
        assertFalse(FineHubApi.open("mail"));
        String d = dump();
        // The tab stays on the rail and active even though its window failed.
        assertTrue(d.contains("tab mail") && d.contains("active mail"), d);
        // the IMC tab of the self test came through the "register" message
        assertTrue(d.contains("tab imctest") && d.contains("title=IMC"), d);
        FineHubApi.unregister("mail");
        assertFalse(FineHubApi.open("mail"));
        FineHubApi.close();
        // The hub's server part is disabled in this class, so no server option reaches the client.
        assertEquals(null, FineHubApi.serverOption("personalization", "legacyWindow"));
        // A final tick must produce no output at all.
        assertTrue(run("tick").isEmpty());
    }
}

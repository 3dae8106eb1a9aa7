/*
 * Tests FineNotifications on one host where Dev runs the client and Bob, who joins in the first
 * test, does not. It covers the client's hello, /lpn and /notify toasts, request cards answered by
 * click or key in a window and in the world, a raw channel message, link opening, file icons and
 * their client cache, and the Notes request API. Results are read from the host's hud, screen and
 * chat output, from Toasts.debug and from the packets Net records as dropped for Bob. The tests
 * run in order and share the op, Bob and the open windows, so each expects the state the previous
 * one left.
 */
package su.fm.finenotifications.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.fml.common.network.ByteBufUtils;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.imageio.ImageIO;
import net.minecraft.entity.player.EntityPlayerMP;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.Sys;
import standin.Game;
import standin.Host;
import standin.Net;
import su.fm.finelib.server.Notes;
import su.fm.finenotifications.FineNotifications;
import su.fm.finenotifications.api.Requests;

/** The notices, request cards and client side of FineNotifications, driven through the host. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ToastsAndRequestsTest {
    /**
     * Shared by every test; started once and quit at the end.
     */
    static Host host;

    static String run(String... lines) {
        // Fails the test whenever the host prints "error:".
        String out = host.runAll(lines);
        assertFalse(out.contains("error:"), out);
        return out;
    }

    /** Where a drawn text starts, from "x y colour text" lines, nudged inside it. */
    static String clickOn(String frame, String text) {
        for (String line : frame.split("\n")) {
            // With a limit of 4 the text keeps its spaces. A line "40 100 ffffff Да" yields "click
            // 43 103", three pixels inside the text's start.
            String[] w = line.split(" ", 4);
            if (w.length == 4 && w[3].startsWith(text)) return "click " + (Integer.parseInt(w[0]) + 3) + " " + (Integer.parseInt(w[1]) + 3);
        }
        throw new AssertionError("no " + text + " in\n" + frame);
    }

    @BeforeAll
    static void start() throws Exception {
        // Emptied before the config is written; Game.start(dir, ...) then uses the folder as it
        // is.
        File dir = Game.folder();
        // relayed /say toasts (the answers below) last a second, not thirty
        Game.write("config/finehub/finenotifications/finenotifications.cfg", "relay {\n    I:relaySeconds=1\n}\n");
        // bukkit=false is passed as a host.properties line.
        host = Game.start(dir, "player=Dev", "bukkit=false");
    }

    @AfterAll
    static void stop() {
        host.run("quit");
    }

    @Test
    @Order(1)
    void clientSaysHelloAndOnlyThenIsAsked() {
        // Before any tick Dev has not said hello, and Bob never does.
        assertFalse(Requests.supports("Dev"));
        run("op Dev", "join Bob", "tick 3");
        assertTrue(Requests.supports("Dev"));
        assertFalse(Requests.supports("Bob"));
        // An ask to a player without support is refused in chat, not sent.
        String chat = run("/lpn ask Bob yes=\"say hi\" Come here?", "tick 2", "chat");
        assertTrue(chat.contains("Bob не видит запросов"), chat);
    }

    @Test
    @Order(2)
    void sendShowsPlainAndTitledToasts() {
        // The W toast shows the default title the test expects. The titled info toast shows its
        // own title and not the default.
        String hud = run("/lpn send W 1 Plain words", "/notify send info 1 title=\"Big news\" icon=minecraft:diamond Titled one",
                "tick 3", "wait 0.3", "hud");
        assertTrue(hud.contains("Объявление") && hud.contains("Plain"), hud);
        assertTrue(hud.contains("Big") && hud.contains("Titled") && !hud.contains("Информация"), hud);
        // The packets on the channel meant for Bob are dropped.
        assertTrue(Net.dropped.get("Bob").contains(FineNotifications.CHANNEL));
    }

    @Test
    @Order(3)
    void toGoesToOnePlayerAndRefusesUnknown() {
        // Cleared so that exactly one dropped packet proves that only the "to Bob" notice was
        // sent.
        Net.dropped.clear();
        String hud = run("/lpn to Dev G 1 Only yours", "/lpn to Bob G 1 Zebrafish", "tick 3", "wait 0.3", "hud");
        assertTrue(hud.contains("yours") && !hud.contains("Zebrafish"), hud);
        assertEquals(1, Collections.frequency(Net.dropped.get("Bob"), FineNotifications.CHANNEL));
        assertTrue(run("/lpn to Nobody G 1 Hello", "tick 2", "chat").contains("That player cannot be found"));
    }

    @Test
    @Order(4)
    void askAnsweredByClickAndKeysInAWindowAndTheWorld() {
        // {player} in the answer command becomes Dev, as the chat "[Dev] yes Dev" shows.
        assertTrue(run("/lpn ask Dev yes=\"say yes {player}\" no=\"say no\" Click me", "tick 3", "chat")
                .matches("(?s).*Запрос #\\d+ отправлен игроку Dev.*"));
        // The card is expected to show over the open inventory, where a click answers it.
        String screen = run("press E", "tick 1", "wait 0.6", "screen");
        assertTrue(screen.contains("GuiInventory") && screen.contains("Click"), screen);
        run(clickOn(screen, "Да"), "tick 3");
        assertTrue(run("chat Bob").contains("[Dev] yes Dev"));

        // as=player runs the answer as Dev ([Dev]), and as=console runs it as the server
        // ([Server]). The one-second wait comes before the key answers the card.
        run("console lpn ask Dev as=player yes=\"say key yes\" Press a key", "tick 3", "wait 1", "press Y", "tick 3");
        assertTrue(run("chat Bob").contains("[Dev] key yes"));
        run("console lpn ask Dev as=console yes=\"say yes\" no=\"say no from {player}\" Say no", "tick 3", "wait 1",
                "press N", "tick 3");
        assertTrue(run("chat Bob").contains("[Server] no from Dev"));
        // Closing the inventory and waiting past the one-second relay lets the toasts expire
        // before the next part.
        run("press ESCAPE", "tick 2", "wait 1.2");

        // in the world, with no window open: through the game's own key loop
        run("/lpn ask Dev yes=\"say world yes\" no=\"say world no\" In the world", "tick 3", "wait 1", "press Y", "tick 3");
        assertTrue(run("chat Bob").contains("[Dev] world yes"));
        run("/lpn ask Dev yes=\"say world yes\" no=\"say world no\" Again", "tick 3", "wait 1", "press N", "tick 3");
        assertTrue(run("chat Bob").contains("[Dev] world no"));
        // Answering by key in the world opens no screen.
        assertTrue(run("screen").startsWith("screen: none"));
        // Lets the relayed toasts expire before the next test.
        run("wait 1.2");
    }

    @Test
    @Order(5)
    void pluginMessageShowsServerNotice() {
        ByteBuf buf = Unpooled.buffer();
        // The frame is one byte, 1, then a UTF-8 string. It is delivered to the linked client on
        // the channel and shown with the server title.
        buf.writeByte(1);
        ByteBufUtils.writeUTF8String(buf, " From a plugin");
        Net.toClient(Net.linked, FineNotifications.CHANNEL, buf);
        String hud = run("tick 2", "wait 0.3", "hud");
        assertTrue(hud.contains("Сервер") && hud.contains("plugin"), hud);
        assertTrue(Toasts.debug().contains("toast B title=Сервер"));
    }

    @Test
    @Order(6)
    void linksOpenFromOpenChat() {
        String url = "https://example.org/page";
        // T opens chat so the link in the toast can be clicked.
        String screen = run("/lpn send I 3 Visit " + url + " now", "tick 3", "press T", "tick 1", "wait 0.3", "screen");
        screen = run(clickOn(screen, url), "tick 2", "screen");
        assertTrue(screen.contains("GuiConfirmOpenLink") && screen.contains(url), screen);
        // Confirming returns to GuiChat and opens the URL once.
        screen = run(clickOn(screen, "Yes"), "tick 2", "screen");
        assertTrue(screen.startsWith("screen: net.minecraft.client.gui.GuiChat"), screen);
        assertEquals(Collections.singletonList(url), Sys.opened);
        run("press ESCAPE", "tick 2");
    }

    @Test
    @Order(7)
    void fileIconsSentOnceAndFallBackToTheItem() throws Exception {
        File logo = new File(host.dir, "config/finehub/icons/logo.png");
        logo.getParentFile().mkdirs();
        // A 16x16 logo. The first send uses the file icon, with the diamond as fallback.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", logo);
        run("/lpn send I 1 title=Pic icon=file:logo.png|minecraft:diamond With a picture", "tick 3");
        assertTrue(Toasts.debug().contains("title=Pic iconFile=logo.png fileHere=true"), Toasts.debug());

        // The client cache is cleared. The unchanged file is then expected not to be sent again,
        // while new content and a later modification time make it sent again.
        ClientProxy.FILE_ICONS.clear();
        run("/lpn send I 1 title=Again icon=file:logo.png Same picture", "tick 3");
        assertFalse(ClientProxy.FILE_ICONS.has("logo.png"));
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", logo);
        logo.setLastModified(logo.lastModified() + 10000); // a stamp apart from the first one's, whatever the clock did
        run("/lpn send I 1 title=Changed icon=file:logo.png New picture", "tick 3");
        assertTrue(ClientProxy.FILE_ICONS.has("logo.png"));

        // A missing file falls back to the diamond item.
        run("/lpn send I 1 title=Gone icon=file:gone.png|minecraft:diamond No picture", "tick 3");
        assertTrue(Toasts.debug().contains("title=Gone iconFile=null fileHere=false item=item.diamond"), Toasts.debug());
    }

    @Test
    @Order(8)
    void testSendsFiveSamples() {
        run("/lpn test", "tick 3");
        // the five newest cards, in the order sent
        String[] cards = Toasts.debug().split("\n");
        // The five newest cards, in order: B, I, S (with a diamond item), W, G.
        String last = String.join("\n", java.util.Arrays.copyOfRange(cards, cards.length - 5, cards.length));
        assertTrue(last.matches("toast B title=Сервер .*\ntoast I title=Информация .*\ntoast S title=Бонусы .*item=item.diamond"
                + "\ntoast W title=Объявление .*\ntoast G title=Готово .*"), last);
    }

    @Test
    @Order(9)
    void apiRequestsExpireCancelAndCloseOnLogout() {
        Notes notes = new Notes(LogManager.getLogger("test"), "no requests");
        EntityPlayerMP dev = host.server.func_71203_ab().func_152612_a("Dev");
        List<String> got = new ArrayList<String>();
        assertTrue(notes.supports(dev));
        // A request with a one-second lifetime. After 1.2 s only its expiry callback has run, and
        // it is no longer pending.
        int id = notes.ask(dev, "Trade", "Take the trade?", 1, () -> got.add("yes"), () -> got.add("no"),
                () -> got.add("gone"), Collections.singletonMap("tag", "test"));
        assertTrue(id > 0 && notes.pending(id));
        assertTrue(run("tick 2", "wait 0.3", "hud").contains("trade?"));
        run("wait 1.2");
        assertEquals(Collections.singletonList("gone"), got);
        assertFalse(notes.pending(id));

        // Cancelling runs no callback, since got still holds one entry, and the card is not drawn.
        id = notes.ask(dev, "Trade", "Second trade?", 60, () -> got.add("yes"), null, () -> got.add("gone"), null);
        notes.cancel(id);
        assertFalse(notes.pending(id));
        assertFalse(run("tick 2", "wait 0.5", "hud").contains("Second"));

        id = notes.ask(dev, "Trade", "Last trade?", 60, null, null, () -> got.add("left"), null);
        // Leaving closes the last request through its expiry callback, so got becomes ["gone",
        // "left"].
        run("leave Dev");
        assertFalse(notes.pending(id));
        assertEquals(2, got.size());
        assertEquals("left", got.get(1));
    }

    @Test
    @Order(10)
    void helloWaitsForAVersionThatComesAfterThePlayer() throws Exception {
        // Support comes back when the version arrives after the player.
        Game.joinWithTheModListLate(host);
        run("tick 3");
        assertTrue(Requests.supports("Dev"));
    }
}

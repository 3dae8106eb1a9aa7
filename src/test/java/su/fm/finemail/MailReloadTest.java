/*
 * Checks /finemail status and reload, the mail window's own refresh from Essentials, and chat
 * notices of new letters once cards are off. The tests share one window and one host and run in
 * Order sequence: reload in test 1 turns cards off, which test 3 relies on. pollTicks=1200 keeps
 * the background poll too slow to explain anything test 2 sees.
 */
package su.fm.finemail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.fm.finemail.Window.CFG;
import static su.fm.finemail.Window.click;
import static su.fm.finemail.Window.dump;
import static su.fm.finemail.Window.run;
import static su.fm.finemail.Window.screen;
import static su.fm.finemail.Window.text;

import java.io.File;
import net.minecraft.client.Minecraft;
import net.minecraft.util.IChatComponent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;

/**
 * The Essentials lists are polled only once a minute here, so what the window shows comes from its
 * own requests; /finemail reload turns the cards off, so notices come as chat lines.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MailReloadTest {
    /**
     * Sends may follow one another with no gap, and selfSend lets Dev write to himself in test 3.
     */
    static final String LIMITS = "limits {\n I:sendGapSeconds=0\n B:selfSend=true\n}\n";

    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        // Dev and Bob are ops; Eve is not, which the refused status check needs.
        Game.write("ops.txt", "Dev\nBob\n");
        Game.write(CFG + "finemail-server.cfg", LIMITS + "notices {\n I:pollTicks=1200\n}\n");
        Window.start(dir, "player=Dev");
        run("join Bob", "join Eve", "wait 3.5");
    }

    @AfterAll
    static void stop() {
        Window.host.run("quit");
    }

    /** status and reload for level 2, refused below it. */
    @Test
    @Order(1)
    void statusAndReload() throws Exception {
        String status = run("/finemail status", "wait 0.2", "chat");
        assertTrue(status.contains("FineMail 1.0.1: on, letters in Essentials, boxes 0 (1 in memory), players with FineMail 1, cards on"), status);
        // The new config adds cards=false, and the reload picks it up without a restart.
        Game.write(CFG + "finemail-server.cfg", LIMITS + "notices {\n I:pollTicks=1200\n B:cards=false\n}\n");
        assertTrue(run("/finemail reload", "wait 0.2", "chat").contains("FineMail: config, texts and Essentials read again: on, letters in Essentials"));
        assertTrue(run("/finemail", "wait 0.2", "chat").contains("cards off"));
        assertTrue(run("as Eve /finemail status", "wait 0.2", "chat Eve").contains("You do not have permission to use this command."));
    }

    /** the open window asks every 5 s and so picks up a line that came to Essentials. */
    @Test
    @Order(2)
    void windowRefreshesFromEssentials() throws Exception {
        run("/mailmenu", "wait 0.5", "as Bob /mail send Dev Late news", "wait 1");
        // One second after Bob's send, the open window has not yet asked again.
        assertFalse(text(screen()).contains("Late news"));
        run("wait 5");
        assertTrue(text(screen()).contains("Late news"));
    }

    /** New letters without cards, and Mail.send's fresh letters: each new letter gets a chat line whose link opens it. */
    @Test
    @Order(3)
    void freshLettersToldInChat() throws Exception {
        click("compose");
        // A letter to self is typed but not sent yet, so that Bob's letter and Dev's own arrive
        // together.
        run("chat", "type Dev", "press TAB", "press TAB", "type Note to self");
        run("as Bob /mail send Dev Fresh news", "press LCONTROL+RETURN", "wait 0.5");
        // Section-sign colour codes are stripped before matching the chat text.
        String chat = run("chat").replaceAll("\u00a7.", "");
        assertTrue(chat.contains("[Почта] Новое письмо от Bob. [Открыть]") && chat.contains("Новое письмо от Dev."), chat + screen());
        IChatComponent line = Minecraft.func_71410_x().field_71456_v.received.stream()
                .filter(c -> c.func_150260_c().contains("Bob\u00a7f.")).findFirst().get();
        // The link is the command of the first part of Bob's notice line; after two ESCAPEs close
        // the compose screen and the menu, running it must open the menu with that letter
        // selected.
        String link = line.func_150253_a().get(0).func_150256_b().func_150235_h().func_150668_b();
        run("press ESCAPE", "press ESCAPE", link, "wait 0.5");
        // Stripping "/mailmenu " leaves the letter's id, which the dump must show as selected.
        assertTrue(dump().contains("selected " + link.substring("/mailmenu ".length()) + " "), link);
        assertTrue(text(screen()).contains("Fresh news"));
    }
}

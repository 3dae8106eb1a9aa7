/*
 * Drives one shared host through an ordered story of FineMail, in which Dev is the client player
 * and Bob and Carl are scripted players. start prepares the folder (operators, a key binding and
 * tight mail limits), starts the host, and makes Carl known but offline. Each test starts from
 * what the earlier ones left behind: letters in the box files, the window open or closed, and the
 * sends already counted this hour. Every step goes through Window's run, click and letter helpers,
 * and is checked against the drawn text, the window's debug dump or the box JSON files under CFG.
 * The Order annotations fix the sequence, so a test run alone or moved sees a different state.
 */
package su.fm.finemail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.fm.finemail.Window.CFG;
import static su.fm.finemail.Window.click;
import static su.fm.finemail.Window.debug;
import static su.fm.finemail.Window.dump;
import static su.fm.finemail.Window.file;
import static su.fm.finemail.Window.host;
import static su.fm.finemail.Window.letter;
import static su.fm.finemail.Window.read;
import static su.fm.finemail.Window.run;
import static su.fm.finemail.Window.screen;
import static su.fm.finemail.Window.text;

import java.io.File;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;
import su.fm.finemail.client.MailMenu;

/**
 * FineMail on a server with Essentials, FineNotifications and FineHub: Dev has the mod, Bob and Carl
 * (who has been here once) are plain players.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MailTest {
    /**
     * File where FineHub writes its debug output; openTheWindow reads the mail tab's place and
     * badge from it.
     */
    static File hubDebug;

    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        hubDebug = new File(dir, "hub-debug.txt");
        // Set before Window.start launches the host, just as Window sets finemail.debug before
        // starting it.
        System.setProperty("finehub.debug", hubDebug.getPath());
        // Both Dev and Bob are listed as operators for the commands the tests give as them.
        Game.write("ops.txt", "Dev\nBob\n");
        Game.write("options.txt", "key_key.finemail.open:50\n");
        // No gap between sends, four sends an hour and two letters per box: composeReplyAndSend
        // runs into the full-box limit on Carl and the hourly limit on Dev.
        Game.write(CFG + "finemail-server.cfg", "limits {\n I:sendGapSeconds=0\n I:sendsPerHour=4\n I:inboxMax=2\n}\n");
        Window.start(dir, "player=Dev");
        // Carl joins and leaves once, so he has been on the server but is offline; Bob stays
        // online for the rest of the class.
        run("join Carl", "leave Carl", "join Bob", "wait 3.5", "chat");
    }

    @AfterAll
    static void stop() {
        host.run("quit");
    }

    /** hello saves the hidden lines; a /mail send letter is polled, told by a card whose "yes" opens it. */
    @Test
    @Order(1)
    void handshakeNoticeAndOpenPacket() throws Exception {
        // The hidden-lines file must carry the hide flag and a quoted pattern that matches the
        // "Letters for you: N" count line.
        String hidden = file(CFG + "finemail-hidden.txt");
        assertTrue(hidden.contains("#hide=true") && hidden.contains("\\QLetters for you:\\E\\s*\\d+\\s*"), hidden);
        assertEquals(0, MailMenu.unread());
        run("as Bob /mail send Dev Hello from Bob", "wait 1.5");
        assertTrue(run("chat Bob").contains("The letter is sent."));
        // That line matches the saved pattern, so it must not reach Dev's chat.
        assertFalse(run("chat").contains("Letters for you"), "Essentials' line is hidden");
        assertEquals(1, MailMenu.unread());
        assertTrue(text(run("hud")).contains("Новое письмо от Bob Hello from Bob"), run("hud"));
        // E opens a game window first, so the Y answer to the card is given from inside a window;
        // the yes opens the mail window on Bob's letter.
        run("press E", "wait 0.6", "press Y", "wait 0.5");
        assertTrue(MailMenu.isOpen());
        String s = text(screen());
        assertTrue(s.contains("Bob") && s.contains("Hello from Bob") && s.contains("Ответить"), s);
        run("wait 0.3");
        // Unread drops from 1 to 0 only once the letter has been shown for a moment, hence the
        // short wait first.
        assertEquals(0, MailMenu.unread(), "shown letter is read");
    }

    /** a console letter shows in the open window, from the server. */
    @Test
    @Order(2)
    void consoleLetter() throws Exception {
        // The mail window is still open from the first test, so the console letter has to appear
        // in it live.
        assertTrue(run("console mail send Dev Server news").contains("The letter is sent."));
        String s = text(run("wait 1.5", "screen"));
        // The inbox count is 1 because Bob's letter is already read and only the server letter is
        // new.
        assertTrue(s.contains("Входящие (1)") && s.contains("Сервер") && s.contains("Server news"), s);
        // box:1 is the sent box, still empty because Dev has sent nothing yet; box:0 returns to
        // the inbox for the next test.
        click("box:1");
        assertTrue(text(screen()).contains("Отправленных писем нет."));
        click("box:0");
    }

    /** read, unread, delete one (also from Essentials), delete the read ones. */
    @Test
    @Order(3)
    void markAndDelete() throws Exception {
        // Both ids are read from the dump before any click changes the list.
        String server = letter("Server news"), bob = letter("Hello from Bob");
        // Opening a row marks it read in dev.json, and the unread button writes "read": false
        // back.
        click("row:" + server);
        assertFalse(file(CFG + "boxes/dev.json").contains("\"read\": false"));
        click("unread");
        assertTrue(file(CFG + "boxes/dev.json").contains("\"read\": false"));
        assertTrue(text(screen()).contains("Входящие (1)"));
        click("row:" + bob);
        // Delete is clicked twice, and the letter is only expected gone after both clicks and a
        // 1.5 s wait, long enough for a sync to bring it back if the Essentials copy had stayed.
        click("delete");
        click("delete");
        run("wait 1.5");
        assertFalse(text(screen()).contains("Hello from Bob"), "the Essentials line went too, or the sync brings it back");
        assertFalse(file(CFG + "boxes/dev.json").contains("Hello from Bob"));
        click("row:" + server);
        // Delete-read is clicked twice as well; only the server letter is read by now, so the
        // report gives 1 and the inbox is left empty.
        click("delread");
        click("delread");
        String s = text(screen());
        assertTrue(s.contains("Удалено прочитанных писем: 1.") && s.contains("Писем нет."), s);
    }

    /** a reply to an online player, a letter to an offline one; nonce, full box, name, mute, ignore, rate. */
    @Test
    @Order(4)
    void composeReplyAndSend() throws Exception {
        // Bob's question arrives while the window is open; reply prepares the answer, and
        // Ctrl+Enter sends the typed text.
        run("as Bob /mail send Dev Question from Bob", "wait 1.5");
        click("row:" + letter("Question from Bob"));
        click("reply");
        run("type Answer", "press LCONTROL+RETURN", "wait 0.5");
        assertTrue(text(screen()).contains("Письмо отправлено: Bob."));
        String bob = file(CFG + "boxes/bob.json");
        // Bob's stored raw text is sender, "Re: " and the subject, then a newline (escaped as \n
        // in the JSON) and the body.
        assertTrue(bob.contains("\"raw\": \"Dev: Re: Question from Bob\\nAnswer\""), bob);
        click("box:1");
        assertTrue(text(screen()).contains("кому: Bob"));

        click("compose");
        // Carl goes in the recipient field, and two TABs move the cursor on to the body; Carl is
        // offline, so the letter only goes to his box file.
        run("type Carl", "press TAB", "press TAB", "type Hi Carl", "press LCONTROL+RETURN", "wait 0.5");
        assertTrue(text(screen()).contains("Письмо отправлено: Carl."));
        run("/fmbench send Carl 10 twice", "wait 0.5");
        String carl = file(CFG + "boxes/carl.json");
        // The first and last index of the bench text are equal, so no second copy of the "twice"
        // send is stored.
        assertTrue(carl.contains("Hi Carl") && carl.indexOf("\"raw\": \"Dev: bench 10") == carl.lastIndexOf("\"raw\": \"Dev: bench 10"), carl);

        // In each row every entry but the last is a command run with a short wait, and the last is
        // the text expected on Dev's screen. Carl already holds two letters (inboxMax 2), Nobody
        // has never joined, and a mute by Bob refuses Dev's send. Mute plus ignore is reported as
        // sent. The last row expects the hourly limit of 4 to have been reached by then.
        String[][] refused = {
                {"/fmbench send Carl 5", "Ящик игрока Carl полон (2 писем)"},
                {"/fmbench send Nobody 5", "Игрока Nobody никогда не было на сервере."},
                {"as Bob /mute Dev", "/fmbench send Bob 5", "Вы заглушены: писать письма нельзя."},
                {"as Bob /mute Dev", "as Bob /ignore Dev", "/fmbench send Bob 5", "Письмо отправлено: Bob."},
                {"/fmbench send Bob 6", "Не больше 4 писем в час."}};
        for (String[] r : refused) {
            for (int i = 0; i < r.length - 1; i++) run(r[i], "wait 0.4");
            assertTrue(text(screen()).contains(r[r.length - 1]), r[r.length - 1] + " in " + screen());
        }
        // The send that Bob ignores was reported as sent to Dev, yet none of the bench letters is
        // stored in Bob's box.
        assertFalse(file(CFG + "boxes/bob.json").contains("bench"), "Bob ignores Dev");
    }

    /** hints of online players, then of known ones by what is typed. */
    @Test
    @Order(5)
    void recipientHints() throws Exception {
        // Bob is the only other player online, so the empty field hints him; after typing "c" the
        // hint comes from known players, which gives Carl.
        click("compose");
        assertTrue(dump().contains("\nhints Bob\n"), read(debug));
        run("type c");
        assertTrue(dump().contains("\nhints Carl\n"), read(debug));
        click("cancel");
    }

    /** the key, /mailmenu [N] and its aliases, MailMenu.open, the FineHub tab with its badge. */
    @Test
    @Order(6)
    void openTheWindow() throws Exception {
        // Closes the window left open by the earlier tests, so each opener below starts from a
        // closed window.
        run("press ESCAPE", "wait 0.3");
        assertFalse(MailMenu.isOpen());
        // Each way in must open the window, and the mail key must close it again, leaving it
        // closed for the next pass.
        for (String open : new String[]{"key key.finemail.open", "/mailmenu", "/почта", "/pochta"}) {
            run(open, "wait 0.3");
            assertTrue(MailMenu.isOpen(), open);
            run("key key.finemail.open", "wait 0.3");
            assertFalse(MailMenu.isOpen(), "the key closes it");
        }
        MailMenu.open();
        run("wait 0.3");
        assertTrue(MailMenu.isOpen());
        // A console letter arrives while the window is closed, and then the FineHub key opens the
        // hub, which writes its tab lines to hubDebug with badge '1'.
        run("press ESCAPE", "console mail send Dev Badge test", "wait 1.5", "key key.finehub.open", "wait 0.5");
        String hub = read(hubDebug);
        assertTrue(hub.matches("(?s).*\ntab mail [^\n]* badge='1' .*"), hub);
        // After "\ntab mail " (10 characters) the first four words are x, y, width and height. The
        // click below aims at the middle: for instance 100 20 40 16 gives a click at 120 28.
        String[] tab = hub.substring(hub.indexOf("\ntab mail ") + 10).split(" ");
        run("press ESCAPE", "wait 0.3", "key key.finehub.open", "wait 0.5");
        run("click " + (Integer.parseInt(tab[0]) + Integer.parseInt(tab[2]) / 2) + " " + (Integer.parseInt(tab[1]) + Integer.parseInt(tab[3]) / 2), "wait 0.3");
        assertTrue(MailMenu.isOpen(), run("screen"));
        String id = letter("Badge test");
        // /mailmenu with a letter id opens the window with that letter selected, which the dump
        // reports as "selected <id> ".
        run("press ESCAPE", "/mailmenu " + id, "wait 0.5");
        assertTrue(dump().contains("selected " + id + " "), read(debug));
        // Selecting the badge letter this way also marks it read.
        assertEquals(0, MailMenu.unread());
        run("press ESCAPE", "wait 0.3");
    }

    /** a letter while away; at the join hello brings the count, Essentials' line is hidden, a card tells it. */
    @Test
    @Order(7)
    void joinNotice() throws Exception {
        // Dev leaves, Bob writes to him while he is away, and host.login brings Dev back.
        run("leave Dev", "as Bob /mail send Dev While away", "wait 1.5");
        host.login();
        run("wait 0.5");
        // The count is already known half a second after the join, before any card is shown.
        assertEquals(1, MailMenu.unread());
        assertFalse(run("chat").contains("Letters for you"));
        // The card with the unread count only shows after this longer wait.
        run("wait 3.5");
        assertTrue(text(run("hud")).contains("У вас 1 непрочитанное письмо"), run("hud"));
    }
}

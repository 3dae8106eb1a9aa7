/*
 * Runs FineMail with bukkit=false, where there is no Essentials, and checks that after startup
 * letters are kept in the mod's own box files. send drives the compose screen and checks the
 * confirmation text. The test sends to Bob while he is online, again after he leaves under a
 * lowercase name, and to a name the server has never seen.
 */
package su.fm.finemail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.fm.finemail.Window.CFG;
import static su.fm.finemail.Window.click;
import static su.fm.finemail.Window.file;
import static su.fm.finemail.Window.run;
import static su.fm.finemail.Window.screen;
import static su.fm.finemail.Window.text;

import java.io.File;
import org.junit.jupiter.api.Test;
import standin.Game;

/** Without Bukkit there is no Essentials: from tick 200 the letters live in the mod's own box files. */
class MailOwnTest {
    /** Sends to a player online, then gone, and to a name never seen. */
    static void send(String to, String said) throws Exception {
        click("compose");
        // The two TABs move from the recipient field to the text field; Ctrl+Enter sends.
        run("type " + to, "press TAB", "press TAB", "type Hi " + to, "press LCONTROL+RETURN", "wait 0.5");
        String s = text(screen());
        assertTrue(s.contains(said), s);
    }

    @Test
    void ownBoxFiles() throws Exception {
        File dir = Game.folder();
        Game.write("ops.txt", "Dev\n");
        Game.write(CFG + "finemail-server.cfg", "limits {\n I:sendGapSeconds=0\n}\n");
        Window.start(dir, "player=Dev", "bukkit=false");
        run("join Bob", "tick 150");
        // At 150 ticks the mail is still starting; after 60 more (210) it reports own files.
        assertTrue(run("/finemail status", "wait 0.2", "chat").contains("not ready (starting)"));
        run("tick 60");
        assertTrue(run("/finemail status", "wait 0.2", "chat").contains("FineMail 1.0.1: on, own files"));
        run("/mailmenu", "wait 0.5");
        send("Bob", "Письмо отправлено: Bob.");
        run("leave Bob");
        // "bob" reaches the same box as "Bob", so both letters land in bob.json.
        send("bob", "Письмо отправлено: Bob.");
        send("Nobody", "Игрока Nobody никогда не было на сервере.");
        String bob = file(CFG + "boxes/bob.json");
        assertTrue(bob.contains("\"text\": \"Hi Bob\"") && bob.contains("\"text\": \"Hi bob\"") && !bob.contains("raw"), bob);
        // A name never seen is refused before any box file is created.
        assertFalse(new File(dir, CFG + "boxes/nobody.json").exists());
        Window.host.run("quit");
    }
}

/*
 * Runs the host with only FineProfile's periods, counting each second and saving every five, and
 * reads the totals back through /fineprofile show. The test counts Dev online, checks that AFK
 * time is left out and that Bob's time stops when he leaves, then quits. It starts the host again
 * from the same folder and checks that the totals come back from periods.dat.
 */
package su.fm.fineprofile;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.fm.fineprofile.Site.run;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import standin.Game;

/** The online periods without the site: the online time of each second, AFK left out, saved to online/periods.dat and read again after a restart. */
class PeriodsTest {
    /** Every mod but this one, so that the host can start a second time in this process. */
    static final String OTHERS = Game.only("fineprofile");

    /** The seconds of the last 24 hours, week and month that /fineprofile show tells; they are the same here. */
    static int seconds(String who) {
        String show = run("console fineprofile show " + who);
        // The \1 back-references require the week and month totals to equal the day total, which
        // holds here because every second falls in the last 24 hours.
        Matcher m = Pattern.compile("FineProfile: " + who + ": day (\\d+) s .*, week \\1 s .*, month \\1 s ").matcher(show);
        assertTrue(m.find(), show);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void countedAndKeptOverARestart() throws Exception {
        File dir = Game.folder();
        Game.write(Site.CFG, "periods {\n    I:countSeconds=1\n    I:saveSeconds=5\n    B:skipAfk=true\n}\n");
        Site.host = Game.start(dir, "player=Dev", OTHERS);
        run("op Dev", "wait 3");
        int before = seconds("Dev");
        // After a 3 s wait at one count a second, at least 2 seconds must be recorded.
        assertTrue(before >= 2, "" + before);
        run("/afk", "wait 2");
        int afk = seconds("Dev");
        // While AFK at most one more second may be counted, from a tick at the edge of the switch.
        assertTrue(afk - before <= 1, before + " " + afk);
        run("/afk", "wait 2");
        assertTrue(seconds("Dev") - afk >= 1);
        run("join Bob", "wait 2", "leave Bob", "wait 1");
        int bob = seconds("Bob");
        // Bob is shown offline after leaving, with his seconds fixed.
        assertTrue(bob >= 1 && run("console fineprofile show Bob").contains(" s (0 мин), offline;"));
        int dev = seconds("Dev");
        run("quit");
        // The path is relative to the process's working directory, not to dir.
        assertTrue(new File("config/finehub/fineprofile/online/periods.dat").length() > 0);

        Site.host = Game.start(dir);
        // After the restart Dev's total is at least the saved one, and Bob's, who is offline, is
        // exactly the same.
        assertTrue(seconds("Dev") >= dev);
        assertTrue(seconds("Bob") == bob);
        run("quit");
    }
}

/*
 * Static helpers MailTest uses to drive one host and read its mail window. start must run first,
 * because every other helper uses the host and the debug file it sets. run fails on any "error:"
 * output; text strips frame lines down to their words; click and letter look up zones and letter
 * ids in a fresh debug dump. Each dump and screen is taken after a short wait, so it reflects the
 * steps run before it.
 */
package su.fm.finemail;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import standin.Game;
import standin.Host;

/** The host of a FineMail test and its mail window, driven through the window's debug dump, which names its click zones. */
final class Window {
    private Window() {
    }

    /**
     * Relative to host.dir; file resolves paths under it.
     */
    static final String CFG = "config/finehub/finemail/";
    static Host host;
    static File debug;

    /** Starts the host in the prepared folder, the window's dump going to mail-debug.txt. */
    static void start(File dir, String... settings) throws Exception {
        debug = new File(dir, "mail-debug.txt");
        System.setProperty("finemail.debug", debug.getPath());
        host = Game.start(dir, settings);
    }

    static String run(String... lines) {
        String out = host.runAll(lines);
        assertFalse(out.contains("error:"), out);
        return out;
    }

    static String read(File f) throws Exception {
        // A missing file reads as an empty string, so the callers' contains checks fail rather
        // than throw.
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    static String file(String path) throws Exception {
        return read(new File(host.dir, path));
    }

    /** The words a frame drew, in order, one space apart. */
    static String text(String frame) {
        StringBuilder b = new StringBuilder();
        for (String line : frame.split("\n")) {
            // Frame lines are "x y colour text". Lines with fewer than four words, such as the
            // "screen: none" header, add nothing.
            String[] w = line.split(" ", 4);
            if (w.length == 4) b.append(w[3]).append(' ');
        }
        return b.toString();
    }

    static String screen() {
        return run("wait 0.3", "screen");
    }

    static String dump() throws Exception {
        // The wait gives the window time to rewrite the dump before it is read.
        run("wait 0.3");
        return read(debug);
    }

    /** Clicks the middle of a zone of the mail window. */
    static void click(String zone) throws Exception {
        String d = dump();
        for (String line : d.split("\n")) {
            // The trailing space keeps "row:1" from matching "row:12"; words 2 and 3 of the line
            // are the point to click.
            if (line.startsWith("zone " + zone + " ")) {
                String[] w = line.split(" ");
                run("click " + w[2] + " " + w[3], "wait 0.3");
                return;
            }
        }
        throw new AssertionError("no zone " + zone + " in\n" + d);
    }

    /** The id of the inbox letter with this text, from the dump. */
    static String letter(String text) throws Exception {
        for (String line : dump().split("\n"))
            if (line.startsWith("in ") && line.endsWith(" " + text)) return line.split(" ")[1];
        throw new AssertionError("no letter " + text + " in\n" + read(debug));
    }
}

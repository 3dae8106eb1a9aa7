// Test helper of FineCosmetics' tests: a game folder with Personalize's models, Vault money and the site's database,
// and the window driven through the host, read from its frame and from its own debug dump (-Dfinecosmetics.debug).
package su.fm.finecosmetics;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import standin.Game;
import standin.Host;
import standin.MariaDb;

final class Cos {
    /**
     * Relative to the working directory, like MODELS.
     */
    static final String DIR = "config/finehub/finecosmetics/";
    static final String MODELS = "config/Personalization/models/";
    static Host h;
    /**
     * Set by boot for every start; dump reads the window's state from it.
     */
    static File debug;

    private Cos() {
    }

    /** What a test puts in the game folder before the start. */
    interface Prepare {
        /**
         * May throw, so a prepare step can call Game.write directly.
         */
        void run() throws Exception;
    }

    /** A model file of Personalize: one box of 10 x 3 x 10 pixels. */
    static void model(String type, String id, String name, String desc, String permission, int price) throws Exception {
        // Strings go into the JSON as given, so callers pass text without quotes or backslashes.
        Game.write(MODELS + type + "/" + id + ".json", "{\"ID\": \"" + id + "\", \"Name\": \"" + name + "\", \"Description\": \""
                + desc + "\", \"Permission\": \"" + permission + "\", \"Price\": " + price + ", \"Boxes\": [[-5, -10, -5, 10, 3, 10]]}\n");
    }

    /**
     * The folder (made ready by prepare, with Dev's 1000 coins and the site's database where Dev has 50), then the
     * host with the settings; finecosmetics.cfg gets the categories of cfg and a [donate] that points at the database.
     */
    static Host start(String cfg, Prepare prepare, String... settings) throws Exception {
        // Five ticks after boot let the login finish before a test's first step.
        boot(cfg, prepare, settings);
        run("tick 5");
        return h;
    }

    /** As start, without the ticks after the login. */
    static void boot(String cfg, Prepare prepare, String... settings) throws Exception {
        File dir = Game.folder();
        debug = new File(dir, "cos-debug.txt");
        // Set before Game.start, so the window learns where to write its dump.
        System.setProperty("finecosmetics.debug", debug.getPath());
        Game.write("plugins/Vault/balances.yml", "Dev: 1000\n");
        // The categories in cfg come first, and the donate block is always appended after them.
        Game.write(DIR + "finecosmetics.cfg", cfg + "donate {\n    S:source=own\n    B:enabled=true\n    S:url="
                + MariaDb.url() + "\n    S:user=" + MariaDb.USER + "\n    I:cacheSeconds=0\n}\n");
        // The site starts with only Dev, holding 50, and an empty log, while Vault holds his 1000.
        MariaDb.sql("DELETE FROM dle_users", "DELETE FROM lk_logs", "INSERT INTO dle_users (name, money) VALUES ('Dev', '50')");
        // Runs after the defaults and before the start, so a prepare step may overwrite the files
        // written above.
        prepare.run();
        h = Game.start(dir, settings);
    }


    static String run(String... lines) {
        String out = h.runAll(lines);
        // Matches error: with its colon, a narrower test than the bare error of the claims tests.
        assertFalse(out.contains("error:"), out);
        return out;
    }

    /** The frame after the answers came (the database answers on its own thread). */
    static String screen() {
        return run("tick 3", "wait 0.3", "screen");
    }

    /** The window's debug dump of a frame after the answers came. */
    static String dump() throws Exception {
        run("tick 3", "wait 0.3");
        // Reads the whole dump after the wait, so it reflects the frame drawn after the last
        // click.
        return new String(Files.readAllBytes(debug.toPath()), StandardCharsets.UTF_8);
    }

    /** Clicks the middle of the zone of the dump. */
    static void zone(String name) throws Exception {
        String d = dump();
        for (String l : d.split("\n")) {
            // The trailing space in the prefix keeps zone ed from matching zone ed-save.
            if (l.startsWith("zone " + name + " ")) {
                String[] w = l.split(" ");
                run("click " + w[2] + " " + w[3], "tick 3");
                return;
            }
        }
        throw new AssertionError("no zone " + name + " in\n" + d);
    }

    /** The line of the dump that starts with the prefix. */
    static String line(String prefix) throws Exception {
        String d = dump();
        // Returns the first matching line, and fails with the whole dump as the message when none
        // matches.
        for (String l : d.split("\n")) if (l.startsWith(prefix)) return l;
        throw new AssertionError("no " + prefix + " in\n" + d);
    }

    /** A file of the game folder, "" when there is none. */
    static String file(String path) throws Exception {
        File f = new File(path);
        // A missing file gives "", so a contains check on it fails with the empty text as its
        // message.
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }
}

// Test helper of FineShop's tests: a game folder with a shop, Vault money and the site's database, and the window
// driven through the host, read from its frame and from its own debug dump (-Dfineshop.debug).
package su.fm.fineshop;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import standin.Game;
import standin.Host;
import standin.MariaDb;

final class Shop {
    /**
     * A relative folder; both Game.write and file use paths under it.
     */
    static final String DIR = "config/finehub/fineshop/";
    /**
     * Tab 1 with: 2 a diamond for 10 coins or 2 iron ingots, with a description; 3 four emeralds for 5 coins and 3 of
     * the site's currency, 3 a day; 4 hidden; 5 without a price; 6 an item this server lacks. Tab 7 is hidden.
     */
    static final String SHOP = "{\"rev\": 5, \"nextId\": 9, \"tabs\": ["
            + "{\"id\": 1, \"name\": \"Ресурсы\", \"icon\": \"minecraft:emerald\", \"lots\": ["
            + "{\"id\": 2, \"item\": \"minecraft:diamond\", \"name\": \"&bАлмаз\", \"desc\": \"Блестящий камень.\\n\\n&aВторая строка\","
            + " \"price\": [[{\"type\": \"money\", \"amount\": 10}], [{\"type\": \"item\", \"id\": \"minecraft:iron_ingot\", \"count\": 2}]]},"
            + "{\"id\": 3, \"item\": \"minecraft:emerald\", \"count\": 4, \"daily\": 3,"
            + " \"price\": [[{\"type\": \"money\", \"amount\": 5}, {\"type\": \"donate\", \"amount\": 3}]]},"
            + "{\"id\": 4, \"item\": \"minecraft:apple\", \"hidden\": true, \"price\": [[{\"type\": \"money\", \"amount\": 1}]]},"
            + "{\"id\": 5, \"item\": \"minecraft:paper\", \"price\": []},"
            + "{\"id\": 6, \"item\": \"\", \"bukkit\": \"NOPE\", \"price\": [[{\"type\": \"money\", \"amount\": 1}]]}]},"
            + "{\"id\": 7, \"name\": \"Скрытая\", \"hidden\": true, \"lots\": ["
            + "{\"id\": 8, \"item\": \"minecraft:gold_ingot\", \"price\": [[{\"type\": \"money\", \"amount\": 1}]]}]}]}";

    static Host h;
    /**
     * The window's debug dump, whose path is handed over through the fineshop.debug property.
     */
    static File debug;

    private Shop() {
    }

    /**
     * The folder with the shop (shop.json unless null), Dev's 100 coins, the shop's key on P, fineshop.cfg with the
     * site's database (Dev has 50 there) and the categories cfg, files of the shop's folder (name, text, ...); then
     * the host starts with the settings.
     */
    static Host start(String shop, String cfg, String[] files, String... settings) throws Exception {
        File dir = Game.folder();
        debug = new File(dir, "shop-debug.txt");
        // Both properties are set before Game.start.
        System.setProperty("fineshop.debug", debug.getPath());
        System.setProperty("fineshop.bench", "true");
        // With null no shop.json is written, and the shop starts from whatever the mod makes.
        if (shop != null) Game.write(DIR + "shop.json", shop);
        // files alternates names and texts; an odd length throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i += 2) Game.write(DIR + files[i], files[i + 1]);
        Game.write("plugins/Vault/balances.yml", "Dev: 100\n");
        Game.write("options.txt", "key_key.fineshop.open:25\n");
        // cfg must be complete config categories; the donate category pointing at MariaDB is
        // appended after it.
        Game.write(DIR + "fineshop.cfg", cfg + "donate {\n    B:enabled=true\n    S:url=" + MariaDb.url()
                + "\n    S:user=" + MariaDb.USER + "\n    I:cacheSeconds=0\n}\n");
        // The site's tables are cleared and Dev is given 50, so every start begins from the same
        // balance, whichever test class ran before.
        MariaDb.sql("DELETE FROM dle_users", "DELETE FROM lk_logs", "INSERT INTO dle_users (name, money) VALUES ('Dev', '50')");
        h = Game.start(dir, settings);
        run("tick 5");
        return h;
    }

    static String run(String... lines) {
        String out = h.runAll(lines);
        // Checks for "error:" with the colon, so text that merely contains the word passes.
        assertFalse(out.contains("error:"), out);
        return out;
    }

    /** The frame after the answers came (the database and the history answer on their own threads). */
    static String screen() {
        return run("tick 3", "wait 0.3", "screen");
    }

    /** The window's debug dump of a frame after the answers came. */
    static String dump() throws Exception {
        run("tick 3", "wait 0.3");
        // Reads whatever the window last wrote, so the ticks and wait before it matter.
        return new String(Files.readAllBytes(debug.toPath()), StandardCharsets.UTF_8);
    }

    /** Clicks the middle of the first drawn text that is text. */
    static void click(String text) {
        String frame = screen();
        for (String l : frame.split("\n")) {
            String[] w = l.split(" ", 4);
            if (w.length == 4 && w[3].equals(text)) {
                // Uses the same "x y colour text" split as the frame, clicking 3 pixels inside the
                // corner.
                run("click " + (Integer.parseInt(w[0]) + 3) + " " + (Integer.parseInt(w[1]) + 3), "tick 3");
                return;
            }
        }
        throw new AssertionError("no " + text + " in\n" + frame);
    }

    /** Clicks the middle of the last zone (or field, "field:name") of the dump whose name matches. */
    static void zone(String name) throws Exception {
        String d = dump();
        String[] hit = null;
        // name is a regular expression inside the pattern, so "c\\d+amount" matches any numbered
        // field; the loop keeps the last match.
        for (String l : d.split("\n")) if (l.matches("zone " + name + " \\d+ \\d+")) hit = l.split(" ");
        if (hit == null) throw new AssertionError("no zone " + name + " in\n" + d);
        // hit[2] and hit[3] are the two numbers after "zone" and the name; a name containing a
        // space would shift them.
        run("click " + hit[2] + " " + hit[3], "tick 3");
    }

    /** Clicks the field and types text in place of its own. */
    static void type(String field, String text) throws Exception {
        zone("field:" + field);
        // Ctrl+A and Backspace empty the field before the new text is typed.
        run("press LCONTROL+A", "press BACK", "type " + text);
    }

    /** A file of the shop's folder, "" when there is none. */
    static String file(String name) throws Exception {
        File f = new File(DIR + name);
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Today's day file of the history. */
    static String today() throws Exception {
        // Day files are named by the ISO local date.
        return file("history/" + java.time.LocalDate.now() + ".jsonl");
    }

    static void write(String name, String text) throws Exception {
        Game.write(DIR + name, text);
    }

    /** How many rows the query gives. */
    static int rows(String query) throws Exception {
        // Counts the lines of the query's output, so an empty result gives 0.
        return (int) MariaDb.query(query).lines().count();
    }

    /** Dev's balance on the site. */
    static String site() throws Exception {
        // Trimmed so that it compares equal to a plain number string.
        return MariaDb.query("SELECT money FROM dle_users WHERE name = 'Dev'").trim();
    }
}

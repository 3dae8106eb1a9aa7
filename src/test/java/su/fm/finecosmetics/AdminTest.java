/*
 * Checks, in order and in one session, that Dev, an operator with finehub.admin, reaches the
 * models' editor through the hub's admin panel. It then checks that saving edits writes
 * prices.json, the model file, backups and admin.log and sends the new list to the client, and
 * that a reload takes prices.json as edited on disk. Models cap and wings are written before the
 * start, and the editor keeps cap selected from test 1 into test 2. Clicks land on zones read from
 * two dumps: the hub's admin-debug.txt, through adminZone, and the cosmetics window's own, through
 * Cos.zone.
 */
package su.fm.finecosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;

/** The models' editor: an operator with FineHub's admin right opens it from the hub's admin panel. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminTest {
    static File admin;

    @BeforeAll
    static void start() throws Exception {
        // The parent of the absolute path of . is the working directory itself, so the hub's dump
        // lands there.
        admin = new File(new File(".").getAbsoluteFile().getParentFile(), "admin-debug.txt");
        // Set before the start, since the hub reads the dump path from this property.
        System.setProperty("finehub.admindebug", admin.getPath());
        // An empty category config, so finecosmetics.cfg holds only the [donate] part that Cos
        // adds; the prepare step writes both models and Dev's permission before the game starts.
        Cos.start("", () -> {
            Cos.model("Hat", "cap", "Cap", "A red cap", "", 100);
            Cos.model("Back", "wings", "Wings", "Big wings", "", 250);
            Game.write("plugins/PermissionsEx/permissions.yml", "users:\n  Dev:\n    permissions:\n    - finehub.admin\n");
        }, "player=Dev", Game.only("finehub", "finecosmetics", "Personalize"));
        Cos.run("op Dev", "tick 5");
    }

    @AfterAll
    static void stop() {
        Cos.h.run("quit");
    }

    /** Clicks the zone of the hub's admin panel. */
    static void adminZone(String name) throws Exception {
        // Waits for the frame to settle, then reads the dump's lines of the form zone name x y and
        // clicks at x, y.
        Cos.run("tick 3", "wait 0.3");
        String d = new String(Files.readAllBytes(admin.toPath()), StandardCharsets.UTF_8);
        for (String l : d.split("\n")) {
            if (l.startsWith("zone " + name + " ")) {
                String[] w = l.split(" ");
                Cos.run("click " + w[2] + " " + w[3], "tick 3");
                return;
            }
        }
        throw new AssertionError("no zone " + name + " in\n" + d);
    }

    /** Types the text into the editor's field in place of its own. */
    static void type(String field, String text) throws Exception {
        // Focuses the field's zone; Ctrl+A and BACK clear the old text, and RETURN commits the new
        // text.
        Cos.zone("ed:" + field);
        Cos.run("press LCONTROL+A", "press BACK", "type " + text, "press RETURN");
    }

    @Test
    @Order(1)
    void editorOpensFromTheHubsAdminPanel() throws Exception {
        // the hub opens on its tab Кастомизация; its tab Админка is the third on the rail
        Cos.run("key key.finehub.open", "wait 0.4", "click 11 63", "tick 3");
        adminZone("hub:personalization");
        adminZone("hub-cosmetics-admin");
        // The editor is open, the right is granted, and cap, the first model, is being edited.
        assertTrue(Cos.line("admin ").startsWith("admin true right true edit cap "), Cos.dump());
    }

    @Test
    @Order(2)
    void savedToPricesModelFilesAndAdminLog() throws Exception {
        type("name", "Red Cap");
        type("desc", "Made of wool");
        Cos.zone("ed-hidden");
        Cos.zone("ed-grant-pex");
        type("node", "donate.cap");
        Cos.zone("ed-layer-cut");
        // The typed -6 is stored as the number -6.0.
        type("cut", "-6");
        Cos.zone("ed-cape");
        Cos.zone("price-add");
        type("price-0-0-a", "150");
        Cos.zone("ed-save");
        assertTrue(Cos.line("adminmsg ").startsWith("adminmsg ok "), Cos.dump());
        String prices = Cos.file(Cos.DIR + "prices.json");
        assertTrue(prices.contains("\"cap\": {\n        \"hidden\": true,\n        \"grant\": \"pex\",\n        \"node\": \"donate.cap\",\n"
                + "        \"layer\": \"cut\",\n        \"cut\": -6.0,\n        \"hideCape\": true,\n        \"price\": [\n"), prices);
        assertTrue(prices.contains("\"amount\": 150"), prices);
        String file = Cos.file(Cos.MODELS + "Hat/cap.json");
        assertTrue(file.contains("\"Name\": \"Red Cap\"") && file.contains("\"Description\": \"Made of wool\""), file);
        String[] backups = new File(Cos.DIR + "backups").list();
        // Exactly two files in backups after this one save.
        assertEquals(2, backups.length, String.join(" ", backups));
        String log = Cos.file(Cos.DIR + "admin.log");
        // The log writes the name with an underscore for the space and notes only that the
        // description changed, with the settings before and after.
        assertTrue(log.contains(" Dev SAVE cap name=Red_Cap desc_changed bytes=") && log.contains(" before={} after={\"hidden\":true"), log);
        // the mod read its files again and every client got the new list, where the hidden cap is off the mod's sale
        assertTrue(Cos.dump().contains("model cap Hat owned false worn false shown true modPrice -1 server - right false desc 12 name Red_Cap"),
                Cos.dump());
        // off sale: another model
        Cos.zone("section:Back");
        Cos.zone("row:wings");
        Cos.zone("ed-sale");
        Cos.zone("ed-save");
        // Whitespace is stripped, so the check holds whatever the JSON layout.
        assertTrue(Cos.file(Cos.DIR + "prices.json").replaceAll("\\s", "").contains("\"wings\":{\"sale\":false}"),
                Cos.file(Cos.DIR + "prices.json"));
        assertTrue(Cos.dump().contains("model wings Back owned false worn false shown true modPrice -1 server nosale/"), Cos.dump());
    }

    @Test
    @Order(3)
    void rereadTakesPricesJsonAsItIsNow() throws Exception {
        String prices = Cos.file(Cos.DIR + "prices.json");
        // Edits the file on disk directly, replacing wings' sale false with a money price of 300,
        // before the reload.
        Game.write(Cos.DIR + "prices.json", prices.replace("\"sale\": false", "\"price\": [[{\"type\": \"money\", \"amount\": 300}]]"));
        Cos.zone("ed-reload");
        assertTrue(Cos.line("adminmsg ").startsWith("adminmsg ok "), Cos.dump());
        // After the reload wings shows sale/, where it showed nosale/ before.
        assertTrue(Cos.dump().contains("model wings Back owned false worn false shown true modPrice -1 server sale/"), Cos.dump());
        // The reload is logged under Dev with the count of 2 models.
        assertTrue(Cos.file(Cos.DIR + "admin.log").contains(" Dev reload: FineCosmetics 1.1.0: on, 2 models in prices.json"),
                Cos.file(Cos.DIR + "admin.log"));
    }
}

/*
 * Drives the hub's admin tab through its window as Dev; the tests run in order, and each one
 * leaves the window as the next expects it. start points four system properties at debug files:
 * the hub's tab list, the admin window's dump, a folder of answers, and a file whose writes
 * trigger the hub's bench hook. It writes configs to edit, starts the game with only finehub among
 * the other mods, and stores a kit as compressed NBT. The helpers click zones found in the dump,
 * type into fields and read result lines.
 */
package su.fm.finehub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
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
 * The Админка tab: the right from PermissionsEx, and its sections driven through the window (the
 * window's debug dump tells where its buttons and fields are), each write checked on the files, the
 * backups and the audit log.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HubAdminTest {
    static final String OTHERS = Game.only("finehub");
    static Host host;
    static File hubDebug, adminDebug, answers, forge;

    static String run(String... lines) {
        // Every command batch goes through here, so any error: line in the output fails the
        // calling test.
        String out = host.runAll(lines);
        assertFalse(out.contains("error:"), out);
        return out;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static String file(String path) throws Exception {
        return read(new File(host.dir, path));
    }

    static String window() throws Exception {
        // The wait gives the window time to rewrite its dump after the last action.
        run("wait 0.3");
        return read(adminDebug);
    }

    /** Clicks the centre of a zone of the window. */
    static void zone(String name) throws Exception {
        String w = window();
        for (String l : w.split("\n")) {
            // The trailing space keeps, for example, zone box from matching zone box-glint; fields
            // 2 and 3 of the line are the point to click.
            if (l.startsWith("zone " + name + " ")) {
                String[] p = l.split(" ");
                run("click " + p[2] + " " + p[3], "tick");
                return;
            }
        }
        throw new AssertionError("no zone " + name + " in\n" + w);
    }

    /** Types a new value into a field of the window. */
    static void field(String name, String value) throws Exception {
        zone("field:" + name);
        // Select-all before typing makes the new text replace the old value.
        run("press LCONTROL+A", "type " + value, "tick");
    }

    /** The window's last result line, once the answer came. */
    static String result() throws Exception {
        // Five ticks give the answer time to come before the first line starting with result is
        // returned.
        run("tick 5");
        for (String l : window().split("\n")) if (l.startsWith("result ")) return l;
        throw new AssertionError("no result in\n" + window());
    }

    static String tabs() throws Exception {
        run("wait 0.3");
        for (String l : read(hubDebug).split("\n")) if (l.startsWith("tabs")) return l;
        throw new AssertionError(read(hubDebug));
    }

    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        hubDebug = new File(dir, "hub-debug.txt");
        adminDebug = new File(dir, "admin-debug.txt");
        answers = new File(dir, "answers");
        forge = new File(dir, "forge.txt");
        System.setProperty("finehub.debug", hubDebug.getPath());
        System.setProperty("finehub.admindebug", adminDebug.getPath());
        System.setProperty("finehub.admindump", answers.getPath());
        System.setProperty("finehub.forgeadmin", forge.getPath());
        // A YAML file with a full-line comment, a trailing comment, a quoted value and a database
        // password; configsSectionEditsYamlAndHidesSecrets checks that all but the edited number
        // come back unchanged and that one entry is hidden.
        Game.write("plugins/FineClaims/config.yml", "# FineClaims\nclaims:\n  # the largest side of a claim\n"
                + "  max-size: 64 # blocks\n  name: \"Home\"\ndatabase:\n  password: hunter2\n");
        // The database block holds two lines, password and url, which the configs section hides as
        // hidden 2.
        Game.write("config/finehub/finecart/finecart.cfg", "database {\n    S:password=hunter2\n"
                + "    S:url=jdbc:mysql://127.0.0.1/shop\n}\n\ngeneral {\n    I:limit=5\n}\n");
        Game.write("config/finehub/customboxes/CustomBoxes/gold.json",
                "{\n  \"itemname\": \"Gold box\",\n  \"model\": \"gold\",\n  \"glint\": false,\n  \"priority\": 1\n}\n");
        // An empty file, so the kit's setting has no previous value in the audit log.
        Game.write("config/finehub/finekits/finekits.cfg", "");
        host = Game.start(dir, "player=Dev", OTHERS);
        // an NBTKits kit whose first item is a diamond
        NBTTagList items = new NBTTagList();
        // Three diamonds become the kit's first item, which the kits section reports later as
        // minecraft:diamond:0.
        items.func_74742_a(new ItemStack(Items.field_151045_i, 3).func_77955_b(new NBTTagCompound()));
        NBTTagCompound kit = new NBTTagCompound();
        kit.func_74782_a("kit", items);
        File kitFile = new File(dir, "plugins/kits/kits/start.kit");
        kitFile.getParentFile().mkdirs();
        Files.write(kitFile.toPath(), CompressedStreamTools.func_74798_a(kit));
        run("tick 5");
    }

    @AfterAll
    static void stop() {
        host.run("quit");
    }

    @Test
    @Order(1)
    void rightFromPermissionsExPushedAndCheckedAgain() throws Exception {
        // Only basket at first; adding the node and waiting 400 ticks brings the admin tab.
        assertEquals("tabs basket", tabs());
        run("console pex user Dev add finehub.admin", "tick 400");
        assertEquals("tabs basket admin", tabs());
        assertTrue(FineHubApi.open("admin"));
        assertTrue(window().contains("admin true"));
        // taken away: within 400 ticks the window closes and the tab goes
        run("console pex user Dev remove finehub.admin", "tick 400");
        // With the right removed, no screen is open any more.
        assertEquals(null, host.mc.field_71462_r);
        assertEquals("tabs basket", tabs());
        run("console pex user Dev add finehub.admin", "tick 400");
        assertTrue(FineHubApi.open("admin"));
    }

    @Test
    @Order(2)
    void tabsSectionWritesTheServerConfigAndReloads() throws Exception {
        zone("hub:basket");
        field("title", "Shop");
        zone("save");
        String r = result();
        // A result joins the write message and the command output with " || "; 7 is the number of
        // tabs reloaded.
        assertTrue(r.contains(" ok Записано в config/finehub/finehub-server.cfg: изменений 1 || ")
                && r.contains("FineHub: вкладки перечитаны (7)"), r);
        assertTrue(file("config/finehub/finehub-server.cfg").contains("S:title=Shop"));
        // The backup's name begins with the file's path, with each slash turned into an
        // underscore.
        assertTrue(new File(host.dir, "config/finehub/admin-backups").list()[0].startsWith("config_finehub_finehub-server.cfg."));
        assertTrue(file("config/finehub/admin-audit.log").contains(
                " | Dev | config/finehub/finehub-server.cfg | tabs.basket.title : Корзина -> Shop"));
        assertTrue(read(hubDebug).contains("basket=Shop"));
    }

    @Test
    @Order(3)
    void kitsSectionWritesFineKitsConfig() throws Exception {
        zone("section:1");
        String w = window();
        assertTrue(w.contains("kit start hidden= "), w);
        // the first item of the kit, read from its gzip NBT, is the row's preview
        File[] states = answers.listFiles((d, n) -> n.endsWith("-op2.json"));
        // Answers to op 2 carry a section's state; the kit's first item appears as id:damage.
        assertTrue(read(states[states.length - 1]).contains("\"first\":\"minecraft:diamond:0\""));
        zone("kit:start");
        zone("kit-shown");
        zone("save");
        String r = result();
        assertTrue(r.contains(" ok Записано в config/finehub/finekits/finekits.cfg: изменений 1"), r);
        String cfg = file("config/finehub/finekits/finekits.cfg");
        // Saving adds a kit block, with start nested inside it.
        assertTrue(cfg.contains("kit {") && cfg.contains("    start {\n        B:hidden=true\n    }"), cfg);
        assertTrue(file("config/finehub/admin-audit.log").contains("kit.start.hidden : (не было) -> true"));
    }

    @Test
    @Order(4)
    void boxesSectionEditsTheJsonInPlace() throws Exception {
        zone("section:2");
        zone("box:gold");
        zone("box-glint");
        zone("save");
        String r = result();
        assertTrue(r.contains(" ok Записано ящиков: 1"), r);
        // Only glint changes; the order of the keys and the formatting are kept.
        assertEquals("{\n  \"itemname\": \"Gold box\",\n  \"model\": \"gold\",\n  \"glint\": true,\n  \"priority\": 1\n}\n",
                file("config/finehub/customboxes/CustomBoxes/gold.json"));
        assertTrue(file("config/finehub/admin-audit.log").contains("glint : false -> true"));
    }

    @Test
    @Order(5)
    void configsSectionEditsYamlAndHidesSecrets() throws Exception {
        zone("section:3");
        zone("file:claims");
        String w = window();
        // hidden 1 is the database password, which is not offered for editing.
        assertTrue(w.contains("filedata claims") && w.contains(" hidden 1 "), w);
        field("entry:claims.max-size", "128");
        zone("save");
        String r = result();
        assertTrue(r.contains(" ok Записано в plugins/FineClaims/config.yml: изменений 1"), r);
        // The trailing comment, the quotes and the password line all survive; only 64 became 128.
        assertEquals("# FineClaims\nclaims:\n  # the largest side of a claim\n  max-size: 128 # blocks\n  name: \"Home\"\n"
                + "database:\n  password: hunter2\n", file("plugins/FineClaims/config.yml"));
        // a value that does not fit the YAML type is refused
        field("entry:claims.max-size", "big");
        zone("save");
        assertTrue(result().contains(" no claims.max-size: нужно целое число"));
        // the database lines of a Forge config are not shown at all
        zone("file:cart");
        w = window();
        // Neither hidden value appears anywhere in the dump.
        assertTrue(w.contains("filedata cart") && w.contains(" hidden 2 ") && !w.contains("hunter2"), w);
    }

    @Test
    @Order(6)
    void reloadSectionRunsConsoleCommandsWithTheirOutput() throws Exception {
        zone("section:4");
        zone("reload:sec:hub");
        String r = result();
        assertTrue(r.contains(" ok Выполнено: /finehub reload || ")
                && r.contains("FineHub: вкладки перечитаны (7), отправлены игрокам: 1"), r);
        // Console commands are audited with command in place of a file name, followed by their
        // output.
        assertTrue(file("config/finehub/admin-audit.log").contains(" | Dev | command | finehub reload -> "));
    }

    @Test
    @Order(7)
    void staleRateLimitedAndUnrightedRequestsAreRefused() throws Exception {
        // the hub's bench hook sends state, a save with a wrong hash and a reload each time
        for (int i = 0; i < 14; i++) {
            // Each write of hub runs one round of the bench hook; 14 rounds two ticks apart come
            // too often, so some answers say to wait.
            Files.write(forge.toPath(), "hub".getBytes(StandardCharsets.UTF_8));
            run("tick 2");
        }
        run("tick 5");
        StringBuilder all = new StringBuilder();
        for (File f : answers.listFiles((d, n) -> n.endsWith("-op4.json"))) all.append(read(f));
        assertTrue(all.toString().contains("Файл изменился на диске после того, как окно его получило"));
        assertTrue(all.toString().contains("Слишком часто: подождите пару секунд."));
        assertTrue(file("config/finehub/admin-audit.log").contains("STALE: not written, the file changed on disk"));
        run("console pex user Dev remove finehub.admin");
        // Answers to op 1 are left out of the count; after the right is removed, the next round
        // must add no answer and only log REFUSED.
        int before = answers.list((d, n) -> !n.endsWith("-op1.json")).length;
        Files.write(forge.toPath(), "hub".getBytes(StandardCharsets.UTF_8));
        run("tick 5");
        assertEquals(before, answers.list((d, n) -> !n.endsWith("-op1.json")).length, "no answer without the right");
        assertTrue(file("config/finehub/admin-audit.log").contains(" | Dev | REFUSED | op 1, no finehub.admin"));
    }
}

/*
 * Runs FineKits end to end with the hub. start writes four NBTKits kit files, a star icon and a
 * kits config, then starts Dev, gives him two kit permissions, and adds an op named Admin. The
 * kits and hub debug dumps go to kits.txt and hub.txt and are read back together with screen
 * frames and chat. The tests run in order and share state: order 5 takes starter and drops the
 * quick permission, order 6 adds it back, drops it again, renames vip and grants bypass, and order
 * 7 checks the config that results.
 */
package su.fm.finekits;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;
import standin.Host;

/** FineKits with NBTKits, PermissionsEx, FineNotifications and FineHub: Dev plays, Admin is an op. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KitsTest {
    static Host host;
    static File dir;

    /** An NBTKits kit file: the items (3 of each) and the seconds between takings. */
    static void kit(File dir, String id, long seconds, String... items) throws Exception {
        // Each item becomes a stack of 3 with damage 0, written to its own compound tag in the
        // list.
        NBTTagList list = new NBTTagList();
        for (String item : items) {
            NBTTagCompound tag = new NBTTagCompound();
            new ItemStack(Item.field_150901_e.func_82594_a(item), 3, 0).func_77955_b(tag);
            list.func_74742_a(tag);
        }
        NBTTagCompound kit = new NBTTagCompound();
        kit.func_74782_a("kit", list);
        kit.func_74772_a("time", seconds);
        File f = new File(dir, "plugins/kits/kits/" + id + ".kit");
        f.getParentFile().mkdirs();
        // Saved as compressed NBT at plugins/kits/kits/<id>.kit, holding the "kit" list and the
        // "time" seconds.
        Files.write(f.toPath(), CompressedStreamTools.func_74798_a(kit));
    }

    @BeforeAll
    static void start() throws Exception {
        dir = Game.folder();
        // The kits are quick (2 s), secret (0 s), starter (3600 s, two items) and vip (60 s).
        kit(dir, "quick", 2, "minecraft:apple");
        kit(dir, "secret", 0, "minecraft:paper");
        kit(dir, "starter", 3600, "minecraft:iron_ingot", "minecraft:wooden_axe");
        kit(dir, "vip", 60, "minecraft:diamond");
        new File(dir, "config/finehub/icons").mkdirs();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "config/finehub/icons/star.png"));
        // The notice comes 1 s after login, starter draws star.png, and secret is hidden from the
        // menu.
        Game.write("config/finehub/finekits/finekits.cfg", "notice {\n I:delaySeconds=1\n}\nkit {\n starter {\n"
                + "  S:icon=file:star.png\n }\n secret {\n  B:hidden=true\n }\n}\n");
        System.setProperty("finekits.debug", new File(dir, "kits.txt").getPath());
        System.setProperty("finehub.debug", new File(dir, "hub.txt").getPath());
        host = Game.start(dir, "player=Dev");
        // Dev may take starter and quick but not vip, and secret is hidden, so the menu shows
        // "доступно 2 из 3".
        host.runAll("console pex user Dev add kits.kit.starter", "console pex user Dev add kits.kit.quick", "join Admin", "op Admin");
    }

    @AfterAll
    static void stop() {
        host.run("quit");
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the lines, checks no tick failed, and gives the screen. */
    static String screen(String... lines) {
        String out = host.runAll(lines);
        // Checks for "error" anywhere, a broader check than the hub tests' "error:".
        assertFalse(out.contains("error"), out);
        return host.run("screen");
    }

    @Test
    @Order(1)
    void joinNoticeGoesThroughLpn() {
        // due 1 s after the login, checked every 20 server ticks (the first ran before the login): sent at about 2 s
        String hud = host.runAll("wait 2.5", "hud");
        assertTrue(hud.contains("Бонусы") && hud.contains("Quick") && hud.contains("Стартовый"), hud);
        assertFalse(hud.contains("VIP"), hud);
        // With FineNotifications present, the notice goes to the HUD and not to chat.
        assertFalse(host.run("chat").contains("Бонусы"));
    }

    @Test
    @Order(2)
    void listAskedThreeSecondsAfterConnecting() {
        host.run("as Admin /finekits reload");
        // Straight after start no client has asked for the list yet, so a reload reaches 0
        // players.
        assertTrue(host.run("chat Admin").contains("обновятся у 0 игроков"), "not asked before 3 s");
        host.runAll("wait 1.3", "as Admin /finekits reload");
        assertTrue(host.run("chat Admin").contains("обновятся у 1 игроков"));
    }

    @Test
    @Order(3)
    void opensByKeyCommandsAndHubTab() throws Exception {
        // Every way, the hub key included, must open the kits window, and Esc must close it again.
        for (String way : new String[] {"key key.finekits.open", "/kitmenu", "/наборы", "/kitsmenu", "key key.finehub.open"}) {
            assertTrue(screen(way, "wait 0.3").startsWith("screen: su.fm.finekits.client.GuiKits"), way);
            // The hub's kits tab badge shows 2, the kits Dev can take.
            if (way.contains("finehub")) assertTrue(read("hub.txt").matches("(?s).*\ntab kits [^\n]* badge='2'.*"), read("hub.txt"));
            assertTrue(screen("press ESCAPE", "tick 2").startsWith("screen: none"), way);
        }
    }

    @Test
    @Order(4)
    void listsKitsWithIconsByRights() throws Exception {
        String s = screen("/kitmenu", "wait 0.4");
        assertTrue(s.contains("доступно 2 из 3") && s.contains("Quick\n") && s.contains("Стартовый\n"), s);
        // Rows are 24 px apart: Quick at y 45, Стартовый at 69 and VIP at 93, which is grey with
        // "нет доступа".
        assertTrue(s.contains("VIP\n44 93 8a8f96 нет доступа"), s);
        assertFalse(s.contains("Secret"), s);
        String dump = read("kits.txt");
        assertTrue(dump.contains("kit starter title=Стартовый iconFile=star.png fileIcon=true"), dump);
        assertTrue(dump.contains("kit vip title=VIP iconFile=null fileIcon=false item=item.diamond access=false"), dump);
    }

    @Test
    @Order(5)
    void takesKitAndRefusesWaitingOrForbidden() {
        String s = screen("click 60 60", "press RETURN", "wait 0.3");
        assertTrue(s.contains("Набор \"Стартовый\" получен") && s.contains("Стартовый\n44 69 e8b04a через"), s);
        assertTrue(host.run("chat").contains("You got the kit starter"));
        EntityPlayerMP dev = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a("Dev");
        // The first inventory slot holds the 3 iron ingots from starter.
        assertEquals("3xitem.ingotIron@0", String.valueOf(dev.field_71071_by.field_70462_a[0]));

        host.runAll("press RETURN", "tick 5");
        // starter is now cooling down for 3600 s, so Return sends nothing.
        assertFalse(host.run("chat").contains("kit"), "a kit on cooldown is not asked for");

        // The client still lists quick as available, so the request goes out, the server refuses
        // it, and the row turns to no access.
        s = screen("console pex user Dev remove kits.kit.quick", "wait 1.1", "click 60 36", "press RETURN", "wait 0.3");
        assertTrue(s.contains("\"Quick\" не выдан - причина в чате") && s.contains("Quick\n44 45 8a8f96 нет доступа"), s);
        assertTrue(host.run("chat").contains("You may not take the kit quick"));
    }

    @Test
    @Order(6)
    void listAskedAgainAfterCooldownTypedKitAndReload() throws Exception {
        String s = screen("console pex user Dev add kits.kit.quick", "/kit quick", "tick 5");
        // A kit taken with /kit in chat also shows its 2 s cooldown in the open menu.
        assertTrue(s.contains("Quick\n44 45 e8b04a через 2 с"), s);

        s = screen("console pex user Dev remove kits.kit.quick", "wait 1");
        assertTrue(s.contains("Quick\n44 45 e8b04a через"), s);
        // While the cooldown runs the row keeps its timer; after 1 + 1.5 s, past the 2 s, the list
        // is asked for again and shows no access.
        assertTrue(screen("wait 1.5").contains("Quick\n44 45 8a8f96 нет доступа"));

        File cfg = new File(dir, "config/finehub/finekits/finekits.cfg");
        // The config already holds a vip section with S:title=VIP, and the edit renames it for the
        // reload.
        Files.write(cfg.toPath(), read("config/finehub/finekits/finekits.cfg").replace("S:title=VIP", "S:title=Золотой")
                .getBytes(StandardCharsets.UTF_8));
        s = screen("console pex user Dev add kits.bypass", "as Admin /finekits reload", "tick 5");
        // Bypass removes cooldowns, but only starter is allowed now, with quick dropped and vip
        // never given, hence 1 of 3.
        assertTrue(s.contains("Золотой") && s.contains("без откатов, доступно 1 из 3"), s);
        assertTrue(s.contains("Стартовый\n44 69 7be08a доступен"), s);
    }

    @Test
    @Order(7)
    void statusAndReloadForOpsWithKitSections() throws Exception {
        host.runAll("press ESCAPE", "chat Admin", "/finekits status", "tick 3");
        // Dev is not an op, so status lists no kits.
        assertFalse(host.run("chat").contains("quick:"));
        host.run("as Admin /finekits status");
        // One line per kit in id order, with its order value and its hidden or file-icon marks.
        assertEquals("quick: Quick, #0\nsecret: Secret, #10, скрыт\nstarter: Стартовый, #20, file:star.png\nvip: Золотой, #30\n",
                host.run("chat Admin"));
        host.run("as Admin /finekits");
        assertTrue(host.run("chat Admin").contains("/finekits reload | status"));
        // The config file keeps sections for quick and vip.
        assertTrue(read("config/finehub/finekits/finekits.cfg").matches("(?s).*kit \\{.* quick \\{.*S:title=Quick.* vip \\{.*"));
    }
}

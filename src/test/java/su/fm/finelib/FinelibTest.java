/*
 * Checks finelib's shared jobs against a host started once over a game folder that already holds
 * files in the old config layout. start builds the folder before the host starts, so the layout
 * migration sees those files, and stop quits the host after all tests. The host and folder are
 * shared statics used by every test: the migration test reads the folder directly, the price test
 * gives items through the host's commands, and the icon test writes PNGs under the hub folder. The
 * other checks run on values alone: wire frames, price JSON, number formatting and PNG name
 * parsing.
 */
package su.fm.finelib;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.zip.DataFormatException;
import javax.imageio.ImageIO;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Host;
import su.fm.finelib.net.Wire;
import su.fm.finelib.price.Comp;
import su.fm.finelib.price.Fmt;
import su.fm.finelib.price.Match;
import su.fm.finelib.price.PriceJson;

/** finelib's jobs, in a host started over a game folder of the old config layout. */
class FinelibTest {
    /**
     * Started once in start and quit once in stop, so every test talks to the same running game.
     */
    static Host host;
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        // Every Game.write below must come before Game.start, so that the old files are in place
        // when the host comes up.
        dir = Game.folder();
        Game.write("config/finenotifications.cfg", "old notifications");
        Game.write("config/finenotifications.cfg.bak", "backup");
        // CustomBoxes exists in both places on purpose, so the test can check that the move never
        // overwrites a file already at the new path.
        Game.write("config/CustomBoxes.cfg", "old boxes");
        Game.write("config/finehub/customboxes/CustomBoxes.cfg", "new boxes");
        host = Game.start(dir, "mods.off=*");
    }

    @AfterAll
    static void stop() {
        host.run("quit");
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void oldLayoutMovedOnceNeverOverwriting() throws Exception {
        // Asking for a module folder triggers the move: both the cfg and its .bak reach the module
        // folder and the old cfg is gone, while the old CustomBoxes stays put because a new one
        // was already there.
        FineDirs.module("finenotifications");
        assertEquals("old notifications", read("config/finehub/finenotifications/finenotifications.cfg"));
        assertEquals("backup", read("config/finehub/finenotifications/finenotifications.cfg.bak"));
        assertFalse(new File(dir, "config/finenotifications.cfg").exists());
        assertEquals("new boxes", read("config/finehub/customboxes/CustomBoxes.cfg"));
        assertEquals("old boxes", read("config/CustomBoxes.cfg"));
        // A fresh file at the old path after the move must survive a later FineDirs.hub call,
        // which shows the move happens only once.
        Game.write("config/finenotifications.cfg", "again");
        FineDirs.hub();
        assertEquals("again", read("config/finenotifications.cfg"), "the move runs once");
        // The leading "./" is dropped and config/finemail is rerouted under config/finehub.
        assertEquals("config/finehub/finemail/a.txt", su.fm.finelib.Layout.remap("./config/finemail/a.txt"));
    }

    @Test
    void wireFramesReadBackAndCapped() throws Exception {
        ByteBuf body = Unpooled.buffer();
        Wire.str(body, "привет");
        Wire.varint(body, 300);
        Wire.strs(body, List.of("a", "b"));
        // The body is framed under type byte 7; the type is read off first, so unpack is handed
        // only what follows it.
        ByteBuf frame = Wire.pack((byte) 7, body);
        assertEquals(7, frame.readByte());
        ByteBuf back = Wire.unpack(frame.copy());
        assertEquals("привет", Wire.str(back));
        assertEquals(300, Wire.varint(back));
        assertEquals(List.of("a", "b"), Wire.strs(back));
        // A cap of 4 bytes is far below the body's unpacked size, so unpack must fail with
        // DataFormatException rather than return a truncated buffer.
        assertThrows(DataFormatException.class, () -> Wire.unpack(frame.copy(), 4));
        ByteBuf json = Wire.packed((byte) 1, "{\"a\":1}");
        json.readByte();
        assertEquals("{\"a\":1}", Wire.unpacked(json));
    }

    @Test
    void priceReadPrintedAndCounted() throws Exception {
        // The second list begins with a bare string, which is skipped, so its first Comp is the
        // ore entry; "Item" with a capital letter is still read as an item.
        List<List<Comp>> price = PriceJson.price(JsonParser.parseString(
                "[[{\"type\":\"money\",\"amount\":1234567.5},{\"type\":\"item\",\"id\":\"minecraft:diamond\",\"count\":3},"
                        + "{\"type\":\"donate\",\"amount\":\"12,50\"}],[\"junk\",{\"type\":\"Item\",\"ore\":\"gemEmerald\"}]]"));
        assertEquals(2, price.size());
        List<Comp> first = price.get(0);
        // 1234567.5 prints with spaces between groups of three digits and a comma before the
        // fraction.
        assertEquals("1 234 567,5", Fmt.nice(first.get(0).amount));
        // describe(2) multiplies the count: 3 diamonds times 2 gives 6, and the item id gets a
        // ":0" suffix.
        assertEquals("6 x minecraft:diamond:0", first.get(1).describe(2));
        assertTrue(first.get(2).donate());
        // substring(4) drops a count prefix of the "1 x " kind, leaving only the ore name.
        assertEquals("ore:gemEmerald", price.get(1).get(0).describe(1).substring(4));
        assertEquals(new BigDecimal("12.5"), Fmt.amount(" 12,5 "));
        // Russian plural choice: 22 ends in 2 and takes the "few" form, while 112 ends in 12, in
        // the teens, and takes the "many" form despite its final 2.
        assertEquals("рубля", Fmt.plural(22, "рубль", "рубля", "рублей"));
        assertEquals("рублей", Fmt.plural(112, "рубль", "рубля", "рублей"));

        host.run("give Player minecraft:diamond 5");
        host.run("give Player minecraft:emerald 2");
        EntityPlayerMP p = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a("Player");
        // Both counts scan the same EntityPlayerMP named Player: 5 diamonds match the id comp, and
        // the 2 emeralds given above match the gemEmerald ore comp.
        assertEquals(5, Match.count(first.get(1), p.field_71071_by.field_70462_a));
        assertEquals(2, Match.count(price.get(1).get(0), p.field_71071_by.field_70462_a));
        // Writing the comp to JSON (with the true flag) and reading it back must keep its
        // description unchanged.
        assertEquals(first.get(1).describe(1), PriceJson.comp(PriceJson.comp(first.get(1), true)).describe(1));
    }

    private static File png(File folder, String name, int side, boolean noise) throws Exception {
        BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB);
        Random r = new Random(1);
        // A fixed seed of 1 gives the same noise every run; random pixels barely compress, which
        // keeps heavy.png over the byte cap.
        if (noise) for (int x = 0; x < side; x++) for (int y = 0; y < side; y++) img.setRGB(x, y, r.nextInt());
        File f = new File(folder, name);
        ImageIO.write(img, "png", f);
        return f;
    }

    @Test
    void iconFolderServesOnlyCheckedPngs() throws Exception {
        File icons = new File(FineDirs.hub(), "icons");
        icons.mkdirs();
        png(icons, "ok.png", 16, false);
        png(icons, "wide.png", 300, false);
        // The cap check is asserted on the file itself, so the later null for heavy.png is known
        // to come from its size alone.
        assertTrue(png(icons, "heavy.png", 200, true).length() > Png.MAX_BYTES);
        Files.write(new File(icons, "fake.png").toPath(), "not a png".getBytes(StandardCharsets.UTF_8));
        // Only ok.png passes: wide.png fails on its 300-pixel side, heavy.png on its bytes,
        // fake.png on its content, and none.png does not exist.
        IconFolder folder = new IconFolder(LogManager.getLogger("test"), "test", "");
        folder.folder(icons);
        assertArrayEquals(Files.readAllBytes(new File(icons, "ok.png").toPath()), folder.get("ok.png"));
        assertNull(folder.get("wide.png"));
        assertNull(folder.get("heavy.png"));
        assertNull(folder.get("fake.png"));
        assertNull(folder.get("none.png"));
        // The "file:" prefix and surrounding spaces are stripped, and a name that climbs out with
        // "../" yields null.
        assertEquals("a.png", Png.fileName(" file: a.png "));
        assertNull(Png.fileName("file:../a.png"));
    }
}

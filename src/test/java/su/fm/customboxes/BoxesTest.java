/*
 * Drives one running game host through the box feature end to end: the server loads box files and
 * fills in their missing keys, /boxes commands give boxes and keys, right-clicking spins the
 * roulette and hands out loot, and the daily limits, the dumps and a reload are checked. All tests
 * share the host and the players' inventories, so they must run in @Order sequence. Making Dev an
 * operator at the end of the first test is what lets the later commands through. Each later test
 * counts on the boxes, keys and diamonds the earlier ones left.
 */
package su.fm.customboxes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static su.fm.customboxes.Boxes.DIR;
import static su.fm.customboxes.Boxes.count;
import static su.fm.customboxes.Boxes.item;
import static su.fm.customboxes.Boxes.player;
import static su.fm.customboxes.Boxes.read;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import net.minecraft.entity.item.EntityItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;
import standin.Host;
import su.fm.customboxes.client.ClientLimits;

/** /boxes and the opening of a box by right-click, with its roulette screen, limits and history. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BoxesTest {
    /**
     * Started once in start and closed in quit, so every test sees the world as the previous one
     * left it.
     */
    static Host host;
    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        // Vote.json omits model, invSlotsMax and needkeysound, so the first test can see the
        // server write them in. Its one item has min and max both 2, so every Vote opening yields
        // exactly 2 diamonds.
        Game.write(DIR + "CustomBoxes/Vote.json", "{\n  \"itemname\": \"Vote box\",\n  \"invSlotsMin\": 1,\n  \"items\": [\n"
                + "    {\"itemstack\": {\"item\": \"minecraft:diamond\"}, \"min\": 2, \"max\": 2, \"weight\": 1}\n  ]\n}\n");
        Game.write(DIR + "CustomBoxes/Gold.json", "{\"itemname\": \"Gold box\", \"model\": \"gold\", \"needkey\": true, \"priority\": 5,"
                + " \"invSlotsMin\": 1, \"items\": [{\"itemstack\": {\"item\": \"minecraft:gold_ingot\"}, \"min\": 3, \"max\": 3}]}");
        // perDay is not written here; the server adds it at 20, which the reload test later
        // rewrites to 7. deliverAfterMs of 3000 is shorter than the reel, which the fourth test
        // relies on. The tests also expect the loot line in Bob's chat as well as Dev's.
        Game.write(DIR + "CustomBoxes.cfg", "general {\n    S:broadcastTier=COMMON\n    I:deliverAfterMs=3000\n    I:openEveryMs=0\n}\n");
        host = Game.start(dir, "player=Dev", "bukkit=false", Game.only("CustomBoxes", "dailyrewards"));
    }

    @AfterAll
    static void quit() {
        host.run("quit");
    }

    @Test
    @Order(1)
    void listShowsTheKindsAndTheFilesGetTheirMissingKeys() throws Exception {
        // Before the first tick: the server's own kinds (the host's client shares them once it has its copy).
        String list = host.run("console boxes list");
        assertEquals("§7Gold§r — Gold box§8 (1 предметов, gold, нужен ключ, приоритет 5)\n"
                + "§7Vote§r — Vote box§8 (1 предметов, wood, приоритет 0)\n", list);
        String vote = read(DIR + "CustomBoxes/Vote.json");
        // These checks pin where the added keys land: model right after invSlotsMin, invSlotsMax
        // present, and needkeysound just before items.
        assertTrue(vote.contains("  \"invSlotsMin\": 1,\n  \"model\": \"wood\",\n") && vote.contains("  \"invSlotsMax\": 1,\n")
                && vote.contains("  \"needkeysound\": \"random.fizz\",\n  \"items\": ["), vote);

        // Dev is not an operator yet, so /boxes list prints nothing here; only the permission
        // refusal appears, read from chat on the next line.
        assertEquals("", host.run("tick 3") + host.run("/boxes list") + host.run("tick 3"));
        assertEquals("You do not have permission to use this command.\n", host.run("chat"));
        // The limits of the day came with the login.
        assertEquals("§7Сегодня можно открыть ещё: §f20", ClientLimits.line("Vote", "Vote box"));
        // Every later test issues /boxes as Dev and depends on this.
        host.run("op Dev");
    }

    @Test
    @Order(2)
    void giveAndKeyFillTheInventoryAndDropTheRest() throws Exception {
        // runAll prints nothing for these commands; their answers are read from chat afterwards,
        // one line per command in order.
        assertEquals("", host.runAll("join Bob", "/boxes give Dev Vote 2", "/boxes key Dev", "/boxes give Dev Gold",
                "/boxes give Bob all 20", "/boxes give Nobody Vote", "/boxes give Dev Nope 2", "tick 3"));
        assertEquals("Выдано 2 x Vote box (Vote) игроку Dev\nВыдано ключей: 1 игроку Dev\nВыдано 1 x Gold box (Gold) игроку Dev\n"
                + "Выдано по 20 шт. каждого из 2 ящиков игроку Bob\nThat player cannot be found\nНет ящика Nope: /boxes list\n",
                host.run("chat"));
        assertEquals(2, count("Dev", CustomBoxes.box, "Vote"));
        assertEquals(1, count("Dev", CustomBoxes.key, null));
        assertEquals(20, count("Bob", CustomBoxes.box, "Gold"));
        // "all 20" gives 20 of each of the 2 kinds, 40 boxes in all. All 20 Gold and 16 Vote fit
        // the inventory, and the other 4 Vote boxes fall to the ground, counted below by their box
        // type among the world's item entities: 20 + 16 + 4 = 40.
        assertEquals(16, count("Bob", CustomBoxes.box, "Vote"));
        int dropped = 0;
        for (Object e : player("Bob").field_70170_p.field_72996_f)
            if (e instanceof EntityItem && BoxType.of(((EntityItem) e).func_92059_d()) == BoxType.get("Vote")) dropped++;
        assertEquals(4, dropped);
    }

    @Test
    @Order(3)
    void rightClickSpinsTheRouletteAndGivesTheLoot() throws Exception {
        // Slot 0 holds the Vote boxes given first. The box is taken as soon as the reel starts,
        // while the diamonds wait for its end.
        assertEquals("", host.runAll("hold Dev 0", "use", "tick 2"));
        String screen = host.run("screen");
        assertTrue(screen.startsWith("screen: su.fm.customboxes.client.GuiOpening\n") && screen.contains(" Vote box\n")
                && screen.contains(" Открываю...\n") && !screen.contains("Получено"), screen);
        assertEquals(1, count("Dev", CustomBoxes.box, "Vote"));
        assertEquals(0, count("Dev", item("minecraft:diamond"), null));

        // Space stops the reel: the server hears RouletteOver and hands the loot over.
        assertEquals("", host.runAll("press SPACE", "tick 3"));
        screen = host.run("screen");
        assertTrue(screen.contains(" Получено:\n") && screen.contains(" Diamond x2\n")
                && screen.contains(" Сегодня можно открыть ещё: 19\n") && screen.contains(" Открыть ещё (1)\n"), screen);
        assertEquals(2, count("Dev", item("minecraft:diamond"), null));
        assertEquals("Dev нашёл в ящике [Diamond x2]\n", host.run("chat"));
        assertEquals("Dev нашёл в ящике [Diamond x2]\n", host.run("chat Bob"));
        assertEquals("§7Сегодня можно открыть ещё: §f19", ClientLimits.line("Vote", "Vote box"));

        // Bob holds a box that needs a key and has none.
        assertEquals("", host.runAll("use Bob", "tick 2"));
        // The refusal goes only to Bob, and all 20 Gold boxes stay in his inventory.
        assertEquals("§cЭтот ящик открывается только ключом\n", host.run("chat Bob"));
        assertEquals(20, count("Bob", CustomBoxes.box, "Gold"));

        assertEquals("", host.run("tick 200"));
        // The history file appears some time after the ticks, so this polls up to 50 times at 50
        // ms (2.5 s) before reading it.
        for (int i = 0; i < 50 && !new File(DIR + "CustomBoxes-history.json").isFile(); i++) Thread.sleep(50);
        String history = read(DIR + "CustomBoxes-history.json");
        assertTrue(history.contains("\"p\":\"Dev\",\"k\":\"Vote\",\"n\":\"Vote box\""), history);
    }

    @Test
    @Order(4)
    void openAgainOpensTheNextBoxWhoseLootComesAfterDeliverMsWithoutAnAnswer() throws Exception {
        // RETURN presses the open-again button: the last Vote box is taken at once, while the
        // diamonds are still 2.
        assertEquals("", host.runAll("press RETURN", "tick 3"));
        String screen = host.run("screen");
        assertTrue(screen.contains(" Открываю...\n") && !screen.contains("Получено"), screen);
        assertEquals(0, count("Dev", CustomBoxes.box, "Vote"));
        assertEquals(2, count("Dev", item("minecraft:diamond"), null));
        // The reel spins 5.2 s; the server does not wait past deliverAfterMs (3 s).
        assertEquals("", host.run("wait 3.3"));
        // 3.3 s is past the 3 s delivery limit but short of the 5.2 s reel, so the diamonds go
        // from 2 to 4 while the screen still shows the reel spinning.
        assertEquals(4, count("Dev", item("minecraft:diamond"), null));
        assertEquals("Dev нашёл в ящике [Diamond x2]\n", host.run("chat"));
        assertTrue(host.run("screen").contains(" Открываю...\n"));

        // With a key the box that needs one opens, and the key is spent.
        assertEquals("", host.runAll("hold Dev 3", "use", "press SPACE", "tick 3"));
        assertEquals(0, count("Dev", CustomBoxes.key, null));
        assertEquals(3, count("Dev", item("minecraft:gold_ingot"), null));
        assertEquals("Dev нашёл в ящике [Gold Ingot x3]\n", host.run("chat"));
        assertTrue(host.run("screen").contains(" Gold box\n"));
    }

    @Test
    @Order(5)
    void limitsShowsAndResetsTheCountsOfTheDay() throws Exception {
        assertEquals("", host.runAll("/boxes limits Dev", "tick 3"));
        String said = host.run("chat");
        // 3 openings so far: two Vote and one Gold. Limits.today() supplies the same day label the
        // server prints.
        assertTrue(said.startsWith("Dev сегодня (" + Limits.today() + "): открыто 3 из 20; по видам: Vote 2, Gold 1. Новый день через "), said);
        assertTrue(read(DIR + "CustomBoxes-limits.json").contains("\"total\": 3"));

        // Ghost has never opened a box, so his reset answers that there is nothing to clear rather
        // than failing.
        assertEquals("", host.runAll("/boxes limits Dev reset", "/boxes limits Ghost reset", "tick 3"));
        assertEquals("§aСчётчики Dev за сегодня обнулены\nУ Ghost сегодня нет открытых ящиков\n", host.run("chat"));
        assertTrue(read(DIR + "CustomBoxes-limits.json").contains("\"players\": {}"));
        // The reset reaches the client as well: the allowance is back to 20.
        assertEquals("§7Сегодня можно открыть ещё: §f20", ClientLimits.line("Vote", "Vote box"));
    }

    @Test
    @Order(6)
    void itemAndInventoryAreDumpedAsBoxFileJson() throws Exception {
        // Slot 8 is empty, which gives the "nothing in hand" line. Slot 0 then holds the diamonds,
        // which is why the dump's stacksize is 4.
        assertEquals("", host.runAll("hold Dev 8", "/boxes item", "tick 2", "hold Dev 0", "/boxes item", "/boxes inventory", "tick 3"));
        assertEquals("В руке ничего нет\nЗаписано в CustomBoxesDump.txt\nЗаписано в CustomBoxesDump.txt\n", host.run("chat"));
        String dump = read("CustomBoxesDump.txt");
        assertTrue(dump.contains("// Item: Diamond\n{\n  \"item\": \"minecraft:diamond\",\n  \"stacksize\": 4,"), dump);
        // The inventory dump writes each stack as a box item entry with min 1, max 1 and weight 10
        // around its itemstack.
        assertTrue(dump.contains("{\"items\": [\n  {\n    \"min\": 1,\n    \"max\": 1,\n    \"weight\": 10,\n    \"itemstack\": {\n"
                + "      \"item\": \"minecraft:diamond\"") && dump.contains("\"item\": \"minecraft:gold_ingot\""), dump);
    }

    @Test
    @Order(7)
    void reloadReadsConfigAndBoxesAgainAndPushesThem() throws Exception {
        File cfg = new File(DIR + "CustomBoxes.cfg");
        // The replace only has an effect because the server wrote I:perDay=20 into the file at
        // start. Without that line the file stays as it is, and the limit checks below fail.
        Files.write(cfg.toPath(), read(cfg.getPath()).replace("I:perDay=20", "I:perDay=7").getBytes(StandardCharsets.UTF_8));
        Game.write(DIR + "CustomBoxes/New.json", "{\"itemname\": \"New box\", \"items\": []}");
        assertEquals("", host.runAll("/boxes reload", "tick 3"));
        String said = host.run("chat");
        // 3 kinds are read now: Vote, Gold and the new New.
        assertTrue(said.startsWith("§aЯщики перечитаны: 3, отправлены всем онлайн\n§7Окно Награды (DailyRewards-FM): sections "), said);
        assertTrue(read(DIR + "CustomBoxes/New.json").contains("\"model\": \"wood\""));
        assertEquals("§7Сегодня можно открыть ещё: §f7", ClientLimits.line("Vote", "Vote box"));
        // A kind added by reload gets the same new limit of 7.
        assertEquals("§7Сегодня можно открыть ещё: §f7", ClientLimits.line("New", "New box"));
    }
}

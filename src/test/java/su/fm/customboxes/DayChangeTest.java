/*
 * Runs a server whose limit is one box a day and whose day boundary falls 15 s ahead. The test
 * opens one box, then checks that the second is refused in chat, on screen and in the client
 * counts. It then waits past the boundary and checks that fresh counts reach the client and that
 * the stored counts are cleared with no action by the player, so the second box then opens.
 */
package su.fm.customboxes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneOffset;
import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Host;
import su.fm.customboxes.client.ClientLimits;

/** The daily limit refuses a box until the day changes; then the new counts reach the client by themselves. */
class DayChangeTest {
    @Test
    void theLimitRefusesUntilTheNewDaySendsFreshCounts() throws Exception {
        java.io.File dir = Game.folder();
        // A zone whose 12:00 (the new day here) comes 15 s from now.
        long boundary = System.currentTimeMillis() / 1000 + 15;
        // The offset makes the zone's time of day at boundary exactly 12:00. If boundary % 86400
        // is 50000, the offset is 43200 − 50000 = −6800 s, and 50000 − 6800 = 43200, which is
        // 12:00. The offset always lies in −43199..43200, inside ZoneOffset's ±18 h range.
        String zone = ZoneOffset.ofTotalSeconds((int) (12 * 3600 - boundary % 86400)).getId();
        Game.write(Boxes.DIR + "CustomBoxes.cfg", "general {\n    I:openEveryMs=0\n}\nlimits {\n    I:perDay=1\n"
                + "    S:resetTime=12:00\n    S:timeZone=" + zone + "\n}\n");
        Game.write(Boxes.DIR + "CustomBoxes/Vote.json", "{\"itemname\": \"Vote box\", \"invSlotsMin\": 1, \"items\": [{\"itemstack\": "
                + "{\"item\": \"minecraft:diamond\"}}]}");
        Host host = Game.start(dir, "player=Dev", "bukkit=false", Game.only("CustomBoxes"));
        // This day's label must be gone from the limits file after the change.
        String day = Limits.today();
        assertEquals("Выдано 2 x Vote box (Vote) игроку Dev\n", host.runAll("tick 3", "console boxes give Dev Vote 2"));
        // The second use, from slot 1, is refused because perDay is 1.
        assertEquals("", host.runAll("hold Dev 0", "use", "tick 3", "hold Dev 1", "use", "tick 3"));
        String chat = host.run("chat"), screen = host.run("press SPACE") + host.run("tick 2") + host.run("screen");
        assertTrue(chat.startsWith("§cНа сегодня хватит: открыто ящиков 1 из 1. Новый день через "), chat);
        assertTrue(screen.contains(" На сегодня хватит: открыто ящиков 1 из 1. Новый день\n")
                && screen.contains(" Лимит на сегодня\n"), screen);
        assertEquals("§7Сегодня можно открыть ещё: §f0", ClientLimits.line("Vote", "Vote box"));

        // Waits until 6 s past the boundary, so the server has passed into the new day before the
        // checks.
        assertEquals("", host.run("wait " + (boundary - System.currentTimeMillis() / 1000 + 6)));
        assertEquals("§7Сегодня можно открыть ещё: §f1", ClientLimits.line("Vote", "Vote box"));
        String file = Boxes.read(Boxes.DIR + "CustomBoxes-limits.json");
        assertTrue(!file.contains(day) && file.contains("\"players\": {}"), file);
        assertEquals("", host.runAll("use", "tick 3"));
        assertEquals(0, Boxes.count("Dev", CustomBoxes.box, "Vote"));
        host.run("quit");
    }
}

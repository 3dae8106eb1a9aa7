/*
 * Starts a game on a config and a reward day written by hand, then checks how rolls fall back.
 * With only a RARE group, and again with an empty COMMON group added, the diamond is still given,
 * both by give and through the window. Finally, a second day added by reload gets the example
 * while the hand-written day stays as it was.
 */
package ru.lorlano.dailyrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Host;

/** Hand-written config and reward day read back and kept when a day is added; rolls below the lowest group and onto an empty group. */
class LuckTest {
    @Test
    void rollsBelowTheLowestBoundAndOnAnEmptyGroupStillGiveTheOtherItems() throws Exception {
        File dir = Game.folder();
        // Only rewardsCount is set, so every other option keeps its default.
        Game.write("config/finehub/dailyrewards/config.cfg", "general {\n    I:rewardsCount=1\n}\n");
        // Only a RARE group (from 70): every roll under 70 is below the lowest bound.
        Game.write("config/finehub/dailyrewards/rewards/Day-1.json", "{\"rarities\": [{\"rarity\": \"RARE\", \"items\": "
                + "[{\"weight\": 5, \"item\": {\"id\": \"minecraft:diamond\", \"count\": 2}}]}]}");
        // Starting with dir keeps the files just written instead of emptying the folder again.
        Host host = Game.start(dir, "player=Dev", "bukkit=false", Game.only("dailyrewards", "finenotifications"));
        assertEquals("", host.run("tick 3"));
        String record = new String(Files.readAllBytes(new File(dir, "config/finehub/dailyrewards/players/Dev.json").toPath()), StandardCharsets.UTF_8);
        // The login roll already gave the diamond: the record's unclaimed item is
        // minecraft:diamond with count 2.
        assertTrue(record.contains("\"unclaimed\": {\n    \"id\": \"minecraft:diamond\",\n    \"count\": 2,"), record);

        // An empty hand adds an empty COMMON group: rolls under 70 land on it now.
        host.run("op Dev");
        // Dev's hand is empty, so /rw add writes a COMMON group whose items list is empty. The
        // chat answer is read and dropped.
        assertEquals("", host.run("/rw add 1 common 5") + host.run("tick 3"));
        host.run("chat");
        String day = new String(Files.readAllBytes(new File(dir, "config/finehub/dailyrewards/rewards/Day-1.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(day.contains("\"rarity\": \"COMMON\",\n      \"items\": []"), day);
        // Give may now land on the empty COMMON group, yet it still hands over the diamond, the
        // only item of the day.
        assertEquals("", host.run("/rw give Dev 1") + host.run("tick 3"));
        assertEquals("§a» §7Ежедневная награда: [Diamond] x2\n§7Successfull give reward to §6Dev\n", host.run("chat"));

        assertEquals("", host.run("key N") + host.run("tick 4"));
        // With rewardsCount 1 the window shows day 1 of 1. Two SPACE presses start the spin, skip
        // to its end and claim the diamond.
        assertTrue(host.run("screen").contains("День 1 из 1"));
        assertEquals("", host.run("press SPACE") + host.run("press SPACE") + host.run("tick 4"));
        assertEquals("§a» §7Ежедневная награда: [Diamond] x2\n", host.run("chat"));

        // A second day in the config: only the missing day gets the example, the written one stays.
        Game.write("config/finehub/dailyrewards/config.cfg", "general {\n    I:rewardsCount=2\n}\n");
        // Reloading with rewardsCount 2 writes Day-2.json with the example and leaves Day-1.json
        // holding the diamond.
        host.runAll("/rw reload", "tick 3");
        day = new String(Files.readAllBytes(new File(dir, "config/finehub/dailyrewards/rewards/Day-1.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(day.contains("minecraft:diamond") && new File(dir, "config/finehub/dailyrewards/rewards/Day-2.json").isFile(), day);
        host.run("quit");
    }
}

/*
 * Drives the DailyRewards admin command as player Dev and checks the chat each command brings,
 * plus the JSON files the commands write under config/finehub/dailyrewards. The tests run in
 * @Order sequence against one shared host, so each relies on the state before it: Dev is opped in
 * the first, and the diamond and stone stacks given in the third are what later adds and
 * inventories store. Game.start empties the game folder and turns off every mod but dailyrewards
 * and finenotifications.
 */
package ru.lorlano.dailyrewards;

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
import standin.Host;

/** /rewards (/rw) and its sub-commands, for admins; bad arguments answered with the usage. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsTest {
    /**
     * Shared by every test: created once in start and closed by quit.
     */
    static Host host;

    /**
     * Resolves the name against the game folder, which is the working folder, and decodes UTF-8
     * because the files can hold non-ASCII text.
     */
    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File("config/finehub/dailyrewards", name).toPath()), StandardCharsets.UTF_8);
    }

    /** Runs a typed command and returns the chat it brought. */
    static String say(String command) {
        // Joining both outputs lets one assertEquals check that neither the command nor the three
        // ticks printed anything. The ticks run before chat is read, so the command has been
        // handled by then.
        String out = host.run(command) + host.run("tick 3");
        assertEquals("", out);
        return host.run("chat");
    }

    @BeforeAll
    static void start() throws Exception {
        // Each argument becomes one host.properties line; Game.only builds the mods.off line.
        host = Game.start("player=Dev", "bukkit=false", Game.only("dailyrewards", "finenotifications"));
        assertEquals("", host.run("tick 3"));
    }

    @AfterAll
    static void quit() {
        host.run("quit");
    }

    @Test
    @Order(1)
    void onlyAdminsAndTheUsageLine() {
        // Dev is not op yet, so the first command is refused. Once opped, the bare /rewards and an
        // unknown sub-command both answer with the usage line.
        assertEquals("You do not have permission to use this command.\n", say("/rw help"));
        host.run("op Dev");
        assertEquals("§6/rw help - §7Display mod commands.\n", say("/rewards"));
        assertEquals("§6/rw help - §7Display mod commands.\n", say("/rw frob"));
    }

    @Test
    @Order(2)
    void helpCategoriesAndDay() {
        assertTrue(say("/rw help").contains("§6/rw give [player] [day] - §7Give reward to player.\n"));
        assertTrue(say("/rw categories").contains("   §6EXTREMLY§7. Minimal luck: §6108\n"));
        // Exact output for day 1 of the seeded rewards: one COMMON group holding one entry.
        assertEquals("§7Reward on day #§61\n\n§aCOMMON:\n   [Example chest]§7Weight: §625\n", say("/rw day 1"));
        // Days run from 1 to rewardsCount, which is 7 here; the last test lowers it to 3.
        assertEquals("§6[day] §cmust be a number from §61§c to §67§c.\n", say("/rw day 8"));
        // A sub-command missing its argument answers with its own usage line.
        assertEquals("§6/rw day [day] - §7Display rewards on chosen day.\n", say("/rw day"));
    }

    @Test
    @Order(3)
    void addAndInventoryWriteTheDayFiles() throws Exception {
        // Dev needs items in the inventory: add stores the diamonds (shown as "x3"), and inventory
        // stores both stacks.
        host.run("give Dev minecraft:diamond 3");
        host.run("give Dev minecraft:stone 7");
        assertTrue(say("/rw add 2 rare 10").contains("   [Diamond] x3§7Weight: §610\n"));
        String day2 = read("rewards/Day-2.json");
        // The new RARE group is written after the COMMON group already in the file.
        assertTrue(day2.indexOf("\"COMMON\"") < day2.indexOf("\"RARE\"") && day2.contains("\"id\": \"minecraft:diamond\""), day2);
        assertTrue(say("/rw day 2").contains("§aRARE:\n   [Diamond] x3§7Weight: §610\n"));
        assertEquals("§cCategory §6shiny§c is not registered!\n", say("/rw add 2 shiny 10"));
        assertEquals("§6[weight] §cmust be a number.\n", say("/rw add 2 rare x"));
        assertTrue(say("/rw inventory 3 common 5").contains("§7Successful added new items!"));
        String day3 = read("rewards/Day-3.json");
        assertTrue(day3.contains("minecraft:diamond") && day3.contains("minecraft:stone") && day3.contains("\"weight\": 5"), day3);
        // From the console the command is refused; replaceAll drops each § and the character after
        // it, so colour codes do not affect the comparison.
        assertEquals("This command may be run only by player.\n", host.run("console rw add 1 common 1").replaceAll("§.", ""));
        // days whose files hold no group yet: shown empty, and given one by add and inventory
        for (String day : new String[] {"5", "6"})
            Files.write(new File("config/finehub/dailyrewards/rewards/Day-" + day + ".json").toPath(), new byte[0]);
        // The reload rereads the emptied files, so day 5 shows only its header and a blank line.
        say("/rw reload");
        assertEquals("§7Reward on day #§65\n\n", say("/rw day 5"));
        // Both add and inventory create a group in a day whose file is empty.
        assertTrue(say("/rw add 5 rare 10").contains("§7Successful added new items!"));
        assertTrue(say("/rw inventory 6 common 5").contains("§7Successful added new items!"));
        assertTrue(read("rewards/Day-5.json").contains("minecraft:diamond") && read("rewards/Day-6.json").contains("minecraft:stone"));
    }

    @Test
    @Order(4)
    void luckGetAndSet() throws Exception {
        // Luck starts at 0. Setting it to 40 is written to players/Dev.json.
        assertEquals("§6Dev§7's luck: §60\n", say("/rw luck Dev get"));
        assertEquals("§7Now §6Dev§7's luck: §640\n", say("/rw luck Dev set 40"));
        assertTrue(read("players/Dev.json").contains("\"luck\": 40"));
        assertEquals("§6[value] §cmust be a number.\n", say("/rw luck Dev set x"));
        // A name with no record is answered with a message, not a value.
        assertEquals("§cPlayer §6Ghost§c never play here!\n", say("/rw luck Ghost get"));
    }

    @Test
    @Order(5)
    void giveRollsADayIntoThePendingSlot() {
        // The login roll still waits: it is handed over before the new one takes its place.
        assertEquals("§a» §7Ежедневная награда: [Example chest]\n§7Successfull give reward to §6Dev\n", say("/rw give Dev 2"));
        // Ghost is not online, so nothing is given.
        assertEquals("§cPlayer §6Ghost§c not play now!\n", say("/rw give Ghost 2"));
        // Pressing N and then four ticks must print nothing; the screen that opens is expected to
        // hold the pending-reward text.
        assertEquals("", host.run("key N") + host.run("tick 4"));
        assertTrue(host.run("screen").contains("Награда дня ждёт"));
        // Closing the screen leaves the last test with no window open.
        assertEquals("", host.run("press ESCAPE") + host.run("tick"));
    }

    @Test
    @Order(6)
    void reloadReadsTheConfigAgain() throws Exception {
        File cfg = new File("config/finehub/dailyrewards/config.cfg");
        // Rewrites config.cfg from its own current text. This only changes something if the seeded
        // file holds exactly "I:rewardsCount=7".
        Files.write(cfg.toPath(), read("config.cfg").replace("I:rewardsCount=7", "I:rewardsCount=3").getBytes(StandardCharsets.UTF_8));
        // The whole reload answer line must match, sections and flags included.
        assertEquals("§6\"Daily Rewards FM\"§7 has been reloaded! sections chests, daily; opens on first; the daily reward first when it waits\n", say("/rw reload"));
        // With rewardsCount=3, day 4 is now outside 1 to 3.
        assertEquals("§6[day] §cmust be a number from §61§c to §63§c.\n", say("/rw day 4"));
    }
}

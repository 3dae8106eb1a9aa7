/*
 * Runs one game in which the default time zone is moved to change the calendar day without
 * waiting, on a record prepared before start with auto-claim on. The tests share the host and run
 * in their Order: a login in auto mode, then Bob joining and the day changing under both players,
 * then Bob leaving, and finally the server stopping. Each step checks that a waiting reward is
 * handed over exactly once.
 */
package ru.lorlano.dailyrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;
import standin.Host;

/**
 * Auto mode on login, the day changing while online (the clock moved by the time zone), and the
 * pending rewards at logout and at server stop.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DayChangeTest {
    /**
     * Kept so that restore can give the JVM its zone back for the other test classes.
     */
    static final TimeZone ZONE = TimeZone.getDefault();
    static Host host;

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File("config/finehub/dailyrewards/players", name).toPath()), StandardCharsets.UTF_8);
    }

    @BeforeAll
    static void start() throws Exception {
        // Etc/GMT+12 is twelve hours behind UTC. The later switch to Etc/GMT-12, twelve hours
        // ahead, moves the local date forward by one day.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        File dir = Game.folder();
        // Written after folder() has emptied the directory and before start, so the login reads
        // this record: day 3, a last login of -1, luck 5 and auto-claim on.
        Game.write("config/finehub/dailyrewards/players/Dev.json",
                "{\"playerName\": \"Dev\", \"dayIterator\": 3, \"dayOfLastLogin\": -1, \"luck\": 5, \"autoClaim\": true}");
        host = Game.start(dir, "player=Dev", "bukkit=false", Game.only("dailyrewards", "finenotifications"));
    }

    @AfterAll
    static void restore() {
        // The last test already quits, which leaves Host.current null, so quit is sent only while
        // the host still runs. The zone is restored either way.
        if (Host.current != null) host.run("quit");
        TimeZone.setDefault(ZONE);
    }

    @Test
    @Order(1)
    void autoModeOpensTheWindowAfterThreeSeconds() throws Exception {
        assertEquals("", host.run("tick 3"));
        assertTrue(read("Dev.json").contains("\"dayIterator\": 1"), "no streak from day -1: progress reset");
        // In auto mode no hint appears. The window opens by itself between 2.5 and 3.2 seconds of
        // real time after the login ticks.
        assertTrue(host.run("screen").startsWith("screen: none"));
        assertFalse(host.run("hud").contains("ждёт:"));
        assertEquals("", host.run("wait 2.5"));
        assertTrue(host.run("screen").startsWith("screen: none"));
        assertEquals("", host.run("wait 0.7"));
        assertTrue(host.run("screen").startsWith("screen: ru.lorlano.dailyrewards.client.gui.GuiDaily"));
        assertEquals("", host.run("press ESCAPE") + host.run("tick"));
        assertTrue(host.run("screen").startsWith("screen: none"));
    }

    @Test
    @Order(2)
    void newDayWhileOnlineDeliversTheOldRollsTheNew() throws Exception {
        assertEquals("", host.run("join Bob") + host.run("tick 3"));
        // 36 stacks of 64 stone fill Bob's main inventory, so his next reward has no room.
        for (int i = 0; i < 36; i++) host.run("give Bob minecraft:stone 64");
        // A full 1200 ticks with the date unchanged bring no chat. After the zone jump, 3 ticks
        // are not enough, and the next 1200 bring the new day.
        assertEquals("", host.run("tick 1200"));
        assertEquals("", host.run("chat"));
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-12"));
        assertEquals("", host.run("tick 3"));
        assertEquals("", host.run("chat"), "the day is checked once in 1200 ticks");
        assertEquals("", host.run("tick 1200"));
        // Dev's waiting chest is handed over and a new one rolled, while his record moves to day 2
        // with luck 1.
        assertEquals("§a» §7Ежедневная награда: [Example chest]\n", host.run("chat"));
        assertTrue(read("Dev.json").contains("\"dayIterator\": 2") && read("Dev.json").contains("\"luck\": 1"));
        assertTrue(read("Dev.json").contains("\"unclaimed\""));
        // Bob's bag is full: his reward of yesterday lies on the ground.
        assertTrue(host.run("chat Bob").contains("Ежедневная награда: [Example chest]"));
        EntityPlayerMP bob = host.server.func_71203_ab().func_152612_a("Bob");
        int dropped = 0;
        // Exactly one item entity lies in Bob's world: the reward that did not fit.
        for (Object e : bob.field_70170_p.field_72996_f) if (e instanceof EntityItem) dropped++;
        assertEquals(1, dropped);
    }

    @Test
    @Order(3)
    void logoutDeliversThePendingReward() throws Exception {
        // Bob's new roll waits until he leaves. The leave hands it over and removes the unclaimed
        // field from his file.
        assertTrue(read("Bob.json").contains("\"unclaimed\""));
        assertEquals("", host.run("leave Bob"));
        assertFalse(read("Bob.json").contains("\"unclaimed\""));
    }

    @Test
    @Order(4)
    void serverStopDeliversThePendingReward() throws Exception {
        // Dev's entity is taken before quit, so that his inventory can still be read after the
        // server has stopped.
        EntityPlayerMP dev = host.server.func_71203_ab().func_152612_a("Dev");
        assertEquals("", host.run("quit"));
        assertFalse(read("Dev.json").contains("\"unclaimed\""));
        // The first slot holds two: the chest handed over at the day change and the one handed
        // over at stop.
        assertEquals(2, dev.field_71071_by.field_70462_a[0].field_77994_a);
    }
}

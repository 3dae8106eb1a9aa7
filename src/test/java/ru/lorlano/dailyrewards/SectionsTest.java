/*
 * Registers another mod's section through RewardsSections as a map of id, title, height and two
 * callbacks, records in calls what the window does with them, and reads tab positions from the
 * screen dump. It then swaps the section order in config.cfg, reloads it on the server through
 * SectionsServer, and checks that the open window redraws its tabs in the new order.
 */
package ru.lorlano.dailyrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import org.junit.jupiter.api.Test;
import ru.lorlano.dailyrewards.api.RewardsSections;
import ru.lorlano.dailyrewards.api.SectionsServer;
import standin.Game;
import standin.Host;

/** Another mod's section as a tab of the window, and the tab order reloaded from the server's config. */
class SectionsTest {
    @Test
    void sectionTabOpensAndTheServerReordersTheTabs() throws Exception {
        Host host = Game.start("player=Dev", "bukkit=false", Game.only("dailyrewards", "finenotifications"));
        List<String> calls = new ArrayList<String>();
        Map<String, Object> spec = new HashMap<String, Object>();
        spec.put("id", "chests");
        spec.put("title", "Ларцы");
        spec.put("height", 20);
        spec.put("open", (Consumer<String>) arg -> calls.add("open " + arg));
        // The open callback records its argument. The draw callback records itself only the first
        // time, however many frames the tab is drawn.
        spec.put("draw", (Function<int[], Object>) a -> {
            if (!calls.contains("draw")) calls.add("draw");
            return null;
        });
        assertTrue(RewardsSections.register(spec));

        // A reward waits, so the window opens on the daily tab; the order puts Ларцы first.
        assertEquals("", host.run("key N") + host.run("tick 4") + host.run("wait 0.3"));
        String screen = host.run("screen");
        // Each tab appears in the dump as x, y, colour and title. Ларцы sits first at x 54 and the
        // daily tab at 96, and the daily tab is open with neither section callback called yet.
        assertTrue(screen.contains("54 19 8a93a6 Ларцы") && screen.contains("96 19 ffb030 Награда дня"), screen);
        assertTrue(screen.contains("Получить") && calls.isEmpty(), screen);

        // Clicking at (60, 20) hits the Ларцы tab: open runs once with a null argument, then draw
        // runs, and the daily claim button is gone.
        assertEquals("", host.run("click 60 20") + host.run("tick"));
        assertEquals("[open null, draw]", calls.toString());
        assertFalse(host.run("screen").contains("Получить"));

        File cfg = new File("config/finehub/dailyrewards/config.cfg");
        String text = new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8);
        // Swaps the two lines of the section list in the written config, putting daily ahead of
        // chests.
        Files.write(cfg.toPath(), text.replace("        chests\n        daily\n", "        daily\n        chests\n").getBytes(StandardCharsets.UTF_8));
        // Reload reads the file on the server and answers with a summary of what it now holds.
        // Three ticks later the window shows the daily tab at 54 and Ларцы at 132.
        assertEquals("sections daily, chests; opens on first; the daily reward first when it waits", SectionsServer.reload());
        assertEquals("", host.run("tick 3"));
        screen = host.run("screen");
        assertTrue(screen.contains("54 19 ffffff Награда дня") && screen.contains("132 19 4c8bf5 Ларцы"), screen);
        host.run("quit");
    }
}

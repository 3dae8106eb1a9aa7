/*
 * Checks that 70 models, each with a description of about 990 characters, all reach the client,
 * and that their descriptions follow afterwards. An appender on the Personalize logger collects
 * every event at ERROR or above, so the assertion right after start shows that sending the list at
 * login did not fail. The window is then opened from the inventory, and its dump is checked for
 * the model count, the description count and the first model's fields.
 */
package su.fm.finecosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** A list of models too long for Personalize's own packet goes in the long form through the mixins. */
class LongListTest {
    @AfterAll
    static void stop() {
        Cos.h.run("quit");
    }

    @Test
    void longListArrivesThenItsDescriptions() throws Exception {
        List<String> errors = new CopyOnWriteArrayList<String>();
        AbstractAppender appender = new AbstractAppender("test", null, null, true, Property.EMPTY_ARRAY) {
            public void append(LogEvent e) {
                // isMoreSpecificThan(ERROR) holds for ERROR and FATAL only, so warnings and lower
                // levels are not collected.
                if (e.getLevel().isMoreSpecificThan(org.apache.logging.log4j.Level.ERROR))
                    errors.add(e.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        ((org.apache.logging.log4j.core.Logger) LogManager.getLogger("Personalize")).addAppender(appender);
        // Each description is these 990 x's followed by the model's index, so hat100 (index 0)
        // gets 991 characters, which is the desc 991 of the expected dump line.
        String desc = "x".repeat(990);
        Cos.start("", () -> {
            // The ids run from hat100 to hat169 and the names from Hat 0 to Hat 69, and every
            // price is 10.
            for (int i = 0; i < 70; i++) Cos.model("Hat", "hat" + (100 + i), "Hat " + i, desc + i, "", 10);
        }, "player=Dev");
        // at login the server had ticked: the list waits for the client's hello instead of failing in the mod's own form
        assertEquals("[]", errors.toString());
        // In the inventory, the click at 310 43 is the button that opens GuiCosmetics, the same
        // point select in ShopTest clicks.
        Cos.run("tick 5", "key key.inventory", "tick 2", "click 310 43", "tick 3");
        String d = Cos.dump();
        // all 70 came (the mod's own packet could not carry them), then the descriptions, which the long form
        // leaves blank, on FineCosmetics' channel
        assertTrue(d.contains("list 70 models 70") && d.contains(" descs 70")
                && d.contains("model hat100 Hat owned false worn false shown false modPrice 10 server - right false desc 991 name Hat_0"), d);
    }
}

/*
 * Starts the game with only finehub and finecosmetics among the mods, so Personalize is absent,
 * and checks that the module leaves every trace of itself off.
 */
package su.fm.finecosmetics;

import standin.Game;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import su.fm.finecosmetics.client.CosmeticsMenu;

/** Without Personalize the module stays off: no server part, no window for the hub, no button. */
class NoPersonalizeTest {
    @AfterAll
    static void stop() {
        Cos.h.run("quit");
    }

    @Test
    void offWithoutPersonalize() throws Exception {
        // Personalize off, and the mods that are not this job's (their toasts and buttons would be drawn on the inventory too)
        Cos.start("", () -> Cos.model("Hat", "cap", "Cap", "", "", 100), "player=Dev", Game.only("finehub", "finecosmetics"));
        // The server console does not know the finecosmetics command at all.
        assertTrue(Cos.run("console finecosmetics status").contains("Unknown command"));
        // No prices.json is created in the module's folder.
        assertFalse(new java.io.File(Cos.DIR + "prices.json").exists());
        assertNull(CosmeticsMenu.screen());
        // The inventory key brings up the plain GuiInventory, with nothing swapped in for it.
        assertEquals("screen: net.minecraft.client.gui.inventory.GuiInventory\n", Cos.run("key key.inventory", "tick 2", "screen"));
    }
}

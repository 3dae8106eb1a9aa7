/*
 * Checks the boxes-in-rewards setting: a basket row holding a loot box is not given by /cart get;
 * the player is instead pointed to the rewards window's Ларцы section. The test also checks that
 * the cart window shows a button for that section, and that clicking it opens the rewards screen
 * while the row stays in the table.
 */
package su.fm.finecart;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Host;

/** Boxes of CustomBoxes kept for the rewards: not taken, but opened in the section Ларцы. */
class CartBoxesTest {
    static Host host;
    static long box;

    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        Cart.table();
        Cart.config("", "boxes {\n    B:openInRewards=true\n}\n");
        // The box's display name comes from this JSON file, which the row's extra value "common"
        // refers to.
        Game.write("config/finehub/customboxes/CustomBoxes/common.json", "{\"itemname\": \"Common box\", \"items\": []}\n");
        box = Cart.row("item", "CustomBoxes_ItemLootBox", "Dev", 2, "common");
        host = Game.start(dir, "player=Dev");
        host.runAll("op Dev", "tick 60");
    }

    @AfterAll
    static void stop() {
        host.run("quit");
    }

    @Test
    void boxesInRewardsOpenTheSection() throws Exception {
        host.run("/cart get " + box);
        // The chat line uses the name from common.json, which confirms the box was looked up
        // rather than given.
        Cart.until(host, "chat", "§eCommon box открывается в окне Награды, раздел Ларцы (клавиша N или F4)");
        // The row still holds its two boxes, so the get removed nothing.
        assertTrue(Cart.rows("Dev").toString().contains(" 2 common")); // not taken
        host.run("/cart gui");
        String s = Cart.until(host, "screen", "0b1416 В Ларцы");
        assertTrue(s.contains("Common box") && s.contains("открывается в Наградах, раздел Ларцы"), s);
        // After the window settles, the click lands on the В Ларцы button found in the screen dump
        // above.
        host.runAll("wait 0.3", "click 349 216");
        s = Cart.until(host, "screen", "В корзине: 2");
        // The rewards screen is now open on the Ларцы section and shows the basket count of 2.
        assertTrue(s.contains("screen: ru.lorlano.dailyrewards.client.gui.GuiDaily") && s.contains(" Ларцы\n"), s);
    }
}

/*
 * Tests the cosmetics window for player Dev, who owns only the mask. Cos.start is handed a setup
 * step that defines four models, Dev's player file, prices.json looks and a server config with
 * legacyWindow=false. The Drawn listener on Forge's event bus records, for each drawn player
 * frame, whether the head layer, body wear and cape show and any head cut. drawn() ticks and then
 * reports those fields. The tests run in order on one session, so later ones build on earlier
 * ones; for example, the cap bought in the fourth test stays owned. finehub.debug points the hub's
 * debug output at hub-debug.txt, which the first test reads to find where the tab is drawn.
 */
package su.fm.finecosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.denr01.personalize.gui.PersonalizeGui;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.model.ModelRenderer;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;
import standin.MariaDb;

/**
 * The window of a player (no admin) who owns the mask: its ways in, browsing and the preview, trying on, wearing,
 * buying at the mod's price, the wallet, the cape and how the looks of prices.json change the drawn player.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowTest {
    /**
     * The hub's debug file in the working folder, read directly by the first test.
     */
    static File hub;
    /**
     * One instance, registered once. Its fields are overwritten each time a player frame is drawn.
     */
    static final Drawn DRAWN = new Drawn();

    @BeforeAll
    static void start() throws Exception {
        hub = new File(new File(".").getAbsoluteFile().getParentFile(), "hub-debug.txt");
        // Set before Cos.start so the host's hub writes its debug lines to this file.
        System.setProperty("finehub.debug", hub.getPath());
        Cos.start("", () -> {
            // Hat gets two models and Face and Back one each, which is why the section lists below
            // read "list 2" for Hat and "list 1" for the others, out of "models 4".
            Cos.model("Hat", "cap", "Cap", "A red cap", "", 100);
            Cos.model("Hat", "visor", "Visor", "", "", 40);
            Cos.model("Face", "mask", "Mask", "", "", 50);
            Cos.model("Back", "wings", "Wings", "Big wings", "", 250);
            // Dev owns the mask and wears nothing.
            Game.write("config/Personalization/players/Dev.json", "{\"Bought\": [\"mask\"], \"Wearing\": []}");
            // The looks: cap hides a layer, visor cuts the head layer at -6, and wings hide a
            // layer and the cape. The last test expects the cap to hide the head layer and the
            // wings to hide body wear.
            Game.write(Cos.DIR + "prices.json", "{\"models\": {\"cap\": {\"layer\": \"hide\"}, \"visor\": {\"layer\": \"cut\", \"cut\": -6},"
                    + " \"wings\": {\"layer\": \"hide\", \"hideCape\": true}}}");
            // legacyWindow=false is what makes the mod's own window give way to GuiCosmetics in
            // the first test.
            Game.write("config/finehub/finehub-server.cfg", "tabs {\n    personalization {\n        B:legacyWindow=false\n    }\n}\n");
        }, "player=Dev");
        // Registered once for the whole class, after the host has started.
        MinecraftForge.EVENT_BUS.register(DRAWN);
    }

    @AfterAll
    static void stop() {
        Cos.h.run("quit");
    }

    /** What the player's model looked like while it was drawn last (between Forge's events before and after). */
    public static class Drawn {
        /**
         * Written only in specials, so each reflects the last drawn frame.
         */
        boolean head, cape, body;
        /**
         * Stays null unless the head renderer is of a class named Clip.
         */
        Float cutY;

        /** A model with a body wear layer, as a skin mod gives the player. */
        public static class SkinModel extends ModelBiped {
            /**
             * Provides the body wear renderer whose visibility specials reads.
             */
            public ModelRenderer bipedBodyWear = new ModelRenderer(this);
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void pre(RenderPlayerEvent.Pre e) {
            // Runs at HIGHEST, before the mod's handlers, so they see a model with bipedBodyWear.
            // The model is replaced only when it is not a SkinModel already.
            if (!(e.renderer.field_77109_a instanceof SkinModel)) e.renderer.field_77109_a = new SkinModel();
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void specials(RenderPlayerEvent.Specials.Pre e) throws Exception {
            ModelRenderer hat = e.renderer.field_77109_a.field_78114_d;
            head = hat.field_78806_j;
            cutY = null;
            // The class is matched by simple name, and its private cutY is read through
            // reflection.
            if (hat.getClass().getSimpleName().equals("Clip")) {
                Field f = hat.getClass().getDeclaredField("cutY");
                f.setAccessible(true);
                cutY = f.getFloat(hat);
            }
            // The cast holds because pre swapped in a SkinModel earlier in the same render.
            body = ((SkinModel) e.renderer.field_77109_a).bipedBodyWear.field_78806_j;
            cape = e.renderCape;
        }
    }

    static String drawn() {
        // Two ticks so a frame is drawn. The result looks like "head true cut -6.0 body true cape
        // true".
        Cos.run("tick 2");
        return "head " + DRAWN.head + " cut " + DRAWN.cutY + " body " + DRAWN.body + " cape " + DRAWN.cape;
    }

    @Test
    @Order(1)
    void windowOpensFromTheInventoryInPlaceOfTheOldOneAndFromTheHub() throws Exception {
        // The inventory screen is expected to show a " P" button; clicking 310 43 opens
        // GuiCosmetics.
        Cos.run("key key.inventory", "tick 2");
        assertTrue(Cos.screen().contains(" P"));
        Cos.run("click 310 43", "tick 3");
        assertTrue(Cos.screen().startsWith("screen: su.fm.finecosmetics.client.GuiCosmetics\n"));
        Cos.run("press ESCAPE", "tick 2");
        // the mod opens its own window: the server closed it (legacyWindow=false), ours comes instead
        Cos.h.mc.func_147108_a(new PersonalizeGui());
        assertTrue(Cos.screen().startsWith("screen: su.fm.finecosmetics.client.GuiCosmetics\n"));
        // The wait lets the hub rewrite its debug file before it is read.
        Cos.run("press ESCAPE", "tick 2", "key key.finehub.open", "wait 0.4");
        String d = new String(Files.readAllBytes(hub.toPath()), StandardCharsets.UTF_8);
        // Takes the first "tab personalization ..." line; words 2 and 3 are its x and y. For
        // example, "tab personalization 40 60 ..." gives a click at 45 65, five pixels inside.
        String tab = d.substring(d.indexOf("\ntab personalization ") + 1).split("\n")[0];
        String[] r = tab.split(" ");
        Cos.run("click " + (Integer.parseInt(r[2]) + 5) + " " + (Integer.parseInt(r[3]) + 5), "tick 3");
        assertTrue(Cos.screen().startsWith("screen: su.fm.finecosmetics.client.GuiCosmetics\n"));
        d = new String(Files.readAllBytes(hub.toPath()), StandardCharsets.UTF_8);
        // The debug file is read again, since clicking the tab changes the session line.
        assertTrue(d.contains("session true active personalization"), d);
    }

    @Test
    @Order(2)
    void browseBySectionSearchMineAndTurnPanZoomThePreview() throws Exception {
        // Back holds only wings, so it lists one model and selects it.
        Cos.zone("section:Back");
        assertTrue(Cos.dump().contains("view section Back selected wings") && Cos.dump().contains("list 1 models 4"), Cos.dump());
        Cos.zone("section:Hat");
        assertTrue(Cos.dump().contains("list 2 models 4"), Cos.dump());
        Cos.zone("search");
        Cos.run("type vis", "tick 2");
        String d = Cos.dump();
        assertTrue(d.contains("list 1 models 4") && d.contains("model visor "), d);
        // Three BACK presses erase "vis", and RETURN ends the search.
        Cos.run("press BACK", "press BACK", "press BACK", "press RETURN");
        Cos.zone("filter-mine");
        // Hat is still selected, and Dev owns nothing in it, so the mine filter shows the
        // empty-section line.
        assertTrue(Cos.screen().contains(" В этом разделе у вас пока ничего\n"));
        Cos.zone("section:Face");
        // Face under the mine filter lists the owned mask.
        assertTrue(Cos.dump().contains("list 1 models 4") && Cos.dump().contains("model mask Face owned true"), Cos.dump());
        Cos.zone("filter-all");
        // the figure: left drag turns, right drag pans, the wheel zooms
        Cos.run("drag 94 104", "drag 124 104", "release 124 104", "tick 2");
        assertTrue(Cos.line("preview ").startsWith("preview yaw 42.0 "), Cos.dump());
        // The trailing 1 on the first drag makes it a right drag. Its 10 pixels become "pan 10 0",
        // and two wheel steps bring the zoom target to 1.15.
        Cos.run("drag 94 104 1", "drag 104 104", "release 104 104", "tick 2", "wheel 2", "tick 2");
        String p = Cos.line("preview ");
        assertTrue(p.contains(" pan 10 0 target 42.0 -8.0 1.15 "), p);
    }

    @Test
    @Order(3)
    void tryOnAndOffThenWearAndTakeOff() throws Exception {
        Cos.zone("section:Hat");
        Cos.zone("row:cap");
        Cos.zone("try");
        // The first try puts the cap on. The second takes it off but keeps trying on with nothing
        // shown, and try-reset ends trying.
        assertTrue(Cos.line("trying ").equals("trying true cap"), Cos.dump());
        Cos.zone("try");
        assertTrue(Cos.line("trying ").equals("trying true "), Cos.dump());
        Cos.zone("try-reset");
        assertTrue(Cos.line("trying ").equals("trying false "), Cos.dump());
        Cos.zone("section:Face");
        // Wearing the owned mask marks it worn and shown and saves it in Dev.json's Wearing list;
        // a second wear takes it off.
        Cos.zone("wear");
        assertTrue(Cos.dump().contains("model mask Face owned true worn true shown true"), Cos.dump());
        assertTrue(Cos.file("config/Personalization/players/Dev.json").contains("\"Wearing\": [\n    \"mask\"\n  ]"));
        Cos.zone("wear");
        assertTrue(Cos.dump().contains("model mask Face owned true worn false shown false"), Cos.dump());
    }

    @Test
    @Order(4)
    void buyAtTheModsPriceThenOwned() throws Exception {
        Cos.zone("section:Hat");
        Cos.zone("row:cap");
        // Buy is clicked twice before the cap shows as owned.
        Cos.zone("buy");
        Cos.zone("buy");
        assertTrue(Cos.dump().contains("model cap Hat owned true"), Cos.dump());
        String m = Cos.line("message ");
        assertTrue(m.startsWith("message ok ") && m.contains(" Cap."), m);
        assertEquals("Bought: Cap.\n", Cos.run("chat"));
    }

    @Test
    @Order(5)
    void walletInTheHeaderAskedEveryFiveSeconds() throws Exception {
        // The game balance is set through the console and the site balance through SQL. After 5.2
        // s, one five-second poll has passed and the header shows both values.
        Cos.run("console money set Dev 700");
        MariaDb.sql("UPDATE dle_users SET money = '80' WHERE name = 'Dev'");
        Cos.run("wait 5.2");
        String s = Cos.screen();
        assertTrue(s.contains(" 700\n") && s.contains(" 80 F\n"), s);
    }

    @Test
    @Order(6)
    void capeHiddenForAllThenShown() throws Exception {
        // The cape is drawn at first. view-cape writes Dev's lowercase name into capes.json, and
        // the drawn cape changes only once the server's looks arrive.
        assertTrue(drawn().endsWith("cape true"));
        Cos.zone("view-cape");
        assertEquals("[\"dev\"]", Cos.file(Cos.DIR + "capes.json"));
        // past the window's own 3 s: the server's looks say so
        Cos.run("wait 3.2");
        assertTrue(Cos.dump().contains("capes dev "), Cos.dump());
        assertTrue(drawn().endsWith("cape false"));
        // The second toggle empties the list, and after the same wait the cape is drawn again.
        Cos.zone("view-cape");
        assertEquals("[]", Cos.file(Cos.DIR + "capes.json"));
        Cos.run("wait 3.2");
        assertTrue(drawn().endsWith("cape true"));
    }

    @Test
    @Order(7)
    void looksHideOrCutTheHeadLayerHideBodyWearAndCape() throws Exception {
        // Baseline with nothing tried on: every layer shown and no cut.
        assertEquals("head true cut null body true cape true", drawn());
        Cos.zone("section:Hat");
        Cos.zone("row:cap");
        Cos.zone("try");
        // Trying the cap hides the head layer. Trying the visor leaves it shown but cut at -6.0,
        // and trying the wings hides body wear and the cape.
        assertEquals("head false cut null body true cape true", drawn());
        Cos.zone("try-reset");
        Cos.zone("row:visor");
        Cos.zone("try");
        assertEquals("head true cut -6.0 body true cape true", drawn());
        Cos.zone("try-reset");
        Cos.zone("section:Back");
        Cos.zone("try");
        assertEquals("head true cut null body false cape false", drawn());
    }

    @Test
    @Order(8)
    void helloWaitsForAModListThatComesAfterThePlayer() throws Exception {
        // The window is closed before the player leaves and joins again.
        Cos.run("press ESCAPE", "tick 2");
        Game.joinWithTheModListLate(Cos.h);
        // The window is reopened through the inventory button, and the dump must show the server
        // state received after the late mod list.
        Cos.run("tick 5", "key key.inventory", "tick 2", "click 310 43", "tick 3");
        String d = Cos.dump();
        assertTrue(d.contains("server has true on true state v1"), d);
    }
}

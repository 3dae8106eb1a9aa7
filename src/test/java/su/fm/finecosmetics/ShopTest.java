/*
 * Drives the server side of the shop through tests that run in a fixed order and share one game
 * session, so each test depends on the money, items, rights and files left by the ones before it.
 * start boots with a rights sync of 5 seconds and six models at price 30. It also writes a
 * prices.json, a donate log with two open charges and a cut last line, and a PermissionsEx file
 * that gives star. select and search steer the window through its named zones. The assertions read
 * the window dump, the module's logs, Personalize's player file and the MariaDb tables.
 */
package su.fm.finecosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.denr01.personalize.network.NetworkManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import com.denr01.personalize.network.packets.PacketBuyModel;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;
import standin.MariaDb;

/**
 * The server's side: buying at the prices of prices.json (Vault money, items, the site's balance; given by the mod or by
 * a PermissionsEx node), the rights synced into Personalize, the mod's own sale blocked, and /finecosmetics.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShopTest {
    /**
     * crown has one way to pay, 100 money plus 2 diamonds, granted by the mod; halo has two
     * alternatives, 20 of the site's balance or 5000 money; horns mixes 100 money with 10 of the
     * balance. wings is off sale and ghost is hidden. star has no entry, so only its PermissionsEx
     * node can give it, and the five entries here are the 5 models the status command reports
     * later.
     */
    static final String PRICES = "{\"models\": {"
            + "\"crown\": {\"grant\": \"mod\", \"price\": [[{\"type\": \"money\", \"amount\": 100},"
            + " {\"type\": \"item\", \"id\": \"minecraft:diamond\", \"count\": 2}]]},"
            + "\"halo\": {\"price\": [[{\"type\": \"donate\", \"amount\": 20}], [{\"type\": \"money\", \"amount\": 5000}]]},"
            + "\"horns\": {\"grant\": \"mod\", \"price\": [[{\"type\": \"money\", \"amount\": 100}, {\"type\": \"donate\", \"amount\": 10}]]},"
            + "\"wings\": {\"sale\": false}, \"ghost\": {\"hidden\": true}}}";

    @BeforeAll
    static void start() throws Exception {
        // At 20 ticks a second, a 5 second sync is 100 ticks, which is why later steps wait tick
        // 100 for a sync to pass.
        Cos.boot("rights {\n    I:syncSeconds=5\n}\n", () -> {
            for (String id : new String[] {"crown", "halo", "horns", "ghost"}) Cos.model("Hat", id, id.toUpperCase(), "", "", 30);
            Cos.model("Face", "star", "Star", "", "", 30);
            Cos.model("Back", "wings", "Wings", "", "", 30);
            Game.write(Cos.DIR + "prices.json", PRICES);
            // Both lines are CHARGE without a DONE, so they stay open: old-1 for 15 and old-2 for
            // 5. theCommandForAdminsOnly refunds old-1, taking the balance from 30 to 45, and
            // forgets old-2.
            Game.write(Cos.DIR + "donate.log", "2024-01-01 10:00:00 CHARGE op=old-1 player=Dev amount=15 before=65 after=50 what=HALO\n"
                    + "2024-01-01 10:00:01 CHARGE op=old-2 player=Dev amount=5 before=55 after=50 what=HALO\n");
            // a line cut by a crash in the middle of a two-byte letter does not hide the open ops
            byte[] cut = "2024-01-01 10:00:02 DONE op=old-0 player=Dev what=Д\n".getBytes(StandardCharsets.UTF_8);
            // Writing a newline over the second-to-last byte and dropping the final newline leaves
            // the line ending in the first byte of the two-byte letter, followed by a newline.
            cut[cut.length - 2] = '\n';
            Files.write(new File(Cos.DIR + "donate.log").toPath(), Arrays.copyOf(cut, cut.length - 1), StandardOpenOption.APPEND);
            // Dev holds finecosmetics.model.star from the start, and the first rights sync turns
            // this node into ownership of star.
            Game.write("plugins/PermissionsEx/permissions.yml", "users:\n  Dev:\n    permissions:\n    - finecosmetics.model.star\n");
        }, "player=Dev");
    }

    @AfterAll
    static void stop() {
        Cos.h.run("quit");
    }

    static EntityPlayerMP dev() {
        return Cos.h.server.func_71203_ab().func_152612_a("Dev");
    }

    /**
     * Sums the counts of Dev's non-null stacks named item.diamond; buying crown must take both
     * given diamonds, from 2 to 0.
     */
    static int diamonds() {
        int n = 0;
        for (ItemStack s : dev().field_71071_by.field_70462_a)
            if (s != null && s.func_77977_a().equals("item.diamond")) n += s.field_77994_a;
        return n;
    }

    /** The window open on a model of the hats, found by its name. */
    static void select(String id) throws Exception {
        // The window is opened only when it is not already on screen: the inventory key, two
        // ticks, then the button at 310 43.
        if (!Cos.screen().startsWith("screen: su.fm.finecosmetics.client.GuiCosmetics")) Cos.run("key key.inventory", "tick 2", "click 310 43");
        // All models bought through select are hats, so the Hat section is chosen before the
        // search.
        Cos.zone("section:Hat");
        search(id);
        Cos.zone("row:" + id);
    }

    static void search(String text) throws Exception {
        Cos.zone("search");
        // Select-all and backspace clear the old query before the new text is typed, so search("")
        // brings back the unfiltered list.
        Cos.run("press LCONTROL+A", "press BACK", "type " + text, "press RETURN");
    }

    @Test
    @Order(0)
    void firstListAtLoginHasTheOffSaleModelUnsold() throws Exception {
        // the server ticked before the login, so its first tick had closed the mod's sale of wings
        Cos.run("tick 1");
        // Every model keeps the price 30 given at start, except wings (off sale) and ghost
        // (hidden), whose mod price the server set to -1.
        for (com.denr01.personalize.js.JSModelBase m : com.denr01.personalize.ModelManager.get().getModels())
            assertEquals(m.ModelData.ID.matches("wings|ghost") ? -1 : 30, m.ModelData.Price, m.ModelData.ID);
        // Six models: crown, halo, horns and ghost as hats, star as a face and wings as a back.
        assertEquals(6, com.denr01.personalize.ModelManager.get().getModels().size());
        Cos.run("tick 4");
    }

    @Test
    @Order(1)
    void rightsSynced40TicksAfterLoginAndNodesDefaultFalse() throws Exception {
        // Cos.start ran 5 ticks
        Cos.run("tick 30");
        // Login ran 5 ticks, the first test 5 and this step 30, so at 40 ticks no RIGHT-ON is
        // logged yet; the next 10 ticks cross the first sync.
        assertFalse(Cos.file(Cos.DIR + "purchases.log").contains("RIGHT-ON"));
        Cos.run("tick 10");
        assertTrue(Cos.file(Cos.DIR + "purchases.log").contains(" RIGHT-ON player=Dev model=star right=finecosmetics.model.star\n"));
        // The player is keyed in lower case, and only models given through a right are listed.
        assertEquals("{\n  \"dev\": [\n    \"star\"\n  ]\n}", Cos.file(Cos.DIR + "rights-given.json"));
        assertTrue(Cos.file("config/Personalization/players/Dev.json").contains("\"star\""));
        // an operator owns no model by being one: the nodes are registered with default false
        Cos.run("op Dev", "tick 100");
        // Even as an operator, Dev gets no crown node during a full sync period, so no RIGHT-ON
        // for crown is logged.
        assertFalse(Cos.file(Cos.DIR + "purchases.log").contains("model=crown"));
        Cos.run("deop Dev");
    }

    @Test
    @Order(2)
    void buyAtTheServerPriceByTheModAndByANodeWithTheSitesBalance() throws Exception {
        // crown costs 100 money and the 2 diamonds given here; the dump's 900.0 afterwards means
        // Dev had 1000, and donate 50 is the balance before halo.
        Cos.run("give Dev minecraft:diamond 2", "tick 2");
        select("crown");
        // buy is clicked twice for every purchase in these tests;
        // refusedPurchaseSaysWhyAndRefundsTheDonatePart makes the second click by hand, so it can
        // step the server between the charge and the grant.
        Cos.zone("buy");
        Cos.zone("buy");
        String d = Cos.dump();
        assertTrue(d.contains("message ok ") && d.contains("model crown Hat owned true") && d.contains(" money 900.0 donate 50 "), d);
        assertEquals(0, diamonds());
        assertTrue(Cos.file("config/Personalization/players/Dev.json").contains("\"crown\""));
        String log = Cos.file(Cos.DIR + "purchases.log");
        // alt=1 is the first and only way to pay listed for crown.
        assertTrue(log.matches("(?s).* BUY op=\\S+ player=Dev model=crown \\(CROWN\\) alt=1 paid=\\[.*\\] grant=mod\n.*"), log);
        // the site's balance: a node is given (grant auto with a donate part)
        select("halo");
        Cos.zone("buy");
        Cos.zone("buy");
        Cos.run("wait 0.5");
        d = Cos.dump();
        // halo's first alternative takes 20 from the site's balance: 50 becomes 30, both in the
        // dump and in dle_users.
        assertTrue(d.contains("message ok ") && d.contains("model halo Hat owned true") && d.contains(" donate 30 "), d);
        assertEquals("30\n", MariaDb.query("SELECT money FROM dle_users WHERE name = 'Dev'"));
        // The one lk_logs row is this purchase's game_spend.
        assertEquals("game_spend\n", MariaDb.query("SELECT action FROM lk_logs"));
        assertTrue(Cos.file("plugins/PermissionsEx/permissions.yml").contains("- finecosmetics.model.halo\n"));
        String donate = Cos.file(Cos.DIR + "donate.log");
        assertTrue(donate.contains(" CHARGE op=") && donate.contains(" DONE op=") && donate.contains(" grant=pex node=finecosmetics.model.halo\n"),
                donate);
    }

    @Test
    @Order(3)
    void refusedPurchaseSaysWhyAndRefundsTheDonatePart() throws Exception {
        // 50 money is below the 100 horns asks, so the refusal comes before the balance is
        // touched, and it stays at 30.
        Cos.run("console money set Dev 50");
        select("horns");
        Cos.zone("buy");
        Cos.zone("buy");
        // not enough money: refused before anything is charged
        assertTrue(Cos.line("message ").startsWith("message no "));
        assertEquals("30\n", MariaDb.query("SELECT money FROM dle_users WHERE name = 'Dev'"));
        // With 500, the money part fits, so the next attempt gets as far as charging the site's
        // balance.
        Cos.run("console money set Dev 500", "wait 0.5");
        Cos.zone("buy");
        // The buy zone line gives its click point in fields 2 and 3.
        String buy = Cos.line("zone buy ");
        // the site is charged, then the money is gone before the model is given
        Cos.run("click " + buy.split(" ")[2] + " " + buy.split(" ")[3], "tick 1", "console money set Dev 0", "tick 3", "wait 0.5", "tick 3");
        // The refusal message must give a reason, checked here by the presence of a full stop.
        String m = Cos.line("message ");
        assertTrue(m.startsWith("message no ") && m.contains("."), m);
        // The 10 charged for horns came back, so the balance is 30 again.
        assertEquals("30\n", MariaDb.query("SELECT money FROM dle_users WHERE name = 'Dev'"));
        assertTrue(Cos.file(Cos.DIR + "purchases.log").contains(" FAILED op="));
        assertTrue(Cos.file(Cos.DIR + "donate.log").contains(" REFUND op="));
        assertTrue(Cos.dump().contains("model horns Hat owned false"));
        // An empty search leaves the list unfiltered for the tests that follow.
        search("");
    }

    @Test
    @Order(4)
    void theModsOwnSaleIsBlockedForHiddenAndOffSaleModels() {
        // Sends the mod's own buy packet for each model that prices.json takes out of sale;
        // instead of selling, the server answers in chat.
        for (String id : new String[] {"wings", "ghost"}) {
            PacketBuyModel p = new PacketBuyModel();
            p.ModelID = id;
            NetworkManager.instance().SendPacket(p);
            assertEquals("This model is not for sale.\n", Cos.run("tick 2", "chat"));
        }
    }

    @Test
    @Order(5)
    void aLostRightTakesTheWornModelOff() throws Exception {
        // Dev owns star through its node since the first sync, so it can be worn.
        Cos.zone("section:Face");
        Cos.zone("wear");
        assertTrue(Cos.dump().contains("model star Face owned true worn true"));
        // Removing the node and waiting one sync period of 100 ticks takes away the right, and
        // with it the worn model.
        Cos.run("console pex user Dev remove finecosmetics.model.star", "tick 100");
        String log = Cos.file(Cos.DIR + "purchases.log");
        assertTrue(log.contains(" RIGHT-OFF player=Dev model=star right=finecosmetics.model.star\n")
                && log.contains(" TAKEN-OFF player=Dev model=star right=finecosmetics.model.star\n"), log);
        assertTrue(Cos.dump().contains("model star Face owned false worn false"), Cos.dump());
        // the halo bought with a node stays given by its right
        assertEquals("{\n  \"dev\": [\n    \"halo\"\n  ]\n}", Cos.file(Cos.DIR + "rights-given.json"));
    }

    @Test
    @Order(6)
    void theCommandForAdminsOnly() throws Exception {
        // Without finecosmetics.admin the chat command is refused; with the node, status counts
        // the 5 priced models of prices.json.
        assertTrue(Cos.run("/finecosmetics status", "tick 2", "chat").contains("You do not have permission to use this command."));
        Cos.run("console pex user Dev add finecosmetics.admin");
        assertTrue(Cos.run("/finecosmetics status", "tick 2", "chat").startsWith("FineCosmetics 1.1.0: on, 5 models priced"));
        assertTrue(Cos.run("console finecosmetics reload").startsWith("FineCosmetics 1.1.0: on, 5 models in prices.json"));
        assertTrue(Cos.file(Cos.DIR + "purchases.log").contains(" RELOAD by=Server FineCosmetics 1.1.0: on"));
        // grant and revoke go through star's right, and the window shows star owned and then not
        // owned.
        Cos.run("console finecosmetics grant Dev star", "tick 2");
        assertTrue(Cos.dump().contains("model star Face owned true"), Cos.dump());
        Cos.run("console finecosmetics revoke Dev star", "tick 2");
        assertTrue(Cos.dump().contains("model star Face owned false"), Cos.dump());
        String log = Cos.file(Cos.DIR + "purchases.log");
        assertTrue(log.contains(" GRANT by=Server player=Dev model=star right=finecosmetics.model.star\n")
                && log.contains(" REVOKE by=Server player=Dev model=star right=finecosmetics.model.star\n"), log);
        String pending = Cos.run("console finecosmetics donate pending");
        // The old charges written at start are still pending, read past the cut line at the end of
        // the log.
        assertTrue(pending.contains(" CHARGE op=old-1 ") && pending.contains(" CHARGE op=old-2 "), pending);
        Cos.run("console finecosmetics donate refund old-1", "wait 0.5", "tick 2");
        // Refunding old-1 returns its 15: 30 + 15 = 45.
        assertEquals("45\n", MariaDb.query("SELECT money FROM dle_users WHERE name = 'Dev'"));
        Cos.run("console finecosmetics donate forget old-2");
        assertTrue(Cos.file(Cos.DIR + "donate.log").contains(" FORGET op=old-2 by=Server\n"));
        // After the refund and the forget, no old op is left pending.
        assertFalse(Cos.run("console finecosmetics donate pending").contains("op=old"));
    }
}

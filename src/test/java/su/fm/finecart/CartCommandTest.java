/*
 * Covers the config file and the /cart command tree. The first test reads the config the server
 * wrote with its defaults, fills in the database settings, reloads it, and lists the basket in
 * chat. The second test works through each subcommand, first without and then with its permission
 * node. The tests run in order and share one host, so nodes granted and rows taken in one step
 * hold for every step after it.
 */
package su.fm.finecart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Game;
import standin.Host;
import standin.MariaDb;

/** finecart.cfg written on the first start and read again; /cart and its subcommands with their rights. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CartCommandTest {
    static Host host;
    /**
     * The row id of the five diamonds; later commands use it as the purchase number.
     */
    static long diamonds;

    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        Cart.table();
        diamonds = Cart.row("item", "DIAMOND", "Dev", 5, null);
        Cart.row("money", "", "Dev", 100, null);
        host = Game.start(dir, "player=Dev");
    }

    @AfterAll
    static void stop() {
        host.run("quit");
    }

    @Test
    @Order(1)
    void configWrittenAtFirstStartAndReloaded() throws Exception {
        File f = new File(host.dir, "config/finehub/finecart/finecart.cfg");
        String cfg = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // Each section header must start a line, so the check also catches a category name that
        // only appears inside another section.
        for (String category : new String[]{"general", "database", "columns", "types", "items", "money", "boxes", "icons",
                "rights", "messages"})
            assertTrue(cfg.contains("\n" + category + " {"), category);
        // With an empty url the basket is not configured yet, so status reports that.
        assertTrue(host.run("console cart status").contains("Корзина не настроена"));
        // A chat list limit of 1 cuts the two-row list after one line, which produces the "...и
        // ещё 1" tail. The gap is set to 0 so the commands below can run back to back.
        cfg = cfg.replace("S:url=\n", "S:url=" + MariaDb.url() + "\n").replace("S:user=\n", "S:user=" + MariaDb.USER + "\n")
                .replace("I:chatListLimit=30", "I:chatListLimit=1").replace("I:requestGapMs=300", "I:requestGapMs=0");
        Files.write(f.toPath(), cfg.getBytes(StandardCharsets.UTF_8));
        assertTrue(host.run("console cart reload").contains("finecart.cfg перечитан"));
        host.runAll("console pex user Dev add cartr.user.list", "/cart");
        String c = Cart.until(host, "chat", "...и ещё 1");
        assertTrue(c.contains("У Вас 2 вещи в корзине") && c.contains(diamonds + ". Diamond x 5"), c);
    }

    @Test
    @Order(2)
    void subcommandsWithTheirRights() throws Exception {
        // the player's own: get and all need cartr.user.get, gui cartr.user.gui
        host.runAll("/cart get " + diamonds, "/cart gui");
        // Two refusals come back, one for get and one for gui.
        Cart.until(host, "chat", "§4У Вас нет прав на это\n§4У Вас нет прав на это\n");
        host.runAll("console pex user Dev add cartr.user.get", "/cart get abc", "/cart get 999");
        // A non-number and an unknown id are each answered with their own message.
        Cart.until(host, "chat", "§4abc не является натуральным числом\n§4Покупки с таким номером нет");
        // Takes 2 of the 5, which leaves 3 in that row.
        host.run("/cart get " + diamonds + " 2");
        Cart.until(host, "chat", "Вы получили Diamond x 2");
        host.run("/cart all");
        // all gives both the remaining 3 diamonds and the 100 coins, which leaves the table empty.
        String c = Cart.until(host, "chat", "Вы стали богачем на §6100 монет");
        assertTrue(c.contains("Вы получили Diamond x 3"), c);
        assertEquals(Arrays.asList(), Cart.rows("Dev"));
        // add: the admins' and the console's; a bad nick, count or item is answered with its text
        host.run("/cart add Bob money 50");
        Cart.until(host, "chat", "§4У Вас нет прав на это");
        assertTrue(host.run("console cart add b@d money 5").contains("Ник: латиница, цифры и _ (до 32 знаков): b@d"));
        assertTrue(host.run("console cart add Bob money x").contains("Количество должно быть числом от 1: x"));
        assertTrue(host.run("console cart add Bob nonsense_item").contains("Предмет не найден: nonsense_item"));
        // The raw form stores the type, item and amount exactly as typed, without looking up the
        // item.
        host.runAll("console pex user Dev add cartr.admin.add", "/cart add Bob DIAMOND 2 {display:{Name:\"Gem\"}}",
                "/cart add Bob group vip?lifetime=60", "/cart add Bob raw money x 7");
        c = Cart.until(host, "chat", "type=money item=x amount=7");
        assertTrue(c.contains("§aДобавлено в корзину §fBob§a: Gem x 2"), c);
        // the item as the write format bukkit names it: by its Material, or its number when Bukkit names none
        assertTrue(c.matches("(?s).*§7  type=item item=(DIAMOND|264)@Gem amount=2 extra=\\{display:\\{Name:\"Gem\"}}.*"), c);
        // The display name is appended to the item column after '@', and the NBT goes unchanged
        // into the extra column.
        assertTrue(Cart.rows("Bob").get(0).matches("item (DIAMOND|264)@Gem 2 \\{display:\\{Name:\"Gem\"}}"));
        assertEquals(Arrays.asList("permgroup vip?lifetime=60 1 null", "money x 7 null"), Cart.rows("Bob").subList(1, 3));
        // a name that the item column would cut at its '#' stays in the NBT column alone
        host.run("/cart add Ann DIAMOND 1 {display:{Name:\"Gem #2\"}}");
        Cart.until(host, "chat", "§aДобавлено в корзину §fAnn§a: Gem #2 x 1");
        assertTrue(Cart.rows("Ann").get(0).matches("item (DIAMOND|264) 1 \\{display:\\{Name:\"Gem #2\"}}"), Cart.rows("Ann").toString());
        // put copies the held item into a basket, load moves it into the own one
        host.run("/cart put Bob 3");
        Cart.until(host, "chat", "§4У Вас нет прав на это");
        host.runAll("console pex user Dev add cartr.admin.put", "/cart put Bob 3");
        Cart.until(host, "chat", "Вещь добавлена в корзину (id: ");
        host.runAll("console pex user Dev add cartr.useradv.load", "/cart load");
        Cart.until(host, "chat", "Вещь добавлена в корзину (id: ");
        // The held stack was moved by the first load, so the hand is now empty.
        host.run("/cart load");
        Cart.until(host, "chat", "§4Возьмите предмет в руку");
        // Index 3 is the first row after the three added to Bob's basket above.
        assertTrue(Cart.rows("Bob").get(3).matches("item (DIAMOND|264) 3 null"));
        assertTrue(Cart.rows("Dev").toString().matches("\\[item (DIAMOND|264) 5 null]"));
        // status and reload are the admins'; anything else is the help
        host.runAll("/cart status", "/cart reload", "/cart what");
        // The help includes the admin lines because Dev now holds cartr.admin.add.
        c = Cart.until(host, "chat", "/cart reload §7- перечитать"); // with the admins' part: Dev may add
        assertTrue(c.contains("§4У Вас нет прав на это\n§4У Вас нет прав на это\n§a/cart §7- список покупок в чате"), c);
        assertTrue(host.run("console cart status").contains("§eFineCart 1.3.0: §aвключена"));
    }
}

/*
 * Checks how basket rows are turned into chat lines and items. The rows are written in different
 * item-column forms and with different extras, and a names.yml supplies local names for one item
 * and for enchantments. The list and the get attempts must show the right names, or the reason an
 * item is not given. Finally, a nested NBT tag added from the console must be stored back exactly
 * as it was written.
 */
package su.fm.finecart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Host;

/** How the item column and the NBT of the extra column are read, named (names.yml) and written. */
class CartRowsTest {
    static Host host;
    /**
     * Only seven slots are filled in start(); the eighth row is added by the test and read through
     * Cart.rows instead.
     */
    static long[] id = new long[8];

    @BeforeAll
    static void start() throws Exception {
        File dir = Game.folder();
        Cart.table();
        Cart.config("", "");
        // The keys appear quoted and unquoted and with trailing comments, so all of these forms
        // must load; item 339 and enchantments 16 and 0 get names.
        Game.write("config/finehub/finecart/names.yml", "# names\nitems:\n  '339': Бумага  # paper\nenchantments:\n"
                + "  \"16\": 'Острота'\n  0: Защита\n");
        id[0] = Cart.row("item", "PAPER", "Dev", 2, null);
        // Enchantment 16 at level 5 becomes "Острота V".
        id[1] = Cart.row("item", "DIAMOND#16:5", "Dev", 1, null);
        id[2] = Cart.row("item", "DIAMOND-116h", "Dev", 1, null); // chestshop: 34001 = enchantment 3 at IV, 0 at I
        id[3] = Cart.row("item", "DIAMOND", "Dev", 1, "{display:{Name:\"Gem\",Lore:[0:\"a\"]}}");
        id[4] = Cart.row("item", "DIAMOND", "Dev", 1, "{broken");
        id[5] = Cart.row("item", "DIAMOND#99:1", "Dev", 1, null);
        id[6] = Cart.row("weird", "x", "Dev", 1, null);
        host = Game.start(dir, "player=Dev");
        host.run("op Dev");
    }

    @AfterAll
    static void stop() {
        host.run("quit");
    }

    @Test
    void itemColumnNbtAndNames() throws Exception {
        host.run("/cart");
        // The unknown type is the last row, so waiting for its line means the whole list has
        // arrived.
        String c = Cart.until(host, "chat", id[6] + ". Неизвестный предмет x 1");
        // Enchantment 3 has no entry in names.yml, so it is shown by its number as "#3".
        for (String line : new String[]{id[0] + ". Бумага x 2", id[1] + ". Diamond §bОстрота V x 1",
                id[2] + ". Diamond §b#3 IV, Защита I x 1", id[3] + ". Gem x 1", id[4] + ". Неизвестный предмет x 1",
                id[5] + ". Неизвестный предмет x 1"})
            assertTrue(c.contains("§a" + line + "\n"), line + " in\n" + c);
        host.runAll("/cart get " + id[4], "/cart get " + id[5], "/cart get " + id[6]);
        // Each of the three rows fails with its own reason: a bad NBT tag, an unknown enchantment
        // 99, and an unknown type.
        c = Cart.until(host, "chat", "не выдаётся: предмет не найден на сервере (type weird)");
        assertTrue(c.contains("Неизвестный предмет не выдаётся: не разобраны NBT-данные\n"), c);
        assertTrue(c.contains("Неизвестный предмет не выдаётся: неизвестные чары 99\n"), c);
        // NBT written back as it was read: every tag type, escapes, lists with their indexes, int arrays
        String nbt = "{b:[0:\"x\",1:\"y\"],c:[1,2,3],d:2.5d,e:\"q\\\"t\",f:3L,g:1.5f,h:7s,i:2b,j:[0:{k:-1}],\"l m\":\"\"}";
        // The space inserted after the comma must disappear when the tag is stored.
        host.run("console cart add Dev DIAMOND 1 " + nbt.replace(",\"l m\"", ", \"l m\""));
        for (int i = 0; i < 100 && Cart.rows("Dev").size() < 8; i++) host.runAll("tick", "wait 0.02");
        // The item column may hold the name or the number, so both are compared as 264.
        assertEquals("item 264 1 " + nbt, Cart.rows("Dev").get(7).replace("DIAMOND", "264"));
    }
}

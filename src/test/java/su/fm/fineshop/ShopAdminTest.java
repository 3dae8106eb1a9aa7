/*
 * Drives the window's admin panel as Dev through three ordered tests that share one open window.
 * The first checks the refusal without the admin right and then opens the panel. The second and
 * third add, edit, move, hide and delete tabs and lots. After each change, rev reads the revision
 * from shop.json and checks that the backups and the audit log grew with it, while Shop.dump shows
 * the state sent back to the window. The shop starts from Shop.SHOP at revision 5, with FineHub
 * and FineNotifications off.
 */
package su.fm.fineshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.fm.fineshop.Shop.click;
import static su.fm.fineshop.Shop.file;
import static su.fm.fineshop.Shop.run;
import static su.fm.fineshop.Shop.screen;
import static su.fm.fineshop.Shop.zone;

import java.io.File;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The admin panel of the window: tabs and lots edited, each change written to shop.json. Dev is an operator. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShopAdminTest {
    @BeforeAll
    static void start() throws Exception {
        Shop.start(Shop.SHOP, "", new String[0], "player=Dev", "mods.off=finehub,finenotifications");
    }

    @AfterAll
    static void stop() {
        Shop.h.run("quit");
    }

    /** The shop's revision in shop.json, after its backups and audit lines were checked to have kept pace. */
    static int rev(String audit) throws Exception {
        String shop = file("shop.json");
        // The lazy match takes the first "rev": number in the file.
        int rev = Integer.parseInt(shop.replaceAll("(?s).*?\"rev\": (\\d+).*", "$1"));
        // One backup file per revision since the starting 5: revision 6 needs 1 backup and
        // revision 12 needs 7.
        assertEquals(rev - 5, new File(Shop.DIR + "backups").list().length);
        assertTrue(file("audit.log").contains(" Dev " + audit + " {"), file("audit.log"));
        return rev;
    }

    @Test
    @Order(1)
    void editsNeedTheAdminRight() throws Exception {
        run("/shopmenu", "tick 3", "/fsbench admin tab.add name=X");
        assertTrue(Shop.dump().contains("\nmessage no Нет права fineshop.admin.\n"));
        // The refusal is audited, and shop.json must still equal the starting text exactly.
        assertTrue(file("audit.log").contains(" Dev REFUSED tab.add (no right fineshop.admin)") && file("shop.json").equals(Shop.SHOP));
        run("press ESCAPE", "tick 3", "op Dev", "/shopmenu");
        // The panel is left open for the next tests.
        click("Админ");
    }

    @Test
    @Order(2)
    void tabsAddedEditedMovedDeleted() throws Exception {
        // each change also reaches the open window: the dump lists the tabs of the state it was sent
        zone("tab-add");
        String d = Shop.dump();
        assertTrue(d.contains("\ntab 9 shown minecraft:chest Новая_вкладка lots 0\n") && d.contains(" tabEdit true "), d);
        assertEquals(6, rev("tab.add"));
        Shop.type("tabname", "Инструменты");
        Shop.type("tabicon", "minecraft:iron_ingot");
        // Toggling visibility makes the saved tab hidden, as the JSON's "hidden": true shows.
        click("видна игрокам");
        click("Сохранить вкладку");
        String shop = file("shop.json");
        assertTrue(shop.contains("\"name\": \"Инструменты\",\n      \"icon\": \"minecraft:iron_ingot\",\n      \"hidden\": true"), shop);
        assertEquals(7, rev("tab.edit"));
        assertTrue(Shop.dump().contains("\ntab 9 hidden minecraft:iron_ingot Инструменты lots 0\n"));
        // Moving up must put tab 9 before tab 1 both in the file and in the dump.
        zone("tab-up");
        shop = file("shop.json");
        assertTrue(shop.indexOf("Инструменты") < shop.indexOf("Ресурсы"), shop);
        assertEquals(8, rev("tab.move"));
        d = Shop.dump();
        assertTrue(d.indexOf("\ntab 9 ") < d.indexOf("\ntab 1 "), d);
        // Deletion takes the button and then the tab-delete zone, yet counts as one revision.
        click("Удалить вкладку");
        zone("tab-delete");
        assertTrue(!file("shop.json").contains("Инструменты") && !Shop.dump().contains("\ntab 9 "));
        assertEquals(9, rev("tab.delete"));
    }

    @Test
    @Order(3)
    void lotsAddedEditedMovedHiddenDeleted() throws Exception {
        // With 3 diamonds held, the lot from the hand gets id 10, version 1, meta 0 and count 3.
        run("give Dev minecraft:diamond 3");
        click("Товар");
        click("Из руки: Diamond");
        assertTrue(file("shop.json").contains("\"id\": 10,\n          \"ver\": 1,\n          \"item\": \"minecraft:diamond\",\n          \"meta\": 0,\n          \"count\": 3"), file("shop.json"));
        assertEquals(10, rev("lot.hand"));
        click("Товар");
        Shop.type("addid", "minecraft:iron_ingot");
        Shop.type("addcount", "5");
        // The lot added by id is lot 11, at revision 11.
        click("Добавить по id");
        assertEquals(11, rev("lot.id"));
        Shop.type("name", "Железо");
        Shop.type("count", "2");
        Shop.type("max", "16");
        Shop.type("daily", "4");
        zone("hidden");
        // The save is refused because a visible lot has no price; no revision is counted, since
        // the next one checked is 12.
        zone("save");
        assertTrue(Shop.dump().contains("\nmessage no У видимого товара должна быть цена (или отметьте «скрыт»).\n"));
        // Builds two price alternatives: the first ends as 7 money plus one diamond, the second
        // loses its first component and gets 2 of the site's currency. "c\\d+amount" reaches the
        // newest amount field because zone keeps the last match.
        zone("alt-add");
        Shop.type("c\\d+amount", "7");
        zone("add-item:0");
        Shop.type("c\\d+id", "minecraft:diamond");
        zone("alt-add");
        zone("comp-del:1:0");
        zone("add-donate:1");
        Shop.type("c\\d+amount", "2");
        zone("etab-desc");
        // Two RETURNs leave a blank line, which the dump shows as "||" and the JSON stores as
        // "\n\n".
        run("type &aЗелёное", "press RETURN", "press RETURN", "type Конец");
        zone("save");
        String d = Shop.dump();
        assertTrue(d.contains("\n lot 11 v2 shown minecraft:iron_ingot:0 x2 max 16 daily 4/4 name Железо bad  icon true"
                + " price [7_money;1_x_minecraft:diamond:0;] [2_donate;] desc &aЗелёное||Конец\n"), d);
        assertTrue(file("shop.json").contains("\"desc\": \"&aЗелёное\\n\\nКонец\","));
        assertEquals(12, rev("lot.save"));
        // the goods from the hand, then the order, hiding and deleting
        zone("item-hand");
        // The 3 diamonds held become the goods, raising the lot to v3.
        assertTrue(Shop.dump().contains("\n lot 11 v3 shown minecraft:diamond:0 x3 "));
        assertEquals(13, rev("lot.itemhand"));
        zone("lot-up");
        d = Shop.dump();
        assertTrue(d.indexOf("\n lot 11 ") < d.indexOf("\n lot 10 "), d);
        assertEquals(14, rev("lot.move"));
        zone("lot-hide");
        assertTrue(Shop.dump().contains("\n lot 11 v4 hidden "));
        assertEquals(15, rev("lot.hide"));
        // Delete takes two clicks of the zone and results in a single lot.delete revision.
        zone("delete");
        zone("delete");
        assertTrue(!Shop.dump().contains("\n lot 11 ") && !file("shop.json").contains("\"id\": 11,"));
        assertEquals(16, rev("lot.delete"));
    }
}

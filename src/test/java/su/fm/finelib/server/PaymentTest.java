/*
 * Settles a price of Vault money plus diamonds for the online player Dev, then checks two
 * refusals. WALLET sends Payment's money calls through finelib's Vault, emeralds builds the goods
 * handed out after payment, and server runs each Payment call with FML's effective side set to
 * SERVER. A first settle succeeds. A check for more money than Dev holds is refused. A settle
 * whose goods cannot fit must put back both the money and the items, leaving the journal empty.
 */
package su.fm.finelib.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.relauncher.Side;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import standin.Game;
import standin.Host;
import su.fm.finelib.price.Comp;

/** A price of Vault money plus items, settled for an online player; goods that do not fit roll it all back. */
class PaymentTest {
    /** The wallet as the mods build it: Vault's economy through finelib's Vault. */
    static final Payment.Wallet WALLET = new Payment.Wallet() {
        // Vault errors never escape the wallet: balance turns them into NaN, and withdraw and
        // deposit into false.
        public boolean has() { return Vault.economy() != null; }

        public double balance(String name) {
            try {
                return Vault.balance(Vault.economy(), name);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return Double.NaN;
            }
        }

        public boolean withdraw(String name, double amount) {
            try {
                return Vault.withdraw(Vault.economy(), name, amount);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return false;
            }
        }

        public boolean deposit(String name, double amount) {
            try {
                return Vault.deposit(Vault.economy(), name, amount);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return false;
            }
        }
    };

    /** Emeralds as the goods; how much room they need shows only when they are given. */
    static Payment.Goods emeralds(long n) {
        // fits always answers null, so Payment takes the price before it learns the goods do not
        // fit, which is exactly the rollback path under test.
        return new Payment.Goods() {
            public String fits(ItemStack[] slots) { return null; }

            public String give(ItemStack[] slots) {
                // Inv.give returns how many were placed; any shortfall against n becomes the "no
                // room" error that Payment must roll back on.
                return Inv.give(slots, new ItemStack(Items.field_151166_bC), n) < n ? "no room" : null;
            }
        };
    }

    static <T> T server(Callable<T> work) throws Exception {
        // The previous side is put back in finally, so a failing call cannot leave the test thread
        // marked as server for later steps.
        Side old = FMLCommonHandler.instance().setEffectiveSide(Side.SERVER);
        try {
            return work.call();
        } finally {
            FMLCommonHandler.instance().setEffectiveSide(old);
        }
    }

    static int count(EntityPlayerMP p, Item item) {
        int n = 0;
        // Empty slots are null, and stacks are summed by size, so 3 diamonds in one stack count as
        // 3.
        for (ItemStack s : p.field_71071_by.field_70462_a) if (s != null && s.func_77973_b() == item) n += s.field_77994_a;
        return n;
    }

    static Comp comp(String type, String amount, String id, int count) {
        Comp c = new Comp();
        c.type = type;
        c.amount = new BigDecimal(amount);
        c.id = id;
        c.count = count;
        return c;
    }

    @Test
    void settlesMoneyAndItemsOrRollsBack() throws Exception {
        java.io.File dir = Game.folder();
        Game.write("plugins/Vault/balances.yml", "Dev: 100\n");
        // The balances file, written before start, gives Dev 100 in Vault; PermissionsEx is
        // switched off, which the last assertion relies on.
        Host host = Game.start(dir, "player=Dev", "plugins.off=PermissionsEx", "mods.off=*");
        try {
            assertEquals("", host.run("give Dev minecraft:diamond 5"));
            EntityPlayerMP dev = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a("Dev");
            List<Comp> price = Arrays.asList(comp(Comp.MONEY, "30", "", 1), comp(Comp.ITEM, "0", "minecraft:diamond", 2));
            List<String> journal = new ArrayList<String>();
            Payment pay = new Payment(dev, price, 1);
            // Worked trace: 100 minus 30 leaves 70, 5 diamonds minus 2 leaves 3, and one emerald
            // is given; null means success.
            assertNull(server(() -> pay.settle(WALLET, m -> m + "$", emeralds(1), "Test", LogManager.getLogger("Test"), journal::add, "p1")));
            assertEquals(70.0, WALLET.balance("Dev"));
            assertEquals(3, count(dev, Items.field_151045_i));
            assertEquals(1, count(dev, Items.field_151166_bC));

            // too little money: refused before anything moves
            Payment dear = new Payment(dev, Arrays.asList(comp(Comp.MONEY, "500", "", 1)), 1);
            // Only 70 is left against a price of 500, so check refuses with its shortage message
            // before any money or item moves.
            assertTrue(server(() -> dear.check(WALLET, m -> m + "$", emeralds(1))).startsWith("Не хватает фаников"));

            // a full inventory: 64 emeralds do not fit, the diamonds come back and so does the money
            host.run("give Dev minecraft:paper " + 64 * 34);
            Payment full = new Payment(dev, price, 1);
            assertEquals("no room", server(() -> full.settle(WALLET, m -> m + "$", emeralds(64), "Test",
                    LogManager.getLogger("Test"), journal::add, "p2")));
            // After the rollback the money is back at 70, the 2 diamonds taken are back (3 again),
            // and any emeralds placed were removed (1 again).
            assertEquals(70.0, WALLET.balance("Dev"));
            assertEquals(3, count(dev, Items.field_151045_i));
            assertEquals(1, count(dev, Items.field_151166_bC));
            // A rolled-back payment writes nothing to the journal and does not mark the money as
            // lost.
            assertTrue(journal.isEmpty() && !full.moneyLost, journal.toString());

            // plugins.off: PermissionsEx is not there for finelib
            assertEquals("no PermissionsEx", PexNodes.add("Dev", "kits.kit.start"));
        } finally {
            host.run("quit");
        }
    }
}

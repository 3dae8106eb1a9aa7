package su.fm.finelib.server;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;

import org.apache.logging.log4j.Logger;

import su.fm.finelib.price.Comp;
import su.fm.finelib.price.Fmt;
import su.fm.finelib.price.Match;

/**
 * One payer's bill for a price times a number of units: the sum of the money parts,
 * the sum of the donate parts and the item parts taken from the inventory. The
 * wallet and the goods are supplied by the caller.
 */
public final class Payment
{
    public interface Wallet
    {
        boolean has();

        double balance(String name);

        boolean withdraw(String name, double amount);

        /** false - the money did NOT come back. */
        boolean deposit(String name, double amount);
    }

    public interface Goods
    {
        /** null when the goods fit into the given inventory copy, otherwise the
         *  message of the failure. */
        String fits(ItemStack[] slots);

        /** Deliver the goods into the live inventory; null = delivered, otherwise
         *  the message of the failure. */
        String give(ItemStack[] slots);
    }

    public final EntityPlayerMP player;
    public final String name;
    public final List<Comp> price;
    public final int units;
    public final BigDecimal money;
    public final BigDecimal donate;

    /** The {i:id:meta} token of an item; the meta is floored at 0. */
    public static String itemToken(String id, int meta)
    {
        // Example: itemToken("minecraft:stone", -1) gives "{i:minecraft:stone:0}".
        return "{i:" + id + ":" + Math.max(0, meta) + "}";
    }

    public Payment(EntityPlayerMP player, List<Comp> price, int units)
    {
        this.player = player;
        this.name = player.func_70005_c_();
        this.price = price;
        this.units = units;
        BigDecimal m = BigDecimal.ZERO;
        BigDecimal d = BigDecimal.ZERO;
        for (Comp c : price)
        {
            if (c.money())
            {
                // Amounts are scaled by units here: a part of 12.5 at 3 units adds 37.5.
                m = m.add(c.amount.multiply(BigDecimal.valueOf(units)));
            }
            else if (c.donate())
            {
                d = d.add(c.amount.multiply(BigDecimal.valueOf(units)));
            }
        }
        this.money = m;
        this.donate = d;
    }

    /** The coverage check; null = the bill can be paid, otherwise the message of the
     *  FIRST shortage (money, then items in price order, then the goods).
     *  Donate is not checked here. */
    public String check(Wallet wallet, Function<BigDecimal, String> moneyText, Goods goods)
    {
        if (money.signum() > 0)
        {
            if (!wallet.has())
            {
                return "Экономика сервера (Vault) сейчас недоступна.";
            }
            double bal = wallet.balance(name);
            // The NaN test must come first, because BigDecimal.valueOf throws on NaN. An
            // unreadable balance counts as a shortage.
            if (Double.isNaN(bal) || BigDecimal.valueOf(bal).compareTo(money) < 0)
            {
                return "Не хватает фаников: нужно " + moneyText.apply(money)
                        + ", у вас " + (Double.isNaN(bal) ? "?" : Fmt.nice(bal)) + ".";
            }
        }

        // take() mutates its array, so the check drains a copy and the live inventory stays
        // untouched.
        ItemStack[] plan = Inv.copy(player.field_71071_by.field_70462_a);
        for (Comp c : price)
        {
            if (!c.item())
            {
                continue;
            }
            // The product is taken in long so a large count times units cannot overflow int.
            long need = (long) c.count * units;
            // Counted before take(), which empties the matching slots of plan even when it fails.
            long have = Match.count(c, plan);
            if (!Inv.take(plan, c, need))
            {
                String what = !c.ore.isEmpty()
                        ? "предметов " + c.ore : itemToken(c.id, c.meta);
                return "Не хватает: " + what + " - нужно " + need + ", есть " + have + ".";
            }
        }
        // The goods are tried against the inventory with the item parts already removed, so slots
        // freed by paying count as space.
        return goods.fits(plan);
    }

    /**
     * Pay the bill: the check, then the money withdrawn, then the items taken from
     * the live inventory and the goods delivered into it. On a failure the inventory
     * is restored from a snapshot and the money deposited back; when that deposit
     * fails the loss is logged and journaled. null = paid and delivered, otherwise
     * the failure message.
     */
    public String settle(Wallet wallet, Function<BigDecimal, String> moneyText, Goods goods,
            String who, Logger log, Consumer<String> journal, String op)
    {
        String why = check(wallet, moneyText, goods);
        if (why != null)
        {
            return why;
        }
        // Money is withdrawn before the inventory changes; the donate part is not charged here.
        if (money.signum() > 0 && !wallet.withdraw(name, money.doubleValue()))
        {
            return "Не удалось списать фаники (экономика отказала).";
        }

        // The snapshot is taken after the withdrawal and before any change to the inventory, so a
        // restore undoes both the items taken and the goods given.
        ItemStack[] saved = Inv.copy(player.field_71071_by.field_70462_a);
        ItemStack[] real = player.field_71071_by.field_70462_a;
        String fail = null;
        for (Comp c : price)
        {
            // Items are taken again from the live array, because the check only worked on a copy
            // and the inventory may have changed since.
            if (c.item() && !Inv.take(real, c, (long) c.count * units))
            {
                fail = "Предметы для оплаты пропали из инвентаря.";
                break;
            }
        }
        if (fail == null)
        {
            // Goods are given only after every item part was taken.
            fail = goods.give(real);
        }
        if (fail != null)
        {
            // The inventory is restored whether the failure came from the items or from the goods.
            Inv.restore(player, saved);
            // moneyLost is set only when the deposit reports false.
            if (money.signum() > 0 && !wallet.deposit(name, money.doubleValue()))
            {
                moneyLost = true;
                log.error(who + ": money " + Fmt.plain(money) + " of " + name
                        + " NOT returned after a failed purchase (op " + op + ")");
                journal.accept("MONEY-NOT-RETURNED op=" + op
                        + " player=" + name + " money=" + Fmt.plain(money));
            }
            return fail;
        }
        // Only the success path syncs here; restore() syncs on its own.
        Inv.sync(player);
        return null;
    }

    /** Set when settle() rolled back but could NOT return the money. */
    public boolean moneyLost;

    /** The price parts for the units, joined by " + ". */
    public String paid()
    {
        StringBuilder b = new StringBuilder();
        for (Comp c : price)
        {
            b.append(b.length() == 0 ? "" : " + ").append(c.describe(units));
        }
        return b.toString();
    }
}

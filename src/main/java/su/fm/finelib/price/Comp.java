/*
 * One part of a price: an amount of money or donate, or an item given by id and meta or by ore
 * name, with a count and rules for matching NBT.
 */
package su.fm.finelib.price;

import java.math.BigDecimal;

import net.minecraft.nbt.NBTTagCompound;

public final class Comp {

    public static final String MONEY = "money", ITEM = "item", DONATE = "donate";

    /**
     * A new Comp is money with a zero amount.
     */
    public String type = MONEY;
    public BigDecimal amount = BigDecimal.ZERO;
    public String id = "";
    /**
     * A negative meta means any meta: describe prints ":*" and Match.pays accepts every meta.
     */
    public int meta;
    public int count = 1;
    public NBTTagCompound nbt;
    public boolean anyNbt;
    public String ore = "";

    public boolean money() {
        return MONEY.equals(type);
    }

    public boolean item() {
        return ITEM.equals(type);
    }

    public boolean donate() {
        return DONATE.equals(type);
    }

    public Comp copy() {
        Comp c = new Comp();
        c.type = type;
        c.amount = amount;
        c.id = id;
        c.meta = meta;
        c.count = count;
        c.nbt = nbt == null ? null : (NBTTagCompound) nbt.func_74737_b();
        c.anyNbt = anyNbt;
        c.ore = ore;
        return c;
    }

    public String describe(int units) {
        if (item()) {
            // The product is taken in long so large counts do not overflow: count 64 and units 3
            // give "192 x ...".
            long n = (long) count * units;
            String what = !ore.isEmpty() ? "ore:" + ore : id + (meta < 0 ? ":*" : ":" + meta);
            return n + " x " + what + (nbt != null ? " +nbt" : anyNbt ? " anynbt" : "");
        }
        // Types other than item scale the amount: 2.50 with units 4 gives "10 money".
        return Fmt.plain(amount.multiply(BigDecimal.valueOf(units))) + " " + type;
    }
}

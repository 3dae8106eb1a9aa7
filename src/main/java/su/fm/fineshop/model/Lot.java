package su.fm.fineshop.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

import su.fm.finelib.price.Comp;
import su.fm.finelib.price.Match;

/**
 * Лот: товар {item, meta, count, nbt} и цена.
 * Цена - список ВАРИАНТОВ, каждый вариант - связка Comp
 */
public final class Lot {
    /** стабильный id лота */
    public int id;
    /** поколение товара */
    public int ver = 1;

    public String item = "";
    public int meta;
    public int count = 1;
    /** снимок товара (null - без NBT) */
    public NBTTagCompound nbt;

    public String name = "";
    public String desc = "";
    public boolean hidden;
    /** максимум единиц (не меньше 1) */
    public int max = 64;
    /** суточный лимит единиц на игрока, 0 - без лимита */
    public int daily;

    /** варианты оплаты: каждый вариант - связка Comp */
    public List<List<Comp>> price = new ArrayList<List<Comp>>();

    /** исходная bukkit-строка */
    public String bukkit = "";
    /** источник лота */
    public String src = "";

    // runtime, не сохраняется
    /** код непокупабельности, пустой - можно купить */
    public String bad = "";
    /** остаток суточного лимита игрока; -1 - нет данных */
    public int dailyLeft = -1;

    /**
     * A lot that has only a bukkit string and no item id is never resolved.
     */
    public boolean resolved() {
        return !item.isEmpty() && bad.isEmpty();
    }

    public Lot copy() {
        Lot l = new Lot();
        l.id = id;
        l.ver = ver;
        l.item = item;
        l.meta = meta;
        l.count = count;
        // A null nbt stays null in the copy.
        l.nbt = nbt == null ? null : (NBTTagCompound) nbt.func_74737_b();
        l.name = name;
        l.desc = desc;
        l.hidden = hidden;
        l.max = max;
        l.daily = daily;
        // Each alternative gets a fresh list of Comp.copy() entries, so editing the copy's price
        // leaves this lot untouched. The runtime fields are copied too.
        for (List<Comp> alt : price) {
            List<Comp> a = new ArrayList<Comp>();
            for (Comp c : alt) a.add(c.copy());
            l.price.add(a);
        }
        l.bukkit = bukkit;
        l.src = src;
        l.bad = bad;
        l.dailyLeft = dailyLeft;
        return l;
    }

    /** короткое описание для лога и сообщений */
    public String describe() {
        // For example, item "minecraft:stone", meta 1, count 64 with NBT gives "minecraft:stone:1
        // x64 +nbt". With no item, the bukkit string is shown instead.
        return (item.isEmpty() ? "bukkit:" + bukkit : item)
                + ":" + meta + " x" + count
                + (nbt != null ? " +nbt" : "");
    }

    /** стак товара лота */
    public static ItemStack goods(Lot l) {
        return Match.stack(l.item, l.meta, l.count, l.nbt);
    }
}

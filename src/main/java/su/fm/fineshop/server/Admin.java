/*
 * Carries out admin edits on the in-memory shop: apply() chooses an operation by its string name,
 * reads its arguments from a JSON object through Codec, and changes the Shop's tabs and lots in
 * place. Each call returns a Result holding a user-facing message and, on success, the affected
 * tab and lot ids plus before/after snapshots for an audit trail. Full lot edits go through
 * edited(). It builds a validated copy, checking each price component with checked(), and throws
 * IllegalArgumentException with a message that apply() turns into a failed Result. Lots carry a
 * ver counter that lot.save compares against the client's value, so concurrent edits of one lot
 * cannot silently overwrite each other.
 */
package su.fm.fineshop.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.oredict.OreDictionary;

import su.fm.finelib.price.Comp;
import su.fm.finelib.price.Fmt;
import su.fm.finelib.price.Match;
import su.fm.fineshop.model.Codec;
import su.fm.fineshop.model.Desc;
import su.fm.fineshop.model.Lot;
import su.fm.fineshop.model.Shop;
import su.fm.fineshop.model.Tab;

/** Admin edits of shop tabs and lots. */
final class Admin {
    /**
     * Upper limit on price alternatives per lot; edited() rejects a longer price array outright
     * rather than truncating it.
     */
    static final int MAX_ALTS = 8;
    /**
     * Upper limit on components inside one price alternative, counted before non-object entries
     * are skipped.
     */
    static final int MAX_COMPS = 8;
    /**
     * Maximum length of tab and lot names after clean() has flattened and trimmed them.
     */
    static final int MAX_NAME = 48;

    /** Mutation result plus audit metadata - apply() fills the audit fields. */
    static final class Result {
        /**
         * False only for results built by no(); such results leave changed false and all audit
         * fields at their defaults.
         */
        final boolean ok;
        final String text;
        /**
         * Ids of the affected tab and lot; 0 means none, e.g. after deleting the last tab.
         */
        int tab, lot;
        /**
         * Creations fill only after, deletions fill only before, and moves store short "pos N" or
         * "tab N" markers instead of JSON.
         */
        String before = "", after = "";
        boolean changed;

        Result(boolean ok, String text) {
            this.ok = ok;
            this.text = text;
        }
    }

    /**
     * Failure result; nothing in the shop is meant to have changed, so changed stays false.
     */
    static Result no(String text) {
        return new Result(false, text);
    }

    /**
     * Every success is marked changed, including moves whose message text is empty.
     */
    static Result yes(String text) {
        Result r = new Result(true, text);
        r.changed = true;
        return r;
    }

    private Admin() {
    }

    /**
     * Null becomes an empty string. Line breaks become spaces so the value stays on one line, and
     * the section sign becomes '&' so stored text cannot carry Minecraft formatting codes.
     * Trimming happens before truncation to max characters.
     */
    private static String clean(String s, int max) {
        if (s == null) return "";
        s = s.replace('\n', ' ').replace('\r', ' ').replace('\u00A7', '&').trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** Validated icon spec for storage ("id" or "id:meta"), null if unknown. */
    private static String icon(String s) {
        // Blank input means the default chest icon rather than a failure.
        s = clean(s, 120);
        if (s.isEmpty()) return "minecraft:chest";
        Object[] spec = Resolver.spec(s);
        // A spec Resolver cannot resolve yields null, which tab.add replaces with the chest and
        // tab.edit rejects.
        if (spec == null) return null;
        // Meta is appended only when positive: a spec of minecraft:dye with meta 4 is stored as
        // "minecraft:dye:4", while meta 0 or -1 gives just "minecraft:dye".
        int meta = (Integer) spec[1];
        return spec[0] + (meta > 0 ? ":" + meta : "");
    }

    /** Tab header snapshot (without lots) for audit records. */
    private static String tabJson(Tab t) {
        return Codec.tabHead(t).toString();
    }

    private static String lotJson(Lot l) {
        return Codec.lot(l, true).toString();
    }

    /**
     * Applies one admin operation. Before/after snapshots and the affected
     * tab and lot go into the Result.
     */
    static Result apply(Shop shop, EntityPlayerMP p, String op, JsonObject a, ShopConfig cfg) {
        // Any op string not matched below falls through to the default branch and fails without
        // touching the shop.
        switch (op) {
            case "tab.add": {
                Tab t = new Tab();
                t.id = shop.newId();
                t.name = clean(Codec.str(a, "name", "Новая вкладка"), MAX_NAME);
                // Catches a name that clean() reduced to nothing, e.g. "   ", so a tab never gets
                // an empty name on creation.
                if (t.name.isEmpty()) t.name = "Новая вкладка";
                String ic = icon(Codec.str(a, "icon", "minecraft:chest"));
                t.icon = ic != null ? ic : "minecraft:chest";
                // The new tab goes right after the tab whose id equals "after". With tab ids
                // [5,7,9] and after=7, at becomes 2, so the order is 5,7,new,9. With no match,
                // e.g. the default 0, it is appended at the end.
                int after = Codec.num(a, "after", 0);
                int at = shop.tabs.size();
                for (int i = 0; i < shop.tabs.size(); i++)
                    if (shop.tabs.get(i).id == after) at = i + 1;
                shop.tabs.add(at, t);
                Result r = yes("Вкладка «" + t.name + "» создана.");
                r.tab = t.id;
                r.after = tabJson(t);
                return r;
            }
            case "tab.edit": {
                Tab t = shop.tab(Codec.num(a, "tab", 0));
                if (t == null) return no("Нет такой вкладки.");
                // Snapshot taken before any field changes so the audit shows the old header.
                String before = tabJson(t);
                // Only keys present in the payload are applied. An empty name is refused, but an
                // omitted one keeps the current name.
                if (a.has("name")) {
                    String n = clean(Codec.str(a, "name", ""), MAX_NAME);
                    if (n.isEmpty()) return no("Название вкладки пустое.");
                    t.name = n;
                }
                if (a.has("icon")) {
                    String ic = icon(Codec.str(a, "icon", ""));
                    if (ic == null)
                        return no("Значок: нет такого предмета ("
                                + Codec.str(a, "icon", "") + "). Пример: minecraft:emerald или minecraft:dye:4.");
                    t.icon = ic;
                }
                if (a.has("hidden")) t.hidden = Codec.bool(a, "hidden", false);
                Result r = yes("Вкладка «" + t.name + "» сохранена"
                        + (t.hidden ? " (скрыта от игроков)." : "."));
                r.tab = t.id;
                r.before = before;
                r.after = tabJson(t);
                return r;
            }
            case "tab.move": {
                Tab t = shop.tab(Codec.num(a, "tab", 0));
                if (t == null) return no("Нет такой вкладки.");
                int i = shop.tabs.indexOf(t);
                // Direction is a single step: any negative dir moves up one place, zero or
                // positive moves down one.
                int j = i + (Codec.num(a, "dir", 0) < 0 ? -1 : 1);
                // Moving the first tab up (j = -1) or the last one down is refused instead of
                // wrapping.
                if (j < 0 || j >= shop.tabs.size()) return no("Дальше некуда.");
                // Removing first and then inserting at j swaps neighbours. With [A,B,C] and B
                // moving down, i=1 and j=2: the list becomes [A,C] and then [A,C,B].
                shop.tabs.remove(i);
                shop.tabs.add(j, t);
                Result r = yes("");
                r.tab = t.id;
                // Audit positions are 1-based.
                r.before = "pos " + (i + 1);
                r.after = "pos " + (j + 1);
                return r;
            }
            case "tab.delete": {
                Tab t = shop.tab(Codec.num(a, "tab", 0));
                if (t == null) return no("Нет такой вкладки.");
                // The header plus every lot is serialised into before, so the audit record keeps
                // the whole tab's content after it leaves the shop.
                JsonObject all = Codec.tabHead(t);
                JsonArray lots = new JsonArray();
                for (Lot l : t.lots) lots.add(Codec.lot(l, true));
                all.add("lots", lots);
                shop.tabs.remove(t);
                Result r = yes("Вкладка «" + t.name + "» удалена (товаров в ней: "
                        + t.lots.size() + "; копия - в backups).");
                r.before = all.toString();
                // The selection falls back to the first remaining tab, or 0 when none are left.
                r.tab = shop.tabs.isEmpty() ? 0 : shop.tabs.get(0).id;
                return r;
            }
            // Both ops create a lot in the chosen tab. lot.hand copies the stack in the player's
            // hand, and lot.id resolves a typed spec.
            case "lot.hand":
            case "lot.id": {
                Tab t = shop.tab(Codec.num(a, "tab", 0));
                if (t == null) return no("Сначала создайте или выберите вкладку.");
                Lot l = new Lot();
                if (op.equals("lot.hand")) {
                    ItemStack held = p.func_70694_bm();
                    if (held == null || held.func_77973_b() == null)
                        return no("Возьмите предмет в руку.");
                    l.item = Match.idOf(held.func_77973_b());
                    l.meta = held.func_77960_j();
                    // Stack size is used as the per-purchase unit count, with a floor of 1.
                    l.count = Math.max(1, held.field_77994_a);
                    l.nbt = held.field_77990_d != null && !held.field_77990_d.func_82582_d()
                            ? (NBTTagCompound) held.field_77990_d.func_74737_b() : null;
                } else {
                    Object[] spec = Resolver.spec(Codec.str(a, "spec", ""));
                    if (spec == null)
                        return no("Нет такого предмета: "
                                + Codec.str(a, "spec", "") + ". Пример: minecraft:iron_ingot, "
                                + "minecraft:dye:4, IRON_INGOT.");
                    l.item = (String) spec[0];
                    // Negative meta from the resolver is stored as 0 on a lot.
                    l.meta = Math.max(0, (Integer) spec[1]);
                    // Out-of-range counts are clamped here, not rejected: 0 becomes 1, and
                    // anything above cfg.maxUnits becomes maxUnits.
                    l.count = Math.max(1, Math.min(cfg.maxUnits, Codec.num(a, "count", 1)));
                }
                l.id = shop.newId();
                // New lots have no price yet, so they start hidden. lot.hide and edited() refuse
                // to show a lot without a price.
                l.hidden = true;
                l.max = 64;
                t.lots.add(l);
                Result r = yes("Товар добавлен скрытым: задайте цену и снимите «скрыт».");
                r.tab = t.id;
                r.lot = l.id;
                r.after = lotJson(l);
                return r;
            }
            case "lot.save": {
                Lot l = shop.lot(Codec.num(a, "lot", 0));
                if (l == null) return no("Этого товара уже нет.");
                // Optimistic check: the client sends the ver it last loaded. Any mismatch,
                // including an absent ver read as 0 while the lot is at 1 or more, refuses the
                // save.
                if (Codec.num(a, "ver", 0) != l.ver)
                    return no("Товар изменил другой админ. Окно обновлено - повторите правку.");
                JsonElement de = a.get("data");
                if (de == null || !de.isJsonObject()) return no("Пустая правка.");
                String before = lotJson(l);
                Lot n;
                try {
                    // edited() works on a copy, so a validation error leaves the stored lot
                    // exactly as it was and its message becomes the Result text.
                    n = edited(l, de.getAsJsonObject(), cfg);
                } catch (IllegalArgumentException e) {
                    return no(e.getMessage());
                }
                // Bumping ver makes any other admin's pending save of the old version fail the
                // check above.
                n.ver = l.ver + 1;
                Tab t = shop.tabOf(l.id);
                // The copy replaces the original at the same index, keeping the lot's position in
                // its tab.
                t.lots.set(t.lots.indexOf(l), n);
                Result r = yes("Товар сохранён" + (n.hidden ? " (скрыт от игроков)." : "."));
                r.tab = t.id;
                r.lot = n.id;
                r.before = before;
                r.after = lotJson(n);
                return r;
            }
            case "lot.itemhand": {
                Lot l = shop.lot(Codec.num(a, "lot", 0));
                if (l == null) return no("Этого товара уже нет.");
                ItemStack held = p.func_70694_bm();
                if (held == null || held.func_77973_b() == null)
                    return no("Возьмите предмет в руку.");
                String before = lotJson(l);
                // Item, meta, count and NBT are all overwritten from the held stack. Price, limits
                // and name are kept.
                l.item = Match.idOf(held.func_77973_b());
                l.meta = held.func_77960_j();
                l.count = Math.max(1, held.field_77994_a);
                l.nbt = held.field_77990_d != null && !held.field_77990_d.func_82582_d()
                        ? (NBTTagCompound) held.field_77990_d.func_74737_b() : null;
                // Bukkit bytes describe the old item - stale now.
                l.bukkit = "";
                // A fixed-up lot reads clean again.
                l.bad = "";
                // Bumped so that saves prepared against the old item are refused.
                l.ver++;
                Result r = yes("Предмет товара заменён тем, что в руке.");
                r.tab = shop.tabOf(l.id).id;
                r.lot = l.id;
                r.before = before;
                r.after = lotJson(l);
                return r;
            }
            case "lot.hide": {
                Lot l = shop.lot(Codec.num(a, "lot", 0));
                if (l == null) return no("Этого товара уже нет.");
                // A missing hidden flag defaults to true, so a bare request hides the lot.
                boolean h = Codec.bool(a, "hidden", true);
                // Hiding is always allowed. Showing needs at least one price alternative and an
                // item that resolves on this server.
                if (!h && l.price.isEmpty())
                    return no("У товара нет цены - его нельзя показать игрокам.");
                if (!h && !l.resolved())
                    return no("Предмета товара нет на сервере - его нельзя показать игрокам.");
                // Audit records only the flag, as "hidden true/false".
                String before = "hidden " + l.hidden;
                l.hidden = h;
                l.ver++;
                Result r = yes(h ? "Товар скрыт от игроков." : "Товар виден игрокам.");
                r.tab = shop.tabOf(l.id).id;
                r.lot = l.id;
                r.before = before;
                r.after = "hidden " + h;
                return r;
            }
            case "lot.move": {
                Lot l = shop.lot(Codec.num(a, "lot", 0));
                if (l == null) return no("Этого товара уже нет.");
                Tab t = shop.tabOf(l.id);
                int i = t.lots.indexOf(l);
                // Same single-step rule as tab.move, but within the lot's own tab.
                int j = i + (Codec.num(a, "dir", 0) < 0 ? -1 : 1);
                if (j < 0 || j >= t.lots.size()) return no("Дальше некуда.");
                t.lots.remove(i);
                t.lots.add(j, l);
                Result r = yes("");
                r.tab = t.id;
                r.lot = l.id;
                r.before = "pos " + (i + 1);
                r.after = "pos " + (j + 1);
                return r;
            }
            case "lot.tab": {
                Lot l = shop.lot(Codec.num(a, "lot", 0));
                Tab to = shop.tab(Codec.num(a, "tab", 0));
                if (l == null || to == null) return no("Нет такого товара или вкладки.");
                Tab from = shop.tabOf(l.id);
                // Refused when source and target are the same tab.
                if (from == to) return no("Товар уже в этой вкладке.");
                from.lots.remove(l);
                // The lot is appended at the end of the target tab.
                to.lots.add(l);
                Result r = yes("Товар перенесён во вкладку «" + to.name + "».");
                r.tab = to.id;
                r.lot = l.id;
                r.before = "tab " + from.id;
                r.after = "tab " + to.id;
                return r;
            }
            case "lot.delete": {
                Lot l = shop.lot(Codec.num(a, "lot", 0));
                if (l == null) return no("Этого товара уже нет.");
                Tab t = shop.tabOf(l.id);
                // Index captured before removal to choose the next selection.
                int i = t.lots.indexOf(l);
                t.lots.remove(l);
                Result r = yes("Товар удалён (копия - в backups).");
                r.tab = t.id;
                // Selection moves to the neighbouring lot.
                r.lot = t.lots.isEmpty() ? 0 : t.lots.get(Math.min(i, t.lots.size() - 1)).id;
                // Only before is filled; after stays empty for a deletion.
                r.before = lotJson(l);
                return r;
            }
            default:
                return no("Неизвестная операция " + op + ".");
        }
    }

    /** Applies the payload to a copy of the lot - the original stays intact.
     * Invalid input throws IllegalArgumentException with a user-facing message. */
    static Lot edited(Lot old, JsonObject d, ShopConfig cfg) {
        // All changes go to this copy and are validated together; the caller decides whether to
        // install it.
        Lot n = old.copy();
        // Omitted fields fall back to the old values but still pass range(). A stored value
        // outside the current config limits therefore makes the save fail even if it was not sent.
        n.count = range(Codec.num(d, "count", old.count), 1, cfg.maxUnits, "Штук за раз");
        n.max = range(Codec.num(d, "max", old.max), 1, cfg.maxUnits, "Макс. за покупку");
        n.daily = range(Codec.num(d, "daily", old.daily), 0, 1000000, "Лимит в день");
        // Unlike tab names, a lot name may end up empty.
        n.name = clean(Codec.str(d, "name", old.name), MAX_NAME);
        // Description is replaced only when the key is present and is passed through Desc.clean
        // with the configured length and line limits.
        if (d.has("desc")) n.desc = Desc.clean(Codec.str(d, "desc", ""), cfg.descMax, cfg.descLines);
        n.hidden = Codec.bool(d, "hidden", old.hidden);
        // The item is changed only when sent.
        if (d.has("item")) {
            Object[] spec = Resolver.spec(Codec.str(d, "item", ""));
            if (spec == null)
                throw new IllegalArgumentException(
                        "Нет такого предмета: " + Codec.str(d, "item", "") + ".");
            n.item = (String) spec[0];
            // Negative meta is stored as 0, as in lot.id.
            n.meta = Math.max(0, (Integer) spec[1]);
            // Item NBT is replaced only when sent.
            if (d.has("itemNbt")) n.nbt = Codec.nbtFrom64(Codec.str(d, "itemNbt", ""));
            // Stored Bukkit data and the bad marker are cleared whenever the item changes,
            // matching lot.itemhand.
            n.bukkit = "";
            n.bad = "";
        }
        // Price is always rebuilt from the payload. An absent or non-array "price" leaves the lot
        // without price, which the visibility check below then refuses unless the lot is hidden.
        n.price = new ArrayList<List<Comp>>();
        JsonElement pe = d.get("price");
        if (pe != null && pe.isJsonArray()) {
            JsonArray alts = pe.getAsJsonArray();
            if (alts.size() > MAX_ALTS) throw new IllegalArgumentException("Не больше " + MAX_ALTS + " вариантов цены.");
            // ai counts every entry, skipped ones included, so error messages use the client's own
            // 1-based alternative numbers.
            int ai = 0;
            for (JsonElement ae : alts) {
                ai++;
                if (!ae.isJsonArray()) continue;
                JsonArray comps = ae.getAsJsonArray();
                // Empty or non-array alternatives are dropped silently instead of failing.
                if (comps.size() == 0) continue;
                if (comps.size() > MAX_COMPS)
                    throw new IllegalArgumentException(
                            "Вариант " + ai + ": не больше " + MAX_COMPS + " частей.");
                List<Comp> alt = new ArrayList<Comp>();
                int moneyN = 0, donateN = 0;
                for (JsonElement ce : comps) {
                    if (!ce.isJsonObject()) continue;
                    Comp c = checked(Codec.comp(ce.getAsJsonObject()), ai, cfg);
                    // Each counter is incremented only when its type matches. A second money or a
                    // second donate component in one alternative fails, e.g. [money 5, item, money
                    // 3] fails on the third entry.
                    if ((c.money() && ++moneyN > 1) || (c.donate() && ++donateN > 1))
                        throw new IllegalArgumentException("Вариант " + ai + ": "
                                + "фаники и донат - не больше одного раза.");
                    alt.add(c);
                }
                // An alternative whose entries were all non-objects adds nothing.
                if (!alt.isEmpty()) n.price.add(alt);
            }
        }
        // Both visibility checks use the new hidden state, so a save that also hides the lot may
        // leave it without price or with an unresolved item.
        if (!n.hidden && n.price.isEmpty())
            throw new IllegalArgumentException(
                    "У видимого товара должна быть цена (или отметьте «скрыт»).");
        if (!n.hidden && !n.resolved())
            throw new IllegalArgumentException(
                    "Предмета товара нет на сервере - товар может быть только скрытым.");
        return n;
    }

    /**
     * Bounds are inclusive; the error names the field and the allowed span for the admin.
     */
    private static int range(int v, int min, int max, String what) {
        if (v < min || v > max)
            throw new IllegalArgumentException(what + ": от " + min + " до " + max + ".");
        return v;
    }

    private static Comp checked(Comp c, int ai, ShopConfig cfg) {
        String where = "Вариант " + ai + ": ";
        // Money and donate amounts must be positive and at most 10^12. They may have at most two
        // decimal places once trailing zeros are stripped: 1.500 passes, but 1.005 fails.
        if (c.money() || c.donate()) {
            BigDecimal v = c.amount;
            if (v == null || v.signum() <= 0 || v.scale() > 2 && v.stripTrailingZeros().scale() > 2
                    || v.compareTo(new BigDecimal("1000000000000")) > 0)
                throw new IllegalArgumentException(where
                        + (c.money() ? "сумма фаников" : "сумма доната")
                        + " - положительное число, до 2 знаков после запятой.");
            // Stored stripped, so 10.50 becomes 10.5 and 100 becomes 1E+2 with scale -2.
            c.amount = v.stripTrailingZeros();
            return c;
        }
        // Anything that is neither money, donate nor item is refused, naming its type.
        if (!c.item())
            throw new IllegalArgumentException(
                    where + "неизвестная часть цены " + c.type + ".");
        // Item counts may reach maxUnits stacks of 64; with maxUnits 10 the cap is 640.
        c.count = range(c.count, 1, cfg.maxUnits * 64, where + "количество предмета");
        // An ore-dictionary component must name an existing entry with at least one registered
        // item. Its id is then cleared so the ore name alone identifies it.
        if (!c.ore.isEmpty()) {
            c.ore = c.ore.trim();
            if (!OreDictionary.doesOreNameExist(c.ore)
                    || OreDictionary.getOres(c.ore).isEmpty())
                throw new IllegalArgumentException(
                        where + "в словаре руд нет «" + c.ore + "».");
            c.id = "";
            return c;
        }
        Object[] spec = Resolver.spec(c.id);
        if (spec == null)
            throw new IllegalArgumentException(
                    where + "нет такого предмета: " + c.id + ".");
        c.id = (String) spec[0];
        // Resolved meta overrides only when it is 0 or more. Otherwise the component keeps its own
        // meta, where -1 means any.
        if ((Integer) spec[1] >= 0) c.meta = (Integer) spec[1];
        if (c.meta < -1 || c.meta > 32767)
            throw new IllegalArgumentException(where + "meta от -1 (любая) до 32767.");
        return c;
    }

    /**
     * Amounts kept by checked() are stripped of trailing zeros and may carry a negative scale, so
     * display goes through Fmt.plain rather than the raw BigDecimal.
     */
    static String fmt(BigDecimal v) {
        return Fmt.plain(v);
    }
}

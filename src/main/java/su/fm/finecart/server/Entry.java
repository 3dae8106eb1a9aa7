package su.fm.finecart.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

import su.fm.finecart.FineCart;
import su.fm.finecart.net.Protocol;

/**
 * A cart row, parsed according to its configured kind.
 */
abstract class Entry {
    final Row sample;

    Entry(Row sample) {
        this.sample = sample;
    }

    /**
     * Kind code of the row: 0 item, 1 money, 2 permission group, 3 permission,
     * 4 region owner, 5 region member, 6 unknown.
     */
    abstract byte kind();

    abstract String name(CartConfig s);

    abstract ItemStack icon(CartConfig s);

    /** Extra line for the row (world and lifetime of a right). */
    String detail(CartConfig s) {
        return "";
    }

    /** Reason the row cannot be given, or {@code null}. */
    String problem(CartConfig s) {
        return null;
    }

    /**
     * How many of {@code count} would be given, checked against the simulated
     * inventory {@code space}; reasons for giving less are added to {@code out}.
     */
    abstract int plan(EntityPlayerMP player, int count, Sim space, CartConfig s, List<String> out);

    /**
     * Gives up to {@code count} to the player and returns how many were given;
     * problems are added to {@code out}.
     */
    abstract int give(EntityPlayerMP player, int count, CartConfig s, List<String> out);

    /** "You got ..." line for the chat. */
    abstract String youGot(int amount, CartConfig s);

    // the kinds

    static Entry of(Row r, CartConfig s) {
        // A null kind means the row type has no configured kind, and the row becomes Unknown with
        // "type N" as its reason.
        String kind = s.kindOf(r.type);
        try {
            if ("item".equals(kind)) {
                // The row's extra value is passed on only when the config declares an "extra"
                // column; otherwise the parser gets null.
                return new Items(r, ItemCodec.parse(r.item,
                        s.column("extra") == null ? null : r.extra, s));
            }
            if ("money".equals(kind)) {
                return new Money(r);
            }
            if ("permgroup".equals(kind) || "perm".equals(kind)) {
                return new Perm(r, "permgroup".equals(kind));
            }
            if ("rgown".equals(kind) || "rgmem".equals(kind)) {
                return new Region(r, "rgown".equals(kind));
            }
        } catch (RuntimeException e) {
            FineCart.LOG.warn("FineCart: row " + r.id + " not read: " + e);
        }
        return new Unknown(r, kind == null ? "type " + r.type : r.item);
    }

    /** Icon from a config spec {@code id[:meta][:...]} - shared by the row kinds. */
    static ItemStack icon(String spec) {
        String[] p = spec.split(":");
        Object o = Item.field_150901_e
                .func_82594_a(p.length >= 2 ? p[0] + ":" + p[1] : spec);
        if (!(o instanceof Item)) {
            return null;
        }
        int meta = 0;
        try {
            meta = p.length > 2 ? Integer.parseInt(p[2]) : 0;
        } catch (NumberFormatException ignored) {
        }
        return new ItemStack((Item) o, 1, meta);
    }


    /** Items given into the player's inventory. */
    static final class Items extends Entry {
        final ItemCodec.Parsed parsed;

        Items(Row r, ItemCodec.Parsed parsed) {
            super(r);
            this.parsed = parsed;
        }

        @Override
        byte kind() {
            // An item row whose prototype could not be built reports UNKNOWN, the same as Unknown.
            return parsed.proto == null ? Protocol.UNKNOWN : Protocol.ITEM;
        }

        @Override
        String name(CartConfig s) {
            ItemStack proto = parsed.proto;
            if (proto == null) {
                return s.texts.get("cart.unknown");
            }
            String name;
            try {
                if (proto.func_82837_s()) {
                    name = proto.func_82833_r();
                } else {
                    // Names from the config are tried first as "id.meta" and then as "id". If only
                    // the id entry exists and meta is above 0, the meta is appended: id 5 meta 2
                    // with only "5" = "Planks" gives "Planks:2".
                    int id = Item.func_150891_b(proto.func_77973_b());
                    String yml = s.itemNames.get(id + "." + proto.func_77960_j());
                    if (yml == null) {
                        yml = s.itemNames.get(String.valueOf(id));
                    }
                    name = yml == null ? proto.func_82833_r()
                            : proto.func_77960_j() > 0 && !s.itemNames.containsKey(
                                    id + "." + proto.func_77960_j())
                            ? yml + ":" + proto.func_77960_j() : yml;
                }
            } catch (RuntimeException e) {
                // If the name lookup throws, the raw item string of the row is shown instead.
                name = sample.item;
            }
            // enchantments are listed after the name
            NBTTagList ench = proto.func_77986_q();
            if (ench != null && ench.func_74745_c() > 0) {
                StringBuilder b = new StringBuilder(name).append(" \u00a7b");
                for (int i = 0; i < ench.func_74745_c(); i++) {
                    NBTTagCompound e = ench.func_150305_b(i);
                    // The enchantment id is read as a short and widened to match the int keys of
                    // enchantNames. Unnamed ids show as "#id".
                    String en = s.enchantNames.get((int) e.func_74765_d("id"));
                    b.append(i == 0 ? "" : ", ")
                            .append(en != null ? en : "#" + e.func_74765_d("id"))
                            .append(' ')
                            .append(roman(e.func_74765_d("lvl")));
                }
                name = b.toString();
            }
            return name;
        }

        @Override
        ItemStack icon(CartConfig s) {
            // A copy is returned, so callers can change the icon without touching the prototype
            // that give() uses.
            return parsed.proto != null ? parsed.proto.func_77946_l()
                    : Entry.icon(s.unknownIcon);
        }

        @Override
        String problem(CartConfig s) {
            if (parsed.problem == null) {
                return null;
            }
            return s.texts.format(parsed.problem, parsed.problemArg);
        }

        /** Kind tag of a box item, empty if untagged, or {@code null} if the item is no box. */
        String boxKind(CartConfig s) {
            ItemStack proto = parsed.proto;
            if (proto == null || proto.func_77973_b() == null || s.boxItems == null
                    || !s.boxItems.contains(registryName(proto.func_77973_b()))) {
                return null;
            }
            NBTTagCompound tag = proto.func_77978_p();
            return tag != null && tag.func_74764_b(s.boxKindTag)
                    ? tag.func_74779_i(s.boxKindTag) : "";
        }

        /** Whether this is a box whose kind is currently held back as a reward. */
        boolean inRewards(CartConfig s) {
            if (!s.boxesInRewards) {
                return false;
            }
            String kind = boxKind(s);
            // Untagged boxes (empty kind) are never held back.
            return kind != null && !kind.isEmpty() && BoxesLink.inRewards(kind);
        }

        @Override
        int plan(EntityPlayerMP player, int count, Sim space, CartConfig s, List<String> out) {
            if (parsed.proto == null) {
                out.add(s.texts.format("cart-get.cannot", s.texts.get("cart.unknown"), problem(s)));
                return 0;
            }
            if (inRewards(s)) {
                out.add(s.texts.format("boxes.locked", name(s)));
                return 0;
            }
            // The simulated inventory keeps what earlier rows took, so each row's plan sees only
            // the room those rows left. A return below count means only part fits.
            int fit = space.add(parsed.proto, count);
            if (fit == 0) {
                out.add(s.texts.get("cart-get.no-room"));
            }
            return fit;
        }

        @Override
        int give(EntityPlayerMP player, int count, CartConfig s, List<String> out) {
            // Items go into the real inventory, and the number returned may be smaller than count
            // when the inventory fills.
            return Sim.real(player).add(parsed.proto, count);
        }

        @Override
        String youGot(int amount, CartConfig s) {
            return s.texts.format("cart-get.get", name(s), amount);
        }
    }


    /** Registry name string of an item, empty if it has none. */
    static String registryName(Item item) {
        Object n = Item.field_150901_e.func_148750_c(item);
        return n == null ? "" : n.toString();
    }

    /** Whether a row is an item currently held back as a box reward. */
    static boolean inRewards(Entry e, CartConfig s) {
        return e instanceof Items && ((Items) e).inRewards(s);
    }

    /**
     * Only levels 0 to 5 get numerals. Any other level is printed as digits, for example 7 gives
     * "7" and -1 gives "-1".
     */
    static String roman(int level) {
        String[] R = {"0", "I", "II", "III", "IV", "V"};
        return level >= 0 && level < R.length ? R[level] : String.valueOf(level);
    }

    /** A sum of money, paid through the economy. */
    static final class Money extends Entry {
        Money(Row r) {
            super(r);
        }

        @Override
        byte kind() {
            return Protocol.MONEY;
        }

        @Override
        String name(CartConfig s) {
            return s.texts.format("cart.money", sample.amount);
        }

        @Override
        ItemStack icon(CartConfig s) {
            return Entry.icon(s.moneyIcon);
        }

        @Override
        int plan(EntityPlayerMP player, int count, Sim space, CartConfig s, List<String> out) {
            // Only the presence of an economy is checked. With one, the whole of count is planned.
            if (!Hooks.hasEconomy()) {
                out.add(s.texts.get("cart-get.no-money"));
                return 0;
            }
            return count;
        }

        @Override
        int give(EntityPlayerMP player, int count, CartConfig s, List<String> out) {
            // The amount deposited is count itself. A result of -1 means there is no economy, and 0
            // means the economy refused the deposit or the call failed.
            int r = Hooks.deposit(player.func_70005_c_(), count);
            if (r < 0) {
                out.add(s.texts.get("cart-get.no-money"));
            } else if (r == 0) {
                out.add(s.texts.format("cart-get.cannot", name(s),
                        s.texts.get("cart-get.money-refused")));
            }
            return r > 0 ? count : 0;
        }

        @Override
        String youGot(int amount, CartConfig s) {
            return s.texts.format("cart-get.get-money", amount);
        }
    }


    /** Permission group or permission node, with optional world and lifetime parameters. */
    static final class Perm extends Entry {
        final boolean group;
        final String name;
        final String world;
        final Long lifetime;

        /**
         * Parses "node?world=w&lifetime=3600" into the name "node", the world "w" and the lifetime
         * 3600. A key without '=' maps to "", and a repeated key keeps its last value. A lifetime
         * that is not a number throws, and Entry.of turns the row into Unknown.
         */
        Perm(Row r, boolean group) {
            super(r);
            this.group = group;
            String s = r.item == null ? "" : r.item;
            int q = s.indexOf('?');
            Map<String, String> params = new HashMap<String, String>();
            if (q >= 0) {
                for (String kv : s.substring(q + 1).split("&")) {
                    int eq = kv.indexOf('=');
                    params.put(eq < 0 ? kv : kv.substring(0, eq),
                            eq < 0 ? "" : kv.substring(eq + 1));
                }
                s = s.substring(0, q);
            }
            this.name = s;
            this.world = params.get("world");
            this.lifetime = params.containsKey("lifetime")
                    ? Long.valueOf(Long.parseLong(params.get("lifetime"))) : null;
        }

        @Override
        byte kind() {
            return group ? Protocol.PERM_GROUP : Protocol.PERM;
        }

        @Override
        String name(CartConfig s) {
            String base = s.texts.subtype(group ? "perm-group" : "perm", name);
            List<String> extra = new ArrayList<String>();
            if (world != null) {
                extra.add(s.texts.format("misc.world", world));
            }
            if (lifetime != null) {
                extra.add(s.texts.format("misc.duration", s.texts.interval(lifetime.longValue())));
            }
            // The world and duration follow the name in parentheses. They are reset to white with
            // §f, so the colour of the base name does not carry over.
            return extra.isEmpty() ? base : base + "\u00a7f (" + String.join("\u00a7f, ", extra) + ")";
        }

        @Override
        String detail(CartConfig s) {
            List<String> extra = new ArrayList<String>();
            if (world != null) {
                extra.add(s.texts.format("misc.world", world));
            }
            if (lifetime != null) {
                extra.add(s.texts.format("misc.duration", s.texts.interval(lifetime.longValue())));
            }
            // Gives an empty string when the row has neither world nor lifetime.
            return String.join(", ", extra);
        }

        @Override
        ItemStack icon(CartConfig s) {
            return Entry.icon(s.permIcon);
        }

        @Override
        int plan(EntityPlayerMP player, int count, Sim space, CartConfig s, List<String> out) {
            try {
                boolean has = group
                        ? Hooks.inGroup(player, name, world)
                        : Hooks.hasNode(player, name, world);
                if (has) {
                    out.add(s.texts.format(group ? "cart-get.already-in-perm-group"
                            : "cart-get.already-has-perm", name(s)));
                    return 0;
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                out.add(s.texts.format("cart-get.cannot", name(s),
                        s.texts.get("cart-get.no-perms-plugin")));
                FineCart.LOG.warn("FineCart: " + (group ? "group " : "right ")
                        + name + " not checked: " + e);
                return 0;
            }
            // A right is given at most once, whatever count is; a count of 0 still plans 0.
            return Math.min(count, 1);
        }

        @Override
        int give(EntityPlayerMP player, int count, CartConfig s, List<String> out) {
            try {
                if (group) {
                    Hooks.addGroup(player, name, world, lifetime);
                } else {
                    Hooks.addNode(player, name, world, lifetime);
                }
                // Reports one given whatever count was asked.
                return 1;
            } catch (ReflectiveOperationException | RuntimeException e) {
                FineCart.LOG.warn("FineCart: " + (group ? "group " : "right ")
                        + name + " not given: " + e);
                out.add(s.texts.format("cart-get.cannot", name(s),
                        s.texts.get("cart-get.no-perms-plugin")));
                return 0;
            }
        }

        @Override
        String youGot(int amount, CartConfig s) {
            return s.texts.format(group ? "cart-get.get-permgroup" : "cart-get.get-perm", name(s));
        }
    }


    /** Owner or member of a WorldGuard region; at most one is given. */
    static final class Region extends Entry {
        final boolean owner;

        Region(Row r, boolean owner) {
            super(r);
            this.owner = owner;
        }

        @Override
        byte kind() {
            return owner ? Protocol.REGION_OWNER : Protocol.REGION_MEMBER;
        }

        @Override
        String name(CartConfig s) {
            return s.texts.format(owner ? "cart.region-own" : "cart.region-mem", sample.item);
        }

        @Override
        ItemStack icon(CartConfig s) {
            return Entry.icon(s.regionIcon);
        }

        @Override
        int plan(EntityPlayerMP player, int count, Sim space, CartConfig s, List<String> out) {
            try {
                Object region = Hooks.region(player, sample.item);
                if (region == null) {
                    out.add(s.texts.format("cart-get.no-wg-rg", sample.item));
                    return 0;
                }
                // Already holding the role, or for a member row already being an owner, plans
                // nothing.
                if (Hooks.regionHas(region, player.func_70005_c_(), owner)) {
                    out.add(s.texts.get("cart-get.get-nothing"));
                    return 0;
                }
                // At most one membership is given per row.
                return Math.min(count, 1);
            } catch (ReflectiveOperationException | RuntimeException e) {
                out.add(s.texts.format("cart-get.cannot", name(s), s.texts.get("cart-get.no-wg")));
                return 0;
            }
        }

        @Override
        int give(EntityPlayerMP player, int count, CartConfig s, List<String> out) {
            try {
                Object region = Hooks.region(player, sample.item);
                if (region == null) {
                    out.add(s.texts.format("cart-get.no-wg-rg", sample.item));
                    return 0;
                }
                Hooks.regionAdd(region, player.func_70005_c_(), owner);
                return 1;
            } catch (ReflectiveOperationException | RuntimeException e) {
                // A failure here is only logged; nothing is added to out.
                FineCart.LOG.warn("FineCart: region " + sample.item + " not given: " + e);
                return 0;
            }
        }

        @Override
        String youGot(int amount, CartConfig s) {
            return s.texts.format(owner ? "cart-get.get-rg-owner" : "cart-get.get-rg-member", sample.item);
        }
    }


    /** A row whose type or content could not be read; it is never given. */
    static final class Unknown extends Entry {
        final String why;

        Unknown(Row r, String why) {
            super(r);
            this.why = why;
        }

        @Override
        byte kind() {
            return Protocol.UNKNOWN;
        }

        @Override
        String name(CartConfig s) {
            return s.texts.get("cart.unknown");
        }

        @Override
        ItemStack icon(CartConfig s) {
            return Entry.icon(s.unknownIcon);
        }

        @Override
        String problem(CartConfig s) {
            return s.texts.format("cart-get.bad-item", why);
        }

        @Override
        int plan(EntityPlayerMP player, int count, Sim space, CartConfig s, List<String> out) {
            out.add(s.texts.format("cart-get.cannot", name(s), problem(s)));
            return 0;
        }

        @Override
        int give(EntityPlayerMP player, int count, CartConfig s, List<String> out) {
            // Never gives anything; plan() has already reported the reason.
            return 0;
        }

        @Override
        String youGot(int amount, CartConfig s) {
            return "???";
        }
    }
}

/*
 * Chat command for the cart: the first argument picks a subcommand. Each subcommand first checks a
 * right from cfg.rights (through player for player actions, through admin for admin ones) and then
 * checks that CartServer is ready. Reads go through CartServer.fetch, whose callback gets the
 * grouped rows. Writes go to db.submit on the database thread and report back through
 * CartServer.onMain, which then refreshes the player's basket. All shared state lives in
 * CartServer's statics: cfg, db, journal and tableNames.
 */
package su.fm.finecart.server;

import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;

import su.fm.finecart.FineCart;
import su.fm.finecart.Tags;

/**
 * /cart (general.command and its aliases): the basket in the chat, its window and taking for the
 * players; adding rows, status, reload and the journal for the admins. Every subcommand checks
 * its node of the category rights; the console has the admin ones.
 */
final class Commands extends CommandBase {

    /** A nick as the table takes it. */
    private static final String NICK = "[A-Za-z0-9_]{1,32}";

    /** The name and aliases of the config this command was registered with. */
    private final String name = CartServer.cfg.command;
    private final List<String> aliases = CartServer.cfg.aliases;

    @Override
    public String func_71517_b() {
        return name;
    }

    @Override
    public List func_71514_a() {
        return aliases;
    }

    /** Everyone may type it, ops or not; what he may do is a matter of the nodes. */
    @Override
    public boolean func_71519_b(ICommandSender sender) {
        // This returns true for every sender, so vanilla permission levels never block the
        // command; player and admin do the checking per subcommand.
        return true;
    }

    @Override
    public int func_82362_a() {
        return 0;
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/" + name + " [gui | all | get <номер> [кол-во] | add | put | load | status | reload | journal]";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // With no argument the list is shown. The word is lower-cased with Locale.ROOT, so GET and
        // get match whatever the server locale is.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        try {
            switch (sub) {
                case "": list(sender); break;
                case "gui": gui(sender); break;
                case "get": get(sender, args); break;
                case "all": all(sender); break;
                case "add": add(sender, args); break;
                case "put": put(sender, args); break;
                case "load": load(sender); break;
                case "status": status(sender); break;
                case "reload": reload(sender); break;
                case "journal": journal(sender, args); break;
                // Any unknown word falls back to help instead of an error.
                default: help(sender); break;
            }
        } catch (RuntimeException e) {
            // The whole typed line and the sender's name go into the log, while the sender only
            // sees the generic cart.error text.
            FineCart.LOG.warn("FineCart: /" + name + " " + String.join(" ", args) + " of "
                + sender.func_70005_c_() + " failed", e);
            say(sender, t("cart.error"));
        }
    }

    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        String sub = args[0].toLowerCase(Locale.ROOT);
        // One argument completes the subcommand names; the later branches complete the argument
        // that follows for add, put and journal.
        if (args.length == 1)
            return func_71530_a(args, "gui", "all", "get", "add", "put", "load", "status", "reload", "journal");
        if (args.length == 2 && (sub.equals("add") || sub.equals("put"))) {
            // Nicks from the table and online players are merged into a TreeSet, which sorts them
            // and keeps a nick found in both only once.
            Set<String> names = new TreeSet<>(CartServer.tableNames);
            names.addAll(Arrays.asList(MinecraftServer.func_71276_C().func_71213_z()));
            return func_71530_a(args, names.toArray(new String[0]));
        }
        if (args.length == 3 && sub.equals("add")) {
            List<String> w = CartConfig.words("money", "group", "perm", "rgown", "rgmem", "raw", "hand");
            w.addAll(Hooks.materialNames());
            return func_71530_a(args, w.toArray(new String[0]));
        }
        if (args.length == 2 && sub.equals("journal")) return func_71530_a(args, "restore", "forget");
        // For the third argument of journal, the open op keys are offered, and only when a journal
        // exists.
        if (args.length == 3 && sub.equals("journal") && CartServer.journal != null)
            return func_71530_a(args, CartServer.journal.unfinished().keySet().toArray(new String[0]));
        return null;
    }

    // ---- the players -----------------------------------------------------------

    /** /cart: the rows by group, at most chatListLimit of them. */
    private static void list(ICommandSender sender) {
        // The right is checked before readiness, so a console sender hears that it is not a player
        // rather than that the cart is off.
        EntityPlayerMP p = player(sender, "list", true);
        if (p == null || !ready(sender)) return;
        String name = p.func_70005_c_();
        CartServer.fetch(name, l -> {
            CartConfig cfg = CartServer.cfg;
            say(sender, cfg.texts.subtype("cart.n-items", l.groups.size()));
            // At most chatListLimit lines are shown: with 12 groups and a limit of 10, ten lines
            // appear and list-cut reports the other 2.
            int n = Math.min(l.groups.size(), cfg.chatListLimit);
            for (int i = 0; i < n; i++) {
                CartServer.Group g = l.groups.get(i);
                // Each line shows the id of the group's first row, the entry name and the group
                // total.
                say(sender, cfg.texts.format("cart.item", g.rows.get(0).id, g.entry.name(cfg), g.total));
            }
            if (l.groups.size() > n) say(sender, cfg.texts.format("cart.list-cut", l.groups.size() - n));
            // The window hint is given only for a non-empty basket and a client that has the mod.
            if (!l.groups.isEmpty() && CartServer.hasClient(name)) say(sender, t("cart.gui-hint"));
        }, sender);
    }

    /** /cart gui: the window, when the client has the mod; else the list in the chat. */
    private static void gui(ICommandSender sender) {
        EntityPlayerMP p = player(sender, "gui", true);
        if (p == null) return;
        // There is no ready check here. sendOpen is used directly, and the fallback list does its
        // own checks, including the list right. So a player with gui but without list gets the
        // no-window text followed by no-perms.
        if (CartServer.hasClient(p.func_70005_c_())) {
            CartServer.sendOpen(p.func_70005_c_());
            return;
        }
        say(sender, t("cart.no-window"));
        list(sender);
    }

    /** /cart get <number> [count]: the group that holds the row of that number. */
    private static void get(ICommandSender sender, String[] args) {
        EntityPlayerMP p = player(sender, "get", true);
        if (p == null || !ready(sender)) return;
        if (args.length < 2) {
            help(sender);
            return;
        }
        long id = natural(sender, args[1]);
        // With no count, Integer.MAX_VALUE is used. An id or count that is not a positive number
        // makes natural answer and return -1, and the check below then stops silently.
        long count = args.length > 2 ? natural(sender, args[2]) : Integer.MAX_VALUE;
        if (id <= 0 || count <= 0) return;
        String name = p.func_70005_c_();
        CartServer.fetch(name, l -> {
            for (CartServer.Group g : l.groups) {
                for (Row r : g.rows) {
                    if (r.id != id) continue;
                    // The id names one row, but the Want takes the whole group holding it. The
                    // long count is clamped to int: get 5 9999999999 asks for 2147483647.
                    CartServer.take(name, Collections.singletonList(
                        new CartServer.Want(g, (int) Math.min(count, Integer.MAX_VALUE))), sender);
                    return;
                }
            }
            // This is reached only when no row in any group has that id.
            say(sender, t("cart-get.no-such-id"));
        }, sender);
    }

    /** /cart all: every group, as far as the inventory and the limit allow. */
    private static void all(ICommandSender sender) {
        // all uses the get right, the same as a single get.
        EntityPlayerMP p = player(sender, "get", true);
        if (p == null || !ready(sender)) return;
        String name = p.func_70005_c_();
        CartServer.fetch(name, l -> {
            List<CartServer.Want> wants = new ArrayList<>();
            for (CartServer.Group g : l.groups) wants.add(new CartServer.Want(g, Integer.MAX_VALUE));
            CartServer.take(name, wants, sender);
        }, sender);
    }

    /** /cart load: the item in the hand goes into the own basket. */
    private static void load(ICommandSender sender) {
        // Unlike list, gui and get, this right is checked with the user flag false.
        EntityPlayerMP p = player(sender, "load", false);
        if (p == null || !ready(sender)) return;
        ItemStack held = p.func_70694_bm();
        if (held == null) {
            say(sender, t("cart-load.no-item"));
            return;
        }
        Row r = new Row();
        r.player = p.func_70005_c_();
        // item sets type, item and extra, and sets the amount to the whole held stack.
        if (!item(sender, r, held, null, held.field_77994_a)) return;
        // out of the hand at once, so that it cannot go in twice; back if the row is not written
        ItemStack taken = p.field_71071_by.func_70298_a(p.field_71071_by.field_70461_c, held.field_77994_a);
        p.field_71069_bz.func_75142_b();
        insert(sender, r, id -> {
            if (id != null) {
                say(sender, CartServer.cfg.texts.format("cart-load.load", id));
            } else if (!p.field_71071_by.func_70441_a(taken) && taken.field_77994_a > 0) {
                p.func_71019_a(taken, false);
            }
        });
    }

    // ---- the admins ------------------------------------------------------------

    /** /cart add <nick> <item|money|group|perm|rgown|rgmem|raw|hand> ... */
    private static void add(ICommandSender sender, String[] args) {
        // The admin right is checked before readiness, so a player without the right is not told
        // the cart state.
        if (!admin(sender, "add") || !ready(sender)) return;
        CartConfig cfg = CartServer.cfg;
        // what is lower-cased for the checks only. In the test below, && binds tighter than ||:
        // fewer than three arguments always gives usage, while fewer than four gives it only for
        // the words that need a value. So add Steve money is refused, while add Steve hand and add
        // Steve stone pass.
        String what = args.length < 3 ? "" : args[2].toLowerCase(Locale.ROOT);
        // money, group, perm and the regions need what follows them; raw checks its own
        if (args.length < 3 || args.length < 4 && CartConfig.words("money", "group", "perm", "rgown", "rgmem", "raw")
                .contains(what)) {
            say(sender, t("cart-add.usage"));
            return;
        }
        Row r = new Row();
        r.player = args[1];
        // The default of 1 serves group, perm and the region types, which set no amount of their
        // own.
        r.amount = 1;
        // A nick must be 1 to 32 letters, digits or underscores: Steve_1 passes, Steve-1 is
        // refused.
        if (!r.player.matches(NICK)) {
            say(sender, cfg.texts.format("cart-add.bad-name", r.player));
            return;
        }
        switch (what) {
            case "money":
                r.type = cfg.typeWord("money");
                r.item = "";
                // amount answers and returns 0 on a bad number, and the check after the switch
                // then stops without writing.
                r.amount = amount(sender, args[3]);
                break;
            case "group":
            case "perm":
            case "rgown":
            case "rgmem":
                // group is stored under the permgroup type word; perm, rgown and rgmem use their
                // own word.
                r.type = cfg.typeWord(what.equals("group") ? "permgroup" : what);
                r.item = args[3];
                break;
            case "raw":
                // as it is: <type> <item> <amount> [extra]
                if (args.length < 6) {
                    say(sender, t("cart-add.usage"));
                    return;
                }
                r.type = args[3];
                r.item = args[4];
                r.amount = amount(sender, args[5]);
                // Everything from the seventh argument on is joined with single spaces into extra.
                r.extra = args.length > 6 ? join(args, 6) : null;
                break;
            case "hand": {
                EntityPlayerMP p = sender instanceof EntityPlayerMP ? (EntityPlayerMP) sender : null;
                ItemStack held = p == null ? null : p.func_70694_bm();
                if (p == null) {
                    say(sender, t("misc.not-a-player"));
                    return;
                }
                if (held == null) {
                    say(sender, t("cart-put.no-item"));
                    return;
                }
                // The optional count is the fourth argument, else the held count. Unlike load, the
                // stack stays in the hand; only a row naming it is written.
                if (!item(sender, r, held, args.length > 3 ? args[3] : null, held.field_77994_a)) return;
                break;
            }
            default: {
                // an item in any of the formats the table is read in, with the NBT after the count
                String nbt = args.length > 4 ? join(args, 4) : null;
                // The item spec is args[2] with its case as typed, the count is args[3], and
                // everything from args[4] on is the NBT text.
                ItemCodec.Parsed parsed = ItemCodec.parse(args[2], nbt, cfg);
                if (parsed.proto == null) {
                    // The problem key tells a bad NBT text from an unknown item, and each gets its
                    // own message.
                    say(sender, "cart-get.bad-nbt".equals(parsed.problem)
                        ? cfg.texts.format("cart-add.bad-nbt", nbt)
                        : cfg.texts.format("cart-add.bad-item", parsed.problemArg));
                    return;
                }
                // Without a count, a named item goes in as 1, whereas hand uses the held count.
                if (!item(sender, r, parsed.proto, args.length > 3 ? args[3] : null, 1)) return;
                break;
            }
        }
        if (r.amount <= 0) return;
        // On success the sender gets a summary and the raw row as written. On failure insert has
        // already said that the database is down.
        insert(sender, r, id -> {
            if (id == null) return;
            say(sender, cfg.texts.format("cart-add.done", r.player, Entry.of(r, cfg).name(cfg), r.amount, id));
            say(sender, cfg.texts.format("cart-add.row", r.type, r.item, r.amount, Row.oneLine(r.extra)));
        });
    }

    /** /cart put [nick] [count]: a copy of the item in the hand into the basket of nick. */
    private static void put(ICommandSender sender, String[] args) {
        // The right is checked first, then the player, then readiness, so the console passes the
        // right but is refused as not a player.
        if (!admin(sender, "put")) return;
        if (!(sender instanceof EntityPlayerMP)) {
            say(sender, t("misc.not-a-player"));
            return;
        }
        if (!ready(sender)) return;
        EntityPlayerMP p = (EntityPlayerMP) sender;
        ItemStack held = p.func_70694_bm();
        if (held == null) {
            say(sender, t("cart-put.no-item"));
            return;
        }
        Row r = new Row();
        // Without a nick, the copy goes to the sender's own basket.
        r.player = args.length > 1 ? args[1] : p.func_70005_c_();
        if (!r.player.matches(NICK)) {
            say(sender, CartServer.cfg.texts.format("cart-add.bad-name", r.player));
            return;
        }
        int count = held.field_77994_a;
        if (args.length > 2) {
            try {
                // The count is not parsed through amount, so any bad or non-positive count gives
                // the shorter not-a-number message.
                count = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                count = 0;
            }
            if (count <= 0) {
                say(sender, t("misc.not-a-number"));
                return;
            }
        }
        // count is passed as the default with no count text, so item uses it as it is. Nothing is
        // taken from the hand.
        if (!item(sender, r, held, null, count)) return;
        insert(sender, r, id -> {
            if (id != null) say(sender, CartServer.cfg.texts.format("cart-put.put", id));
        });
    }

    /** /cart status: the database, the config, the journal and today's money. */
    private static void status(ICommandSender sender) {
        // status, reload and journal all need the admin right.
        if (!admin(sender, "admin")) return;
        CartConfig cfg = CartServer.cfg;
        Db db = CartServer.db;
        say(sender, "§eFineCart " + Tags.VERSION + ": " + (CartServer.ready() ? "§aвключена" : CartServer.offText()));
        if (db != null && db.configured()) {
            // This shows whole seconds since the last good answer (4500 ms ago shows as 4), and is
            // left out while lastOkAt is 0.
            say(sender, "§7База: " + (db.up ? "§aна связи" : "§cнет связи")
                + (db.lastOkAt > 0 ? "§7, ответила " + (System.currentTimeMillis() - db.lastOkAt) / 1000 + " с назад" : "")
                + (db.lastError != null ? "§7, ошибка: §c" + db.lastError : "")
                + "§7, игроков в таблице: " + CartServer.tableNames.size());
        }
        say(sender, "§7" + cfg.describe());
        // The count is 0 when there is no journal. Above 0 it is shown in red, with a pointer to
        // the journal subcommand.
        int open = CartServer.journal == null ? 0 : CartServer.journal.unfinished().size();
        say(sender, "§7Журнал: " + (cfg.journal ? "ведётся" : "выключен") + ", незакрытых операций: "
            + (open > 0 ? "§c" + open + "§7 (/" + cfg.command + " journal)" : "0"));
        say(sender, "§7Деньги из корзины сегодня брали: " + DailyMoney.players() + ", лимит в сутки: "
            + (DailyMoney.on() ? cfg.texts.format("money.name", DailyMoney.money(DailyMoney.limit())) : "нет"));
    }

    /** /cart reload: the config and the connection again. */
    private static void reload(ICommandSender sender) {
        if (!admin(sender, "admin")) return;
        CartServer.load();
        // cfg is read after load, so the message describes the new config, not the one from before
        // the reload.
        CartConfig cfg = CartServer.cfg;
        say(sender, cfg.enabled ? cfg.texts.format("cart.reloaded", cfg.describe()) : t("cart.off"));
    }

    /** /cart journal [restore|forget <op>]: the ops taken from the basket and never closed. */
    private static void journal(ICommandSender sender, String[] args) {
        if (!admin(sender, "admin")) return;
        Journal journal = CartServer.journal;
        if (journal == null) {
            say(sender, CartServer.offText());
            return;
        }
        String command = CartServer.cfg.command;
        Map<String, JsonObject> open = journal.unfinished();
        // Without an op, every unfinished op is listed with its stored JSON.
        if (args.length < 2) {
            say(sender, "§eЖурнал: незакрытых операций " + open.size());
            for (Map.Entry<String, JsonObject> e : open.entrySet()) say(sender, "§f" + e.getKey() + " §7" + e.getValue());
            if (!open.isEmpty()) say(sender, "§7/" + command + " journal restore <op> - вернуть в корзину, /"
                + command + " journal forget <op> - забыть");
            return;
        }
        String sub = args[1].toLowerCase(Locale.ROOT);
        // Usage is shown unless an op follows and the word is restore or forget.
        if (args.length < 3 || !sub.equals("restore") && !sub.equals("forget")) {
            say(sender, "§c/" + command + " journal [restore|forget <op>]");
            return;
        }
        String op = args[2];
        // Only ops that are still unfinished can be restored or forgotten; a closed or unknown one
        // is refused.
        JsonObject data = open.get(op);
        if (data == null) {
            say(sender, "§cВ журнале нет незакрытой операции " + op);
            return;
        }
        JsonObject note = new JsonObject();
        note.addProperty("by", sender.func_70005_c_());
        if (sub.equals("forget")) {
            note.addProperty("forgotten", true);
            // Forget only writes a DONE record with the note and needs no database, which is why
            // readiness is checked only after this branch.
            journal.write("DONE", op, note);
            FineCart.LOG.info("FineCart: " + sender.func_70005_c_() + " forgot op " + op + " " + data);
            say(sender, "§aОперация " + op + " забыта");
            return;
        }
        if (!ready(sender)) return;
        // The row is rebuilt from the journal data, and its whole amount is given back.
        Row r = Journal.row(data);
        Db db = CartServer.db;
        db.submit(() -> {
            long into;
            try {
                into = db.giveBack(r, r.amount);
                db.ok();
            } catch (SQLException | RuntimeException e) {
                // On failure nothing is written to the journal, so the op stays open and can be
                // restored again.
                db.failed(e);
                FineCart.LOG.warn("FineCart: op " + op + " not restored: " + db.lastError);
                CartServer.onMain(() -> say(sender, t("cart.db-down")));
                return;
            }
            note.addProperty("n", r.amount);
            note.addProperty("into", into);
            // The BACK record, holding the count and the receiving row, is written only after
            // giveBack has succeeded.
            journal.write("BACK", op, note);
            FineCart.LOG.info("FineCart: op " + op + " restored by " + sender.func_70005_c_() + ": "
                + r.amount + " of " + r.describe() + " back into row " + into);
            // Chat and refresh run on the main thread, not on the database thread this lambda runs
            // on.
            CartServer.onMain(() -> {
                say(sender, "§aВозвращено в корзину " + r.player + ": " + r.amount + " (номер " + into + ")");
                CartServer.refresh(r.player);
            });
        });
    }

    /** Help, with the admin part for those who may add. */
    private static void help(ICommandSender sender) {
        say(sender, t("cart.help"));
        // The console always gets the admin part; a player needs the add right, checked with the
        // user flag false.
        if (!(sender instanceof EntityPlayerMP)
                || Hooks.has((EntityPlayerMP) sender, CartServer.cfg.rights.get("add"), false)) {
            say(sender, t("cart.help-admin"));
        }
    }

    // ---- helpers ---------------------------------------------------------------

    private static String t(String key) {
        return CartServer.cfg.texts.get(key);
    }

    private static void say(ICommandSender to, String text) {
        CartServer.chat(to, text);
    }

    private static boolean ready(ICommandSender sender) {
        // On false the off text has already been sent, so callers just return.
        if (CartServer.ready()) return true;
        say(sender, CartServer.offText());
        return false;
    }

    /** The sender as a player that holds the right, or null when he is none or has it not. */
    private static EntityPlayerMP player(ICommandSender sender, String right, boolean userRight) {
        // A null result always means the reason has been said, so callers return without another
        // message.
        if (!(sender instanceof EntityPlayerMP)) {
            say(sender, t("cart.not-a-player"));
            return null;
        }
        EntityPlayerMP p = (EntityPlayerMP) sender;
        if (!Hooks.has(p, CartServer.cfg.rights.get(right), userRight)) {
            say(sender, t("cart.no-perms"));
            return null;
        }
        return p;
    }

    /** The console may every admin command; a player needs the right. */
    private static boolean admin(ICommandSender sender, String right) {
        // A non-player sender passes with no check at all.
        if (!(sender instanceof EntityPlayerMP)
                || Hooks.has((EntityPlayerMP) sender, CartServer.cfg.rights.get(right), false)) return true;
        say(sender, t("cart.no-perms"));
        return false;
    }

    /** A number from 1, or -1 after saying that it is none. */
    private static long natural(ICommandSender sender, String s) {
        try {
            // The number is parsed as a long, so ids beyond int pass: 3000000000 is accepted,
            // while 0, -3 and abc all give -1.
            long n = Long.parseLong(s);
            if (n > 0) return n;
        } catch (NumberFormatException ignored) {
        }
        say(sender, CartServer.cfg.texts.format("cart-get.not-number", s));
        return -1;
    }

    /** A count from 1, or 0 after saying that it is none. */
    private static int amount(ICommandSender sender, String s) {
        try {
            // The count is parsed as an int: 3000000000 overflows, fails to parse and gives 0 like
            // any other bad count.
            int n = Integer.parseInt(s);
            if (n > 0) return n;
        } catch (NumberFormatException ignored) {
        }
        say(sender, CartServer.cfg.texts.format("cart-add.bad-amount", s));
        return 0;
    }

    private static String join(String[] args, int from) {
        // This joins the arguments from index from to the end with single spaces.
        return String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    /**
     * The row names the item in the format rows are written in; the count is given or def.
     * False after saying why not.
     */
    private static boolean item(ICommandSender sender, Row r, ItemStack stack, String count, int def) {
        CartConfig cfg = CartServer.cfg;
        // A given count text goes through amount, so a bad one is reported and the result turns
        // false.
        r.amount = count == null ? def : amount(sender, count);
        if (r.amount <= 0) return false;
        // encodeStack gives the item and extra columns in the configured write format, or null
        // when the stack cannot be written in that format.
        String[] columns = ItemCodec.encodeStack(stack, cfg.writeFormat);
        if (columns == null) {
            say(sender, cfg.texts.format("cart-add.bad-item", Entry.registryName(stack.func_77973_b())));
            return false;
        }
        r.type = cfg.typeWord("item");
        r.item = columns[0];
        r.extra = columns[1];
        String why = ItemCodec.pluginReads(r.item);
        // pluginReads gives a reason when the plugin will not read the item text. This is only a
        // warning, and the row is still accepted.
        if (why != null) say(sender, cfg.texts.format("cart-add.not-for-plugin", why));
        return true;
    }

    /**
     * Writes the row on the database thread; then gets its number on the main thread, or null
     * when it was not written.
     */
    private static void insert(ICommandSender sender, Row r, Consumer<Long> then) {
        // Both outcomes reach then on the main thread: null after a failure, so a caller such as
        // load can return the item, and the new id after success.
        Db db = CartServer.db;
        db.submit(() -> {
            long id;
            try {
                id = db.insert(r);
                db.ok();
            } catch (SQLException | RuntimeException e) {
                // The failure is recorded on db before the log line, because that line reads
                // db.lastError.
                db.failed(e);
                FineCart.LOG.warn("FineCart: row " + r.describe() + " of " + r.player + " not added: " + db.lastError);
                CartServer.onMain(() -> {
                    say(sender, t("cart.db-down"));
                    then.accept(null);
                });
                return;
            }
            FineCart.LOG.info("FineCart: " + sender.func_70005_c_() + " added " + r.describe() + " for " + r.player);
            CartServer.onMain(() -> {
                then.accept(id);
                // The player's basket is refreshed only after a successful write, and only after
                // the callback has run.
                CartServer.refresh(r.player);
            });
        });
    }
}

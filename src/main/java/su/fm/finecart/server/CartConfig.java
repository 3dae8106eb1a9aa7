/*
 * Reads the plugin's Forge config file into one CartConfig and answers lookups on it. load first
 * runs repair on the raw text, then reads each category (general, database, columns, types, items,
 * money, boxes, icons, rights, messages) into fields and maps. It saves the file only when reading
 * added or changed something, and finally resolveNames sets serverName and fills the name maps
 * from names.yml. The rest of the code then reads the fields, maps a type word to a row kind with
 * kindOf, picks the word to write with typeWord, checks a column name with column, and gets a
 * summary line from describe.
 */
package su.fm.finecart.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.common.config.ConfigCategory;
import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.config.Property;

import su.fm.finecart.FineCart;

/**
 * Plain holder of settings in package-visible fields; load creates and fills one, and the final
 * maps below are only filled there, so an instance built any other way has them empty.
 */
final class CartConfig {

    boolean enabled;

    /** Folder of the config file; names.yml is read from here. */
    File configDir;

    // -- general -----------------------------------------------------------------------

    String command;
    List<String> aliases;
    /**
     * Clamped by load to 1..1000; the default is 30.
     */
    int chatListLimit;
    boolean resultsInChat;
    /**
     * Milliseconds, clamped to 0..10000; 0 means no gap is asked for.
     */
    int requestGapMs;
    boolean journal;

    // -- the table ---------------------------------------------------------------------

    // MySQL url, user and password of the table.
    String url, user, password;
    String table;
    String urlParameters;
    /**
     * Both are in seconds: connect 1..120 (default 5), query 1..600 (default 15).
     */
    int connectTimeout, queryTimeout;
    /** Multiserver: rows are filtered and written by this value of the column "server"; null = off. */
    String serverName;
    /**
     * Not read from the file: resolveNames always sets it to the path of this config.
     */
    String dbSource;
    /** code -> name of the column; "-" = the table has no such column. */
    final Map<String, String> columns = new LinkedHashMap<>();
    /** kind -> words in the column "type"; the first is written. */
    final Map<String, List<String>> types = new LinkedHashMap<>();
    /**
     * Trimmed format names with empty entries dropped, kept in the order the file lists them.
     */
    List<String> readFormats;
    String writeFormat;
    boolean metaSuffix;
    String bareNbtKey;
    /**
     * Clamped to 10..5000.
     */
    int maxGroups;

    // -- money -------------------------------------------------------------------------

    boolean showBalance;
    /**
     * Null when the setting is blank; otherwise split at commas with the spaces around them
     * removed, so "a , b,c" gives [a, b, c].
     */
    String[] currency;
    String moneyIcon;
    String permIcon, regionIcon;
    String unknownIcon;
    // -- how the balance is written in the strip after the title ------------------------
    String balanceFormat, balanceFormatNoIcon, balanceIcon;
    /**
     * Clamped to 4..18; rowIconSize below is clamped to 8..16.
     */
    int balanceIconSize;
    /**
     * Clamped to 0..2.
     */
    int decimals;
    /** Picture of the money rows in the list (domain:path); empty = the item icon. */
    String rowIcon;
    int rowIconSize;
    boolean groupThousands;
    /**
     * 0..Integer.MAX_VALUE; 0 means no limit, and describe reports it that way.
     */
    int dailyLimit;

    // -- boxes: opened in the rewards, not taken as items -------------------------------

    boolean boxesInRewards;
    /**
     * Trimmed item names with blank entries dropped.
     */
    List<String> boxItems;
    String boxKindTag;

    // -- rights (Bukkit/PEX nodes) -----------------------------------------------------

    final Map<String, String> rights = new LinkedHashMap<>();

    // -- texts and names ---------------------------------------------------------------

    Texts texts;
    /**
     * Keys are what follows "items." in names.yml; left empty when that file is absent or
     * unreadable.
     */
    final Map<String, String> itemNames = new HashMap<>();
    /**
     * Keyed by the number after "enchantments."; keys that are not whole numbers are skipped.
     */
    final Map<Integer, String> enchantNames = new HashMap<>();

    static CartConfig load(File f) {
        CartConfig c = new CartConfig();
        c.configDir = f.getParentFile();
        // The repair must come before the Configuration parses the file, so the parser sees each
        // repaired text as a single S: entry.
        repair(f);
        Configuration cfg = new Configuration(f);
        cfg.load();

        String g = "general";
        cfg.setCategoryComment(g, "FineCart: the basket of the site in a window. The table and its format are those of ShoppingCartReloaded.");
        // Each Forge get call adds a missing key with its default and comment, which marks the
        // config as changed; the save near the end depends on that.
        c.enabled = cfg.getBoolean("enabled", g, true,
                "false: no /cart, no window answers, no database");
        c.command = cfg.getString("command", g, "cart", "The command (the plugin had /cart)");
        c.aliases = list(cfg.getStringList("commandAliases", g, new String[]{"корзина"}, "Other names of the command"));
        // Forge's getInt with a range clamps a stored value into that range, so a 5000 in the file
        // reads as 1000 here.
        c.chatListLimit = cfg.getInt("chatListLimit", g, 30, 1, 1000,
                "/cart in the chat shows at most this many rows (the plugin printed all; some players have thousands of vote boxes)");
        c.resultsInChat = cfg.getBoolean("resultsInChat", g, true,
                "What is taken in the window is also said in the chat (as with /cart get)");
        c.requestGapMs = cfg.getInt("requestGapMs", g, 300, 0, 10000,
                "At least this long between two requests of one player");
        c.journal = cfg.getBoolean("journal", g, true,
                "config/finehub/finecart/journal.log: every reservation, delivery and return (who, which row, how many)");

        // the table: exactly as ShoppingCartReloaded used it
        String d = "database";
        cfg.setCategoryComment(d, "The MySQL table of the basket (the table of the site, the same as ShoppingCartReloaded used). "
                + "Empty url = the basket is off.\nValues are taken as they are, to the end of the line. After a change: /cart reload");
        c.url = cfg.getString("url", d, "", "jdbc:mysql://host:3306/base");
        c.user = cfg.getString("user", d, "", "");
        c.password = cfg.getString("password", d, "", "");
        // A blank table value is replaced by "shopcart" in the property too, so the saved file
        // shows the fallback.
        c.table = filled(cfg.get(d, "table", "shopcart", ""), "shopcart");
        c.urlParameters = cfg.getString("urlParameters", d, "useUnicode=true&characterEncoding=UTF-8",
                "Added to the url when it has none of them");
        c.connectTimeout = cfg.getInt("connectTimeoutSeconds", d, 5, 1, 120, "");
        c.queryTimeout = cfg.getInt("queryTimeoutSeconds", d, 15, 1, 600,
                "A statement that takes longer is dropped (the reservation is then checked again)");
        // multiserver: the column "server" names the server of a row; "-" = off
        c.serverName = filled(cfg.get(d, "server", "-", ""), "-");
        // The earlier get gave this property an empty comment; fetching the same property again
        // sets the real text over it.
        cfg.get(d, "server", "-").comment = "multiserver of the plugin: only rows with this value in the column "
                + "server (columns.server), and it is written into new rows; - = off (one table for all, as now)";

        // the old key pluginFolder is dropped from the file
        cfg.getCategory(g).remove("pluginFolder");

        // the columns: code -> name
        String cc = "columns";
        cfg.setCategoryComment(cc, "Names of the columns of the table; - = the table has no such column");
        // A blank value for any of these columns falls back to its own code, so a blank player
        // setting means the column player.
        for (String k : new String[]{"id", "type", "item", "player", "amount", "extra", "server"}) {
            c.columns.put(k, filled(cfg.get(cc, k, k, ""), k));
        }
        // Unlike the loop above, date does not go through filled, so a blank value stays blank and
        // column("date") then returns null, the same as "-".
        c.columns.put("date", cfg.getString("date", cc, "date",
                "Filled with the time on rows FineCart adds (/cart add, put, load, returns), only if the "
                        + "table has it; - = never. The plugin did not know it, the site fills it."));
        // which words of the column type mean which kind of a row
        String t = "types";
        cfg.setCategoryComment(t, "Words in the column type for each kind, comma separated; the first is written by /cart add");
        // Each kind gets a list of words built by put; a blank setting falls back to the kind name
        // itself.
        put(c.types, "item", cfg.getString("item", t, "item", ""));
        put(c.types, "money", cfg.getString("money", t, "money", "amount = money through Vault"));
        put(c.types, "permgroup", cfg.getString("permgroup", t, "permgroup", "item = group[?world=w&lifetime=seconds]"));
        put(c.types, "perm", cfg.getString("perm", t, "perm", "item = right[?world=w&lifetime=seconds]"));
        put(c.types, "rgown", cfg.getString("rgown", t, "rgown", "item = WorldGuard region in the world of the player: owner"));
        put(c.types, "rgmem", cfg.getString("rgmem", t, "rgmem", "the same: member"));
        // how the column item names an item, and which names we write
        String i = "items";
        cfg.setCategoryComment(i, "How the column item names an item");
        c.readFormats = list(cfg.getStringList("readFormats", i,
                new String[]{"bukkit", "numeric", "registry"},
                "Tried in this order. bukkit: Material of UMBukkit as the plugin (CustomBoxes_ItemLootBox, "
                        + "DIAMOND_SWORD, NAME:meta; numbers and ore names too); numeric: 264[:meta]; "
                        + "registry: modid:name[:meta] (the plugin cannot read it)"));
        c.writeFormat = cfg.getString("writeFormat", i, "bukkit",
                "How /cart add, put and load write the item: bukkit (CustomBoxes_ItemLootBox[:meta], the "
                        + "plugin reads it), registry (modid:name:meta), numeric (id:meta, ids differ "
                        + "between servers)", new String[]{"bukkit", "registry", "numeric"});
        c.metaSuffix = cfg.getBoolean("metaSuffix", i, true,
                "NAME_2 that names no item = NAME with meta 2 (TConstruct_heartCanister_2; the plugin "
                        + "shows such rows as an unknown item)");
        c.bareNbtKey = cfg.getString("bareNbtKey", i, "type",
                "extra that is a bare word (VoteBox_Uncommon, no braces) = {<this key>: \"word\"}; empty "
                        + "= such rows are not given (the plugin failed on them)");
        c.maxGroups = cfg.getInt("maxGroups", i, 300, 10, 5000,
                "At most this many different things are sent to the window");

        // money
        String m = "money";
        c.showBalance = cfg.getBoolean("showBalance", m, true, "The balance (Vault) after the title of the window");
        String cur = cfg.getString("currency", m, "Фаник,Фаника,Фаников",
                "Forms for 1, 2-4, 5 of the currency; empty = names of Vault");
        // Blank or whitespace-only input yields null, which callers take as "use the default
        // names".
        c.currency = cur.trim().isEmpty() ? null : cur.split("\\s*,\\s*");
        c.moneyIcon = cfg.getString("icon", m, "minecraft:gold_ingot",
                "Item icon of the money rows: used when the client has no rowIcon picture "
                        + "(no MoneyViewer-FM) or rowIcon is empty");
        c.rowIcon = cfg.getString("rowIcon", m, "moneyviewer:textures/icons/fanick.png",
                "Picture of the money rows in the list and their hint (domain:path), the coin of "
                        + "MoneyViewer-FM; empty = the item icon");
        c.rowIconSize = cfg.getInt("rowIconSize", m, 14, 8, 16,
                "Its size in GUI pixels in the list (a slot is 16; MoneyViewer-FM draws it at 14)");
        c.balanceFormat = cfg.getString("balanceFormat", m, "{dot} {icon} &6{amount}",
                "The balance after the title of the window (Корзина • [coin] 2 680). {dot} a dot the "
                        + "window draws itself (every client font), {icon} the coin picture (balanceIcon), "
                        + "{amount} the sum, {currency} the word for the number (currency); & colours, other "
                        + "text as is");
        c.balanceFormatNoIcon = cfg.getString("balanceFormatNoIcon", m, "{dot} &6{amount} {currency}",
                "The same when the client has no such picture (no MoneyViewer-FM) or balanceIcon is empty");
        c.groupThousands = cfg.getBoolean("groupThousands", m, true,
                "A space between thousands: 12 345 (as groupThousands of MoneyViewer-FM)");
        c.decimals = cfg.getInt("decimals", m, 0, 0, 2,
                "Digits after the comma, cut and not rounded (as decimals of MoneyViewer-FM)");
        c.balanceIcon = cfg.getString("balanceIcon", m, "moneyviewer:textures/icons/fanick.png",
                "Picture of the client (domain:path): the coin of MoneyViewer-FM, 14x14; empty = always "
                        + "balanceFormatNoIcon");
        c.balanceIconSize = cfg.getInt("balanceIconSize", m, 14, 4, 18,
                "Size of the picture in GUI pixels (MoneyViewer-FM draws it at 14, its own size)");
        c.dailyLimit = cfg.getInt("dailyLimit", m, 1000, 0, Integer.MAX_VALUE,
                "Money a player may take from the basket per day, every way (the window, /cart get, "
                        + "/cart all); a day starts at 00:00 Moscow time. A take over what is left gives "
                        + "what is left. 0 = no limit. What each player took today: "
                        + "config/finehub/finecart/daily-money.json (survives a restart)");

        // boxes of CustomBoxes: with openInRewards they open in the rewards of DailyRewards-FM
        // instead of being taken as items.
        // With boxesInRewards = false the boxes stay, as before, items handed over in the window.
        String bx = "boxes";
        cfg.setCategoryComment(bx, "Ларцы (FineCart 1.1 + CustomBoxes-FM 1.6 + DailyRewards-FM 0.4): the boxes of "
                + "CustomBoxes in the basket are opened in the window\n"
                + "of the rewards (key N or F4 -> Награды), section Ларцы, straight from the basket, and are "
                + "not taken as items. A kind the section\n"
                + "does not show (hidden: true in its file, no such file, section off in CustomBoxes.cfg) stays "
                + "an item as before. After a change: /cart reload");
        c.boxesInRewards = cfg.getBoolean("openInRewards", bx, false,
                "true: boxes are not given as items by the window, /cart get and /cart all; the window "
                        + "shows them with the button to the section Ларцы");
        // A blank list leaves boxItems empty.
        c.boxItems = list(cfg.getStringList("items", bx, new String[]{"CustomBoxes:ItemLootBox"},
                "Registry names of the box items (modid:name)"));
        c.boxKindTag = cfg.getString("kindTag", bx, "type",
                "The NBT key that holds the kind of a box (the name of its file in "
                        + "config/finehub/customboxes/CustomBoxes)");

        // icons of the rows that are not items
        String ic = "icons";
        c.permIcon = cfg.getString("perm", ic, "minecraft:book", "Groups and rights");
        c.regionIcon = cfg.getString("region", ic, "minecraft:wooden_axe", "Regions");
        c.unknownIcon = cfg.getString("unknown", ic, "minecraft:paper", "Rows that cannot be read");

        // rights as nodes of the server (the command has its own, command.finecart.<command>)
        String r = "rights";
        cfg.setCategoryComment(r, "Bukkit/PEX nodes (as the plugin; operators have all). The command itself "
                + "needs the UltraMine node command.finecart.<command> as well");
        c.rights.put("list", cfg.getString("list", r, "cartr.user.list", "/cart, the window"));
        c.rights.put("get", cfg.getString("get", r, "cartr.user.get", "/cart get, /cart all, taking in the window"));
        c.rights.put("gui", cfg.getString("gui", r, "cartr.user.gui", "/cart gui"));
        c.rights.put("load", cfg.getString("load", r, "cartr.useradv.load", "/cart load"));
        c.rights.put("put", cfg.getString("put", r, "cartr.admin.put", "/cart put"));
        c.rights.put("add", cfg.getString("add", r, "cartr.admin.add", "/cart add (the console always may)"));
        c.rights.put("admin", cfg.getString("admin", r, "cartr.admin.reload", "/cart status, /cart reload"));

        // texts: the defaults, then any other keys of the category (own perm-group.* and perm.* names)
        String msg = "messages";
        cfg.setCategoryComment(msg, "Texts (String.format: %s text, %d number; § or & colours; \\n new line). "
                + "Keys as in messages.yml of the plugin; perm-group.<group> and perm.<right> name groups "
                + "and rights (add your own keys like perm-group.grand=&6Гранд)");
        // Every default key is read first, so missing ones are written into the file with their
        // default text.
        Map<String, String> texts = new HashMap<>();
        for (Map.Entry<String, String> e : Texts.DEFAULTS.entrySet()) {
            texts.put(e.getKey(), cfg.getString(e.getKey(), msg, e.getValue(), ""));
        }
        ConfigCategory cat = cfg.getCategory(msg);
        // Then any other key of the category is added; putIfAbsent leaves the default keys as they
        // were just read, so only extra keys such as perm-group.* come in here.
        for (Map.Entry<String, Property> e : cat.entrySet()) {
            texts.putIfAbsent(e.getKey(), e.getValue().getString()); // your own keys
        }
        c.texts = new Texts(texts);

        // Without this check the file would be rewritten on every load even when nothing was
        // added.
        if (cfg.hasChanged()) {
            cfg.save();
        }
        // Runs after the save, so turning serverName into null changes only the field, never the
        // file.
        c.resolveNames();
        return c;
    }

    /**
     * Joins texts of 1.0.0 whose line breaks were written as real new lines: a line starting
     * with § or & right after an S: entry is appended to that entry with a literal \n.
     */
    private static void repair(File file) {
        // A file that does not exist yet has nothing to repair; the Configuration below handles
        // it.
        if (!file.isFile()) {
            return;
        }
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            List<String> out = new ArrayList<>();
            boolean changed = false;
            for (String line : lines) {
                String t = line.trim();
                // a colour-code line after an S: entry is the loose tail of that text
                if (!out.isEmpty()
                        && (t.startsWith("§") || t.startsWith("&"))
                        && out.get(out.size() - 1).trim().matches("S:[^=]+=.*")) {
                    // The loose line is added untrimmed, so its leading spaces end up inside the
                    // text.
                    out.set(out.size() - 1, out.get(out.size() - 1) + "\\n" + line);
                    changed = true;
                } else {
                    out.add(line);
                }
            }
            // The file is only written back when at least one line was joined.
            if (changed) {
                Files.write(file.toPath(), out, StandardCharsets.UTF_8);
                FineCart.LOG.info("FineCart: " + file + " of 1.0.0 repaired (texts with line breaks)");
            }
        } catch (IOException e) {
            // A read or write failure is only logged; load goes on and parses the file as it is.
            FineCart.LOG.warn("FineCart: " + file + " not checked: " + e);
        }
    }

    /**
     * Writes the default into the property when its value is null or blank; the returned value is
     * trimmed, but a non-blank stored value keeps its spaces in the file.
     */
    private static String filled(Property p, String def) {
        if (p.getString() == null || p.getString().trim().isEmpty()) {
            p.set(def);
        }
        return p.getString().trim();
    }

    /**
     * Splits at commas, trims each word and drops empty ones, so "money, coins," gives [money,
     * coins]. When no word is left the kind itself becomes the only word, so every kind load puts
     * here has at least one word.
     */
    private static void put(Map<String, List<String>> types, String kind, String words) {
        List<String> l = new ArrayList<>();
        for (String w : words.split(",")) {
            if (!w.trim().isEmpty()) {
                l.add(w.trim());
            }
        }
        if (l.isEmpty()) {
            l.add(kind);
        }
        types.put(kind, l);
    }

    /** The trimmed, non-empty entries. */
    private static List<String> list(String[] a) {
        // Null entries are not expected: trim on a null element would throw.
        List<String> l = new ArrayList<>();
        for (String s : a) {
            if (!s.trim().isEmpty()) {
                l.add(s.trim());
            }
        }
        return l;
    }

    /** What kind of a row stands under this word of the column type. */
    String kindOf(String type) {
        // A null word matches no kind.
        if (type == null) {
            return null;
        }
        // Kinds are checked in insertion order (item, money, permgroup, perm, rgown, rgmem), and
        // the comparison is exact and case-sensitive; a word listed under two kinds maps to the
        // earlier one.
        for (Map.Entry<String, List<String>> e : types.entrySet()) {
            if (e.getValue().contains(type)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Returns the first word of the kind's list, the one written into new rows; only the six kinds
     * load puts in types have an entry.
     */
    String typeWord(String kind) {
        return types.get(kind).get(0);
    }

    /**
     * Turns an empty or "-" serverName into null and reads item and enchantment names from
     * names.yml of the config folder (copied from the jar when it is missing).
     */
    private void resolveNames() {
        // filled has already turned a blank value into "-", so in practice "-" is what switches
        // multiserver off here.
        if (serverName == null || serverName.trim().isEmpty()
                || "-".equals(serverName.trim())) {
            serverName = null;
        }
        dbSource = "config/finehub/finecart/finecart.cfg";

        // names.yml sits next to the config file, because configDir is the config file's parent
        // folder.
        File names = new File(configDir, "names.yml");
        if (!names.isFile()) {
            // A missing file is copied from the jar resource; when the jar has no such resource
            // nothing is written and the name maps stay empty.
            try (InputStream in = CartConfig.class.getResourceAsStream("/assets/finecart/names.yml")) {
                if (in != null) {
                    // Creates the folder in case it does not exist yet, so the copy has somewhere
                    // to go.
                    names.getParentFile().mkdirs();
                    Files.copy(in, names.toPath());
                }
            } catch (IOException e) {
                FineCart.LOG.warn("FineCart: " + names + " not written: " + e);
            }
        }
        // Checked again because the copy may have failed or been skipped.
        if (!names.isFile()) {
            return;
        }
        try {
            for (Map.Entry<String, String> e : PluginYaml.read(names).entrySet()) {
                if (e.getKey().startsWith("items.")) {
                    // 6 is the length of "items.", so "items.DIAMOND_SWORD" is stored under
                    // DIAMOND_SWORD.
                    itemNames.put(e.getKey().substring(6), e.getValue());
                } else if (e.getKey().startsWith("enchantments.")) {
                    try {
                        // 13 is the length of "enchantments.", so "enchantments.16" is stored
                        // under 16.
                        enchantNames.put(Integer.parseInt(e.getKey().substring(13)), e.getValue());
                    } catch (NumberFormatException ignored) {
                        // not a numeric id: skipped
                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends the reading; the entries stored before it stay, and only the
            // exception's class name is logged.
            FineCart.LOG.warn("FineCart: " + names + " not read: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Returns null when the code is unknown or set to "-" or empty, so callers treat the column as
     * absent.
     */
    String column(String key) {
        String c = columns.get(key);
        if (c == null || c.equals("-") || c.isEmpty()) {
            return null;
        }
        // Only letters, digits and underscore pass; a name such as "player name" throws instead of
        // being returned.
        if (!c.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("bad column name for " + key);
        }
        return c;
    }

    /**
     * Builds the one-line summary; columns prints the raw map, so absent columns appear as "-" and
     * blank ones as empty.
     */
    String describe() {
        return "table " + table + ", columns " + columns + (serverName != null ? ", multiserver on" : ", one table for all servers")
                + ", read " + readFormats + ", write " + writeFormat
                + ", types " + types.values()
                + (boxesInRewards ? ", boxes " + boxItems + " open in the rewards (Ларцы)" : ", boxes are items")
                + (dailyLimit > 0 ? ", money limit " + dailyLimit + " a day (Moscow)" : ", no money limit");
    }

    /**
     * Wraps the arguments in a new ArrayList, so the result can grow, unlike the fixed-size list
     * from Arrays.asList.
     */
    static List<String> words(String... s) {
        return new ArrayList<>(Arrays.asList(s));
    }
}

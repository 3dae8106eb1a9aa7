package su.fm.fineteleport.server;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.entity.player.EntityPlayerMP;

import su.fm.finelib.server.Refl;
import su.fm.fineteleport.FineTeleport;
import su.fm.fineteleport.net.Proto;

/**
 * MyWarp bridge: reads its warps, limits, timers and prices for the warp panel and runs
 * the panel's actions through MyWarp's own /warp command.
 */
final class Warps {
    /**
     * Player names are 1 to 16 letters, digits or underscores. The same rule guards give, send and
     * invite targets before they reach MyWarp.
     */
    static final Pattern PLAYER = Pattern.compile("[A-Za-z0-9_]{1,16}");
    /**
     * Group names may also hold hyphens and run up to 32 characters. They travel with a "g:"
     * prefix that is stripped before this check.
     */
    static final Pattern GROUP = Pattern.compile("[A-Za-z0-9_\\-]{1,32}");

    private final ServerConfig cfg;
    private final Texts texts;
    private final Recents recents;
    /**
     * Cleared again in connect when the command is missing, so on() stays false unless both were
     * found.
     */
    private Object plugin; //null when MyWarp or its command is missing
    private Object command; //MyWarp's /warp command
    private Object popularity;
    private Messages messages = new Messages();
    private String locale = "en_US";
    private String off = "";

    Warps(ServerConfig cfg, Texts texts, Recents recents) {
        this.cfg = cfg;
        this.texts = texts;
        this.recents = recents;
        connect();
    }

    /** Finds MyWarp, its /warp and its texts. */
    private void connect() {
        if (!cfg.warps) {
            // Each early return leaves plugin or command null, so on() is false and this text
            // becomes the panel's reason.
            off = "Варпы на этом сервере выключены.";
            return;
        }
        plugin = Bk.plugin(cfg.warpPlugin);
        if (plugin == null) {
            off = texts.get("fail.no_plugin", "plugin", cfg.warpPlugin);
            return;
        }
        command = Bk.command(plugin, cfg.warpCommand);
        if (command == null) {
            off = "У плагина " + cfg.warpPlugin + " нет команды /" + cfg.warpCommand + ".";
            // Without its command the plugin is treated as absent. Every action goes through
            // /warp.
            plugin = null;
            return;
        }
        try {
            //MyWarp's own texts in its default locale
            Object settings = Refl.call(plugin, "getWarpSettings");
            Object loc = Refl.get(settings, "localizationDefLocale");
            locale = loc == null ? "en_US" : loc.toString();
            Object lm = Refl.call(plugin, "getLocalizationManager");
            Map<String, String> templates = texts.withPrefix("mywarp.");
            Map<String, String> raw = new LinkedHashMap<>();
            for (String key : templates.keySet()) {
                try {
                    // The empty array fills MyWarp's varargs parameter. Each key is read on its
                    // own, so one unreadable key does not lose the rest.
                    raw.put(key, Refl.string(Refl.call(lm, "getString", key, loc, new Object[] {})));
                } catch (RuntimeException ignore) {
                    //key not readable from MyWarp: skipped
                }
            }
            messages = Messages.of(raw, templates, true);
        } catch (RuntimeException e) {
            // Messages keeps its previous value here, so the panel still works and only MyWarp's
            // lines go untranslated.
            FineTeleport.LOG.warn("FineTeleport: MyWarp's texts not read, its lines are shown as they come: " + e);
        }
        // Reached whether or not the texts were read. Text failures never switch the warps off.
        off = "";
        FineTeleport.LOG.info("FineTeleport: warps of " + cfg.warpPlugin + " "
                + Refl.call(Refl.call(plugin, "getDescription"), "getVersion")
                + ", " + all().size() + " warps in memory, " + messages.size()
                + " of its messages known");
    }

    boolean on() {
        // Checked on every call, so MyWarp being disabled later switches the panel off without
        // reconnecting.
        return plugin != null && Refl.bool(Refl.call(plugin, "isEnabled"));
    }

    private Object manager() {
        return Refl.call(plugin, "getWarpManager");
    }

    private Object settings() {
        return Refl.call(plugin, "getWarpSettings");
    }

    private Object perms() {
        return Refl.call(plugin, "getPermissionsManager");
    }

    /** Every warp in memory. */
    Collection<?> all() {
        Object set = Refl.call(manager(), "getWarps", null, null);
        // Anything other than a Collection reads as no warps, and never as null.
        return set instanceof Collection ? (Collection<?>) set : Collections.emptyList();
    }

    /** MyWarp's lookup by name; null for an empty name. */
    private Object warp(String name) {
        return name == null || name.isEmpty() ? null : Refl.call(manager(), "getWarp", name);
    }

    static String name(Object warp) {
        return Refl.string(Refl.call(warp, "getName"));
    }

    static String creator(Object warp) {
        return Refl.string(Refl.call(warp, "getCreator"));
    }

    /** What this player may do, from his permission nodes. */
    int rights(Object bp) {
        // The bit positions are read by the panel. Info and assets sit at 21 and 22, after the
        // admin bits, and not right after welcome. Bits 1 and 18 together decide listing in write.
        int r = 0;
        r |= Bk.has(bp, "mywarp.warp.basic.warp") ? Proto.W_R_WARP : 0;
        r |= Bk.has(bp, "mywarp.warp.basic.list") ? Proto.W_R_LIST : 0;
        r |= Bk.has(bp, "mywarp.warp.basic.compass") ? Proto.W_R_COMPASS : 0;
        r |= Bk.has(bp, "mywarp.warp.basic.createprivate") ? Proto.W_R_CREATE_PRIVATE : 0;
        r |= Bk.has(bp, "mywarp.warp.basic.createpublic") ? Proto.W_R_CREATE_PUBLIC : 0;
        r |= Bk.has(bp, "mywarp.warp.basic.delete") ? Proto.W_R_DELETE : 0;
        r |= Bk.has(bp, "mywarp.warp.basic.update") ? Proto.W_R_UPDATE : 0;
        r |= Bk.has(bp, "mywarp.warp.basic.welcome") ? Proto.W_R_WELCOME : 0;
        r |= Bk.has(bp, "mywarp.warp.basic.info") ? Proto.W_R_INFO : 0;
        r |= Bk.has(bp, "mywarp.warp.basic.assets") ? Proto.W_R_ASSETS : 0;
        r |= Bk.has(bp, "mywarp.warp.soc.give") ? Proto.W_R_GIVE : 0;
        r |= Bk.has(bp, "mywarp.warp.soc.give.direct") ? Proto.W_R_GIVE_DIRECT : 0;
        r |= Bk.has(bp, "mywarp.warp.soc.give.force") ? Proto.W_R_GIVE_FORCE : 0;
        r |= Bk.has(bp, "mywarp.warp.soc.accept") ? Proto.W_R_ACCEPT : 0;
        r |= Bk.has(bp, "mywarp.warp.soc.invite") ? Proto.W_R_INVITE : 0;
        r |= Bk.has(bp, "mywarp.warp.soc.invite.group") ? Proto.W_R_INVITE_GROUP : 0;
        r |= Bk.has(bp, "mywarp.warp.soc.uninvite") ? Proto.W_R_UNINVITE : 0;
        r |= Bk.has(bp, "mywarp.warp.soc.uninvite.group") ? Proto.W_R_UNINVITE_GROUP : 0;
        r |= Bk.has(bp, "mywarp.warp.soc.private") ? Proto.W_R_PRIVATE : 0;
        r |= Bk.has(bp, "mywarp.warp.soc.public") ? Proto.W_R_PUBLIC : 0;
        r |= Bk.has(bp, "mywarp.admin.accessall") ? Proto.W_R_ACCESS_ALL : 0;
        r |= Bk.has(bp, "mywarp.admin.modifyall") ? Proto.W_R_MODIFY_ALL : 0;
        r |= Bk.has(bp, "mywarp.admin.warpto") ? Proto.W_R_WARP_OTHERS : 0;
        return r;
    }

    /** The player's world name, for limit lookups and "which world" decisions. */
    static String world(Object bp) {
        return Refl.string(Refl.call(Refl.call(bp, "getWorld"), "getName"));
    }

    Object plugin() {
        return plugin;
    }

    /** The warp by this name, or null while MyWarp is off. */
    Object find(String name) {
        return on() ? warp(name) : null;
    }

    /** Whether the player may see warps other than his own. */
    static boolean canList(Object bp) {
        return Bk.has(bp, "mywarp.warp.basic.list") || Bk.has(bp, "mywarp.admin.accessall");
    }

    /** Kept in the panel's list: the player's own warp, or one he may use. */
    static boolean listed(Object w, String me, Object bp, boolean list) {
        return Refl.bool(Refl.call(w, "isCreator", me)) || list && Refl.bool(Refl.call(w, "isUsable", bp));
    }

    /** The warp's world and coordinates. */
    static Object[] spot(Object w) {
        // Y comes back as an integer and is widened so all three coordinates are doubles.
        return new Object[] {Refl.string(Refl.call(w, "getWorld")), Refl.dbl(Refl.call(w, "getX")),
                (double) Refl.integer(Refl.call(w, "getY")), Refl.dbl(Refl.call(w, "getZ"))};
    }

    /** Seconds MyWarp holds the player before moving him; none when timers are off or he may skip them. */
    double warmup(Object bp) {
        try {
            // Any failure while reading settings or permissions also yields 0, never an exception.
            if (!Refl.bool(Refl.get(settings(), "timersEnabled"))) return 0;
            if (Bk.has(bp, "mywarp.warmup.disobey")) return 0;
            return Refl.dbl(Refl.call(Refl.call(perms(), "getWarmup", bp), "getSeconds"));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Every spelling MyWarp registered its /warp under. */
    private Set<String> labels() {
        Set<String> out = new HashSet<>();
        // Everything is lower-cased so the lookup in typedTarget ignores case.
        String main = Refl.string(Refl.call(command, "getName")).toLowerCase(java.util.Locale.ROOT);
        out.add(main);
        Object aliases = Refl.call(command, "getAliases");
        if (aliases instanceof Collection)
            for (Object a : (Collection<?>) aliases) out.add(String.valueOf(a).toLowerCase(java.util.Locale.ROOT));
        String prefix = Refl.string(Refl.call(Refl.call(plugin, "getDescription"), "getName"))
                .toLowerCase(java.util.Locale.ROOT) + ":";
        // Iterates a copy because the set grows inside the loop. Example: "warp" with alias "mw"
        // for plugin MyWarp gives warp, mw, mywarp:warp and mywarp:mw.
        for (String l : new ArrayList<>(out)) out.add(prefix + l);
        return out;
    }

    /**
     * The warp a raw chat line is heading to, if he typed one: a non-subcommand word after
     * MyWarp's label, MyWarp's own popularity match, and only a warp the player may use.
     */
    Object typedTarget(String line, Object bp) {
        if (!on() || line == null) return null;
        String l = line.trim();
        if (l.startsWith("/")) l = l.substring(1);
        // The line was trimmed first, so parts[0] is the label and parts[1] is his first real
        // word.
        String[] parts = l.split(" +");
        if (parts.length < 2 || !labels().contains(parts[0].toLowerCase(java.util.Locale.ROOT))) return null;
        //a registered subcommand (warp help, list, info, update, ...) means his line names no warp
        if (firstWordIsCommand(parts[1]) || firstWordIsCommand(parts[1].toLowerCase(java.util.Locale.ROOT)))
            return null;
        //everything after his label is the name, spaces and all
        String query = l.substring(l.indexOf(' ') + 1).trim();
        try {
            // The comparator is built once on first use and kept for later lines.
            if (popularity == null)
                popularity = Refl.type("me.taylorkelly.mywarp.utils.PopularityWarpComparator",
                        plugin.getClass().getClassLoader()).newInstance();
            return Refl.call(Refl.call(manager(), "getMatches", query, bp, popularity), "getMatch");
        } catch (ReflectiveOperationException | RuntimeException e) {
            // If the comparator or getMatches cannot be used, the exact name is looked up instead
            // and returned only when usable by him.
            Object w = warp(query); //no match available: plain lookup
            return w != null && Refl.bool(Refl.call(w, "isUsable", bp)) ? w : null;
        }
    }

    /* ----------------------------------------------------------------- the whole warp panel */

    /**
     * The warp panel's whole data: flags (1 on, 4 may list, 8 limits, 16 timers, 32 economy)
     * or the reason it is off, his rights, his warp counts and limits, the limit note, the
     * timers, the prices, his list, and the warp offered to him, if any.
     */
    void write(ByteBuf out, EntityPlayerMP p, Object bp, Favorites.Of fav) {
        if (!on()) {
            // The off layout must mirror the on layout field for field: flags 0, the reason,
            // rights 0, six shorts, note, timers, prices, an empty list, then the offer name and
            // creator.
            out.writeInt(0);
            Proto.str(out, off.isEmpty() ? texts.get("fail.no_plugin", "plugin", cfg.warpPlugin) : off);
            out.writeInt(0);
            for (int i = 0; i < 6; i++) out.writeShort(0);
            Proto.str(out, ""); //limit note
            Proto.str(out, ""); //move conditions
            Proto.str(out, ""); //prices
            Proto.varint(out, 0); //warps
            Proto.str(out, "");
            Proto.str(out, "");
            return;
        }
        String me = p.func_70005_c_();
        int rights = rights(bp);
        Object settings = settings();
        int flags = Proto.S_WARPS;
        // The same test as canList.
        boolean list = (rights & (Proto.W_R_LIST | Proto.W_R_ACCESS_ALL)) != 0;
        if (list) flags |= Proto.S_WARP_LIST;
        String world = world(bp);
        Collection<?> warps = all();
        //total, total limit, public, public limit, private, private limit (-1: no limit)
        int[] lim = {0, -1, 0, -1, 0, -1};
        StringBuilder note = new StringBuilder();
        if (Refl.bool(Refl.get(settings, "limitsEnabled"))) {
            flags |= Proto.S_LIMITS;
            Object perms = perms();
            Object limit = Refl.call(perms, "getWarpLimit", bp);
            // His own warps are counted only in the worlds his effective limit covers.
            count(warps, me, worlds(limit), lim);
            lim[1] = Refl.integer(Refl.call(limit, "getTotalLimit"));
            lim[3] = Refl.integer(Refl.call(limit, "getPublicLimit"));
            lim[5] = Refl.integer(Refl.call(limit, "getPrivateLimit"));
            //a disobey node for his world lifts that limit
            if (Bk.has(bp, "mywarp.limit.disobey." + world + ".total")) lim[1] = -1;
            if (Bk.has(bp, "mywarp.limit.disobey." + world + ".public")) lim[3] = -1;
            if (Bk.has(bp, "mywarp.limit.disobey." + world + ".private")) lim[5] = -1;
            //one count per limit and its worlds
            Object affective = Refl.call(perms, "getAffectiveWarpLimits", bp);
            if (affective instanceof Iterable)
                for (Object l : (Iterable<?>) affective) {
                    // A fresh count per limit, so worlds shared by two limits are counted in each.
                    int[] c = {0, 0, 0, 0, 0, 0};
                    List<String> ws = worlds(l);
                    count(warps, me, ws, c);
                    if (note.length() > 0) note.append('\n');
                    // One line per limit, e.g. "Миры world, world_nether: 3/5 (публ. 1/2, прив.
                    // 2/3)".
                    note.append("Миры ").append(String.join(", ", ws)).append(": ").append(c[0]).append('/')
                            .append(Refl.call(l, "getTotalLimit")).append(" (публ. ").append(c[2]).append('/')
                            .append(Refl.call(l, "getPublicLimit")).append(", прив. ").append(c[4]).append('/')
                            .append(Refl.call(l, "getPrivateLimit")).append(')');
                }
        } else count(warps, me, null, lim); //limits off: the counts still travel
        //warmup + cooldown: seconds, and what "disobey" skips - send the text ready
        String timers = "";
        if (Refl.bool(Refl.get(settings, "timersEnabled"))) {
            flags |= Proto.S_TIMERS;
            Object perms = perms();
            // A disobey node zeroes only its own timer. The other one still shows.
            double warm = Bk.has(bp, "mywarp.warmup.disobey") ? 0
                    : Refl.dbl(Refl.call(Refl.call(perms, "getWarmup", bp), "getSeconds"));
            double cool = Bk.has(bp, "mywarp.cooldown.disobey") ? 0
                    : Refl.dbl(Refl.call(Refl.call(perms, "getCooldown", bp), "getSeconds"));
            timers = "Задержка перед телепортом " + secs(warm) + ", откат " + secs(cool) + "."
                    + (Refl.bool(Refl.get(settings, "timersAbortOnMove")) ? " Двигаться нельзя." : "");
        }
        //prices, only when MyWarp's economy is on
        String fees = "";
        if (Refl.bool(Refl.get(settings, "economyEnabled"))) {
            flags |= Proto.S_ECONOMY;
            fees = fees(bp);
        }
        // The reason string stays empty while on. The client tells the two states apart by flag
        // bit 1.
        out.writeInt(flags);
        Proto.str(out, "");
        out.writeInt(rights);
        for (int v : lim) out.writeShort(v);
        Proto.str(out, note.toString());
        Proto.str(out, timers);
        Proto.str(out, fees);
        //his list: own warps and usable ones, up to the configured limit
        List<Object> shown = new ArrayList<>();
        for (Object w : warps) {
            boolean mine = Refl.bool(Refl.call(w, "isCreator", me)); //his own warps always stay
            if (mine || list && Refl.bool(Refl.call(w, "isUsable", bp))) shown.add(w); //then may-use-me
            // Checked after adding, so the list stops once it holds warpListLimit warps. His own
            // warps get no priority over earlier usable ones.
            if (shown.size() >= cfg.warpListLimit) break;
        }
        Proto.varint(out, shown.size());
        for (Object w : shown) {
            String name = name(w);
            int f = 0;
            boolean pub = Refl.bool(Refl.call(w, "isPublicAll"));
            boolean modify = Refl.bool(Refl.call(w, "isModifiable", bp));
            f |= pub ? Proto.WF_PUBLIC : 0;
            f |= Refl.bool(Refl.call(w, "isCreator", me)) ? Proto.WF_MINE : 0;
            f |= Refl.bool(Refl.call(w, "isInvited", me)) ? Proto.WF_INVITED : 0;
            // WF_GROUP is set only for a private warp that has invited groups including his.
            if (!pub && !((List<?>) Refl.call(w, "getAllInvitedGroups")).isEmpty()
                    && Refl.bool(Refl.call(w, "isGroupInvited", bp)))
                f |= Proto.WF_GROUP; //his group is invited to a private warp
            f |= modify ? Proto.WF_MODIFY : 0;
            f |= fav.has("w:" + name) ? Proto.WF_FAVORITE : 0;
            String ww = Refl.string(Refl.call(w, "getWorld"));
            f |= ww.equals(world) ? Proto.WF_SAME_WORLD : 0; //in his world
            Proto.str(out, name);
            Proto.str(out, creator(w));
            out.writeShort(f);
            Proto.str(out, ww);
            // Floored rather than truncated, so X -0.5 is sent as -1, not 0.
            out.writeInt((int) Math.floor(Refl.dbl(Refl.call(w, "getX"))));
            out.writeInt(Refl.integer(Refl.call(w, "getY")));
            out.writeInt((int) Math.floor(Refl.dbl(Refl.call(w, "getZ"))));
            out.writeInt(Refl.integer(Refl.call(w, "getVisits")));
            // These three fields are present only when WF_MODIFY is set. The reader must branch on
            // that bit.
            if (modify) { Proto.str(out, Refl.string(Refl.call(w, "getRawWelcomeMessage"))); Proto.strs(out, strings(Refl.call(w, "getAllInvitedPlayers"))); Proto.strs(out, strings(Refl.call(w, "getAllInvitedGroups"))); }
        }
        Object offer = cfg.offers ? offered(me) : null; //only when offers are on
        Proto.str(out, offer == null ? "" : name(offer));
        Proto.str(out, offer == null ? "" : creator(offer));
    }

    private static String secs(double s) {
        // Whole values drop the decimals: 3.0 gives "3 с", and 2.5 gives "2.5 с".
        return s == Math.rint(s) ? (long) s + " с" : String.format(java.util.Locale.ROOT, "%.1f с", s);
    }

    /** The worlds a MyWarp limit covers. */
    @SuppressWarnings("unchecked")
    private static List<String> worlds(Object limit) {
        Object w = Refl.call(limit, "getAffectedWorlds");
        return w instanceof List ? (List<String>) w : Collections.emptyList();
    }

    /** Counts his own warps into total [0], public [2] and private [4]; worlds null counts all. */
    private static void count(Collection<?> warps, String me, List<String> worlds, int[] into) {
        for (Object w : warps) {
            if (!Refl.bool(Refl.call(w, "isCreator", me))) continue;
            if (worlds != null && !worlds.contains(Refl.string(Refl.call(w, "getWorld")))) continue;
            into[0]++;
            if (Refl.bool(Refl.call(w, "isPublicAll"))) into[2]++;
            else into[4]++;
        }
    }

    /** Prices of MyWarp's actions for this player, from MyWarp's own price table. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private String fees(Object bp) {
        try {
            Object prices = Refl.call(perms(), "getEconomyPrices", bp);
            Class<?> fee = Refl.type("me.taylorkelly.mywarp.economy.Fee", plugin.getClass().getClassLoader());
            StringBuilder b = new StringBuilder("Цены MyWarp:");
            String[][] items = {{"WARP_TO", "телепорт"}, {"CREATE", "публичный варп"},
                    {"CREATE_PRIVATE", "приватный"}, {"UPDATE", "перенос"}, {"WELCOME", "приветствие"},
                    {"INVITE", "приглашение"}, {"PUBLIC", "сделать публичным"}, {"PRIVATE", "приватным"},
                    {"GIVE", "передача"}};
            for (String[] it : items) {
                // A fee name missing from MyWarp throws IllegalArgumentException, and the whole
                // text falls back to the fixed line below.
                Object f = Enum.valueOf((Class) fee, it[0]);
                double v = Refl.dbl(Refl.call(prices, "getFee", f));
                // Whole prices print without ".0": 5.0 prints "5", and 2.5 stays "2.5".
                b.append(' ').append(it[1]).append(' ').append(v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v))
                        .append(',');
            }
            // Drops the trailing comma before the final full stop.
            b.setLength(b.length() - 1);
            return b.append('.').toString();
        } catch (RuntimeException e) {
            return "Действия MyWarp платные."; //prices not readable
        }
    }

    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof Collection) for (Object x : (Collection<?>) o) out.add(String.valueOf(x));
        return out;
    }

    /** The warp waiting for this player - MyWarp's own givenWarps table, field-read. */
    private Object offered(String player) {
        try {
            Object cm = Refl.call(plugin, "getCommandsManager");
            Object inst = Refl.get(cm, "instances");
            if (!(inst instanceof Map)) return null;
            for (Object o : ((Map<?, ?>) inst).values()) {
                // Only the first SocialCommands instance is read. The table is keyed by his exact
                // name.
                if (o == null || !o.getClass().getName().endsWith(".SocialCommands")) continue;
                Object given = Refl.get(o, "givenWarps");
                return given instanceof Map ? ((Map<?, ?>) given).get(player) : null;
            }
        } catch (RuntimeException e) {
            //not readable: no offer
        }
        return null;
    }

    /* --------------------------------------------------------------------------- actions */

    private static String clean(String s) {
        // Collapses inner whitespace runs, e.g. "  my   home " becomes "my home". Later split(" ")
        // calls then never produce empty words.
        return s == null ? "" : s.trim().replaceAll("\\s+", " ");
    }

    private boolean validName(String name) {
        // 0xA7 is the section sign that starts Minecraft formatting codes.
        if (name.isEmpty() || name.length() > cfg.nameMax || name.indexOf(0xA7) >= 0) return false;
        //no word may start like a flag or a quote, MyWarp would read it as one
        for (String word : name.split(" ")) {
            // Safe only on a cleaned name: single spaces and no leading space mean every word has
            // a first character.
            char c = word.charAt(0);
            if (c == '-' || c == '\'' || c == '"') return false;
        }
        for (int i = 0; i < name.length(); i++) if (Character.isISOControl(name.charAt(i))) return false;
        return true;
    }

    /**
     * Whether the name's first word is one of MyWarp's registered subcommands: such a name
     * would run that subcommand instead of reaching the warp, so the panel refuses it.
     */
    private boolean firstWordIsCommand(String name) {
        try {
            Object cm = Refl.call(plugin, "getCommandsManager");
            return Refl.bool(Refl.call(cm, "hasSubCommand", "warp", name.split(" ")[0]));
        } catch (RuntimeException e) {
            // If the question cannot be asked, the name passes. MyWarp itself then decides.
            return false; //no manager to ask: no refusal
        }
    }

    /** first arg, then the warp name split on spaces: MyWarp reads word by word. */
    private static String[] args(String first, String... rest) {
        List<String> out = new ArrayList<>();
        if (first != null) out.add(first);
        // Null or empty parts are skipped. Example: args("invite", "g:mods", "my home") gives
        // invite, g:mods, my, home.
        for (String r : rest) if (r != null && !r.isEmpty()) Collections.addAll(out, r.split(" "));
        return out.toArray(new String[0]);
    }

    private Runner.Outcome run(Object bp, String[] args, boolean echo, Consumer<Capture> after) {
        // Lines are echoed when the call asks for it or when the config always does.
        return Runner.run(command, cfg.warpCommand, bp, args, cfg.warpEvent, echo || cfg.warpEcho, locale, after);
    }

    private List<Messages.Line> lines(Runner.Outcome o, String drop) {
        return messages.translate(o.messages, drop);
    }

    /** Why it went wrong: the captured lines, else a general text. */
    private String failText(Runner.Outcome o, List<Messages.Line> lines) {
        // A cancelled command reports the cancellation even if lines were captured.
        if (o.cancelled) return texts.get("fail.cancelled", "command", cfg.warpCommand);
        StringBuilder b = new StringBuilder();
        for (Messages.Line l : lines) {
            if (l.text.isEmpty()) continue;
            if (b.length() > 0) b.append('\n');
            b.append(l.text);
        }
        return b.length() > 0 ? b.toString() : texts.get("fail.no_answer", "plugin", cfg.warpPlugin);
    }

    private static boolean hasKey(List<Messages.Line> lines, String key) {
        for (Messages.Line l : lines) if (key.equals(l.key)) return true;
        return false;
    }

    private static String keyText(List<Messages.Line> lines, String key) {
        for (Messages.Line l : lines) if (key.equals(l.key)) return l.text;
        return null;
    }

    /**
     * One warp action through MyWarp's own command. op: 1 go, 2 create, 3 delete, 4
     * public/private, 5 welcome, 6 invite, 7 uninvite, 8 move here, 9 give, 10 accept,
     * 11 compass point, 12 send to player. {@code logLine[0]} gets the operator line.
     */
    Result act(EntityPlayerMP p, Object bp, byte op, String given, String extra, int flags,
               String[] logLine) {
        if (!on()) return Result.fail(off.isEmpty() ? texts.get("fail.no_plugin", "plugin", cfg.warpPlugin) : off);
        String me = p.func_70005_c_();
        String name = clean(given);
        Object w = warp(name);
        // Create and accept need no existing warp, and point with an empty name resets the
        // compass. Every other op needs the warp to exist now.
        if (op != Proto.W_CREATE && op != Proto.W_ACCEPT && !(op == Proto.W_POINT && name.isEmpty()) && w == null)
            return Result.fail(texts.get("fail.gone", "name", name)); //the list went stale
        //a name starting with a MyWarp subcommand would run that subcommand instead
        if (op != Proto.W_CREATE && op != Proto.W_ACCEPT && w != null && firstWordIsCommand(name))
            return Result.fail("Имя «" + name + "» начинается с команды MyWarp: с ним работает только /warp вручную.");
        switch (op) {
            case Proto.W_GO: {
                // His position and dimension are taken before the command, to detect the move
                // afterwards.
                double x = p.field_70165_t, y = p.field_70163_u, z = p.field_70161_v;
                int dim = p.field_71093_bK;
                String[] args = args(null, name);
                logLine[0] = Runner.line(cfg.warpCommand, args);
                Runner.Outcome o = run(bp, args, cfg.warpEchoTeleport, null);
                List<Messages.Line> lines = lines(o, null);
                //success is a move: another dimension or more than half a block away
                boolean moved = p.field_71093_bK != dim || p.func_70092_e(x, y, z) > 0.25;
                String warm = keyText(lines, "commands.warp-to.warmup.started");
                // A started warmup counts as success with no move yet. This is checked before
                // moved, since he has not moved.
                if (warm != null) {
                    recents.expect(p, bp, w, warmup(bp)); //the teleport follows after the warmup
                    return new Result(true, warm, false, name);
                }
                if (moved) { recents.record(p, name(w)); return new Result(true, texts.get("ok.w_go", "name", name), true, name); }
                return Result.fail(failText(o, lines));
            }
            case Proto.W_CREATE: {
                if (!validName(name))
                    return Result.fail(texts.get("fail.bad_name", "max", String.valueOf(cfg.nameMax)));
                if (firstWordIsCommand(name))
                    return Result.fail("Имя не может начинаться с команды MyWarp («" + name.split(" ")[0] + "»).");
                boolean pub = (flags & Proto.A_ON) != 0;
                String welcome = extra == null ? "" : extra.trim();
                if (!welcome.isEmpty() && !validWelcome(welcome))
                    return Result.fail(texts.get("fail.bad_welcome", "max", String.valueOf(cfg.welcomeMax)));
                String[] args = args(pub ? "create" : "pcreate", name);
                logLine[0] = Runner.line(cfg.warpCommand, args);
                // Taken before running, so a warp of that name that already existed is never
                // reported as his new one.
                boolean existed = w != null; //an existing warp of that name is no success
                Runner.Outcome o = run(bp, args, false, null);
                List<Messages.Line> lines = lines(o, null);
                Object made = warp(name);
                // Success needs a warp of that name created by him after the command ran.
                if (existed || made == null || !creator(made).equals(me))
                    return Result.fail(failText(o, lines));
                String text = texts.get("ok.w_create", "name", name, "kind", pub ? "публичный" : "приватный");
                // The welcome runs only after a successful create. Its log line is appended to the
                // create line.
                if (!welcome.isEmpty()) {
                    String created = logLine[0];
                    Result r = welcome(bp, name, welcome, logLine);
                    logLine[0] = created + " + " + logLine[0];
                    text += "\n" + r.text;
                }
                return new Result(true, text, false, name);
            }
            case Proto.W_DELETE: {
                String[] args = args("delete", name);
                logLine[0] = Runner.line(cfg.warpCommand, args);
                Runner.Outcome o = run(bp, args, false, null);
                List<Messages.Line> lines = lines(o, null);
                return (warp(name) == null)
                        ? Result.ok(texts.get("ok.w_delete", "name", name))
                        : Result.fail(failText(o, lines));
            }
            case Proto.W_PUBLIC: {
                boolean pub = (flags & Proto.A_ON) != 0;
                boolean was = Refl.bool(Refl.call(w, "isPublicAll"));
                String[] args = args(pub ? "public" : "private", name);
                logLine[0] = Runner.line(cfg.warpCommand, args);
                Runner.Outcome o = run(bp, args, false, null);
                List<Messages.Line> lines = lines(o, null);
                Object now = warp(name);
                // Asking for the state the warp already has counts as failure.
                boolean ok = was != pub && now != null && Refl.bool(Refl.call(now, "isPublicAll")) == pub;
                return ok ? new Result(true, texts.get(pub ? "ok.w_public" : "ok.w_private", "name", name), false, name)
                        : Result.fail(failText(o, lines));
            }
            case Proto.W_WELCOME:
                return welcome(bp, name, extra == null ? "" : extra.trim(), logLine);
            case Proto.W_INVITE:
            case Proto.W_UNINVITE: {
                boolean invite = op == Proto.W_INVITE;
                String target = extra == null ? "" : extra.trim();
                boolean group = target.startsWith("g:");
                String who = group ? target.substring(2) : target;
                if (group ? !GROUP.matcher(who).matches() : !PLAYER.matcher(who).matches())
                    return Result.fail(texts.get(group ? "fail.bad_group" : "fail.bad_player"));
                String list = group ? "getAllInvitedGroups" : "getAllInvitedPlayers";
                // Success is judged by the invite list growing or shrinking. A warp gone
                // afterwards keeps the count unchanged and fails.
                int before = ((List<?>) Refl.call(w, list)).size();
                // The target keeps its "g:" prefix on MyWarp's command line.
                String[] args = args(invite ? "invite" : "uninvite", target, name);
                logLine[0] = Runner.line(cfg.warpCommand, args);
                Runner.Outcome o = run(bp, args, false, null);
                List<Messages.Line> lines = lines(o, null);
                Object now = warp(name);
                int after = now == null ? before : ((List<?>) Refl.call(now, list)).size();
                boolean ok = invite ? after > before : after < before;
                String key = "ok.w_" + (invite ? "invite" : "uninvite") + (group ? "_group" : "");
                return ok ? new Result(true, texts.get(key, "name", name, "target", who), false, name)
                        : Result.fail(failText(o, lines));
            }
            case Proto.W_UPDATE: {
                String[] args = args("update", name);
                logLine[0] = Runner.line(cfg.warpCommand, args);
                Runner.Outcome o = run(bp, args, false, null);
                List<Messages.Line> lines = lines(o, null);
                Object now = warp(name);
                // Only the world, X and Z are compared, within 0.01. Y is not checked.
                boolean ok = now != null && Refl.string(Refl.call(now, "getWorld")).equals(world(bp))
                        && Math.abs(Refl.dbl(Refl.call(now, "getX")) - p.field_70165_t) < 0.01
                        && Math.abs(Refl.dbl(Refl.call(now, "getZ")) - p.field_70161_v) < 0.01;
                return ok ? new Result(true, texts.get("ok.w_update", "name", name), false, name)
                        : Result.fail(failText(o, lines));
            }
            case Proto.W_GIVE: {
                String target = extra == null ? "" : extra.trim();
                if (!PLAYER.matcher(target).matches()) return Result.fail(texts.get("fail.bad_player"));
                // A_DIRECT adds -d and A_FORCE adds -f, placed before the target as MyWarp
                // expects.
                boolean direct = (flags & Proto.A_DIRECT) != 0, force = (flags & Proto.A_FORCE) != 0;
                List<String> l = new ArrayList<>();
                l.add("give");
                if (direct) l.add("-d");
                if (force) l.add("-f");
                l.add(target);
                Collections.addAll(l, name.split(" "));
                String[] args = l.toArray(new String[0]);
                logLine[0] = Runner.line(cfg.warpCommand, args);
                Runner.Outcome o = run(bp, args, false, null);
                List<Messages.Line> lines = lines(o, null);
                Object now = warp(name); //-d moves it at once, else it waits
                // A direct give succeeds when the creator is now the target, compared ignoring
                // case.
                if (now != null && !creator(now).equals(me) && creator(now).equalsIgnoreCase(target))
                    return Result.ok(texts.get("ok.w_give", "name", name, "target", creator(now)));
                // Without -d the warp keeps its creator, so only MyWarp's "asked" line shows
                // success.
                if (!direct && hasKey(lines, "commands.give.asked-successful"))
                    return Result.ok(texts.get("ok.w_give_offer", "name", name, "target", target));
                return Result.fail(failText(o, lines));
            }
            case Proto.W_ACCEPT: {
                // Read before the command. Success means this offered warp now has him as creator.
                Object offer = offered(me);
                String[] args = args("accept");
                logLine[0] = Runner.line(cfg.warpCommand, args);
                Runner.Outcome o = run(bp, args, false, null);
                List<Messages.Line> lines = lines(o, null);
                if (offer == null || !creator(offer).equals(me)) return Result.fail(failText(o, lines));
                return new Result(true, texts.get("ok.w_accept", "name", name(offer)), false, name(offer));
            }
            case Proto.W_POINT: { //name empty: reset his compass
                String[] args = args("point", name);
                logLine[0] = Runner.line(cfg.warpCommand, args);
                Runner.Outcome o = run(bp, args, false, null);
                List<Messages.Line> lines = lines(o, null);
                // Success is known only from MyWarp's message keys. Nothing on the warp changes.
                if (hasKey(lines, "commands.point.set"))
                    return Result.ok(texts.get("ok.w_point", "name", name));
                if (hasKey(lines, "commands.point.reset"))
                    return Result.ok(texts.get("ok.w_point_reset"));
                return Result.fail(failText(o, lines));
            }
            case Proto.W_SEND: {
                String target = extra == null ? "" : extra.trim();
                if (!PLAYER.matcher(target).matches()) return Result.fail(texts.get("fail.bad_player"));
                String[] args = args("player", target, name);
                logLine[0] = Runner.line(cfg.warpCommand, args);
                Runner.Outcome o = run(bp, args, false, null);
                List<Messages.Line> lines = lines(o, null);
                return hasKey(lines, "commands.warp-player.teleport-successful")
                        ? Result.ok(texts.get("ok.w_send", "name", name, "target", target))
                        : Result.fail(failText(o, lines));
            }
            default:
                return Result.fail(texts.get("fail.generic"));
        }
    }

    /** A welcome text the panel passes on: not too long, not "#cancel", no colour codes or control characters. */
    private boolean validWelcome(String text) {
        if (text.length() > cfg.welcomeMax) return false;
        // "#cancel" would end MyWarp's dialogue instead of being stored.
        if (text.equalsIgnoreCase("#cancel")) return false;
        if (text.indexOf(0xA7) >= 0) return false;
        for (int i = 0; i < text.length(); i++) if (Character.isISOControl(text.charAt(i))) return false;
        return true;
    }

    /**
     * Sets a warp's welcome, or removes it for an empty text, through MyWarp's conversation:
     * the command opens it, the text (or "#none") is typed in, and a dialogue still open
     * afterwards is cancelled.
     */
    private Result welcome(Object bp, String name, String text, String[] logLine) {
        // "#none" is refused as text because it would clear the welcome. An empty text is sent as
        // "#none" instead.
        if (!validWelcome(text) || text.equalsIgnoreCase("#none"))
            return Result.fail(texts.get("fail.bad_welcome", "max", String.valueOf(cfg.welcomeMax)));
        // An open dialogue would take the input meant for this one.
        if (Bk.conversing(bp)) return Result.fail(texts.get("fail.conversing"));
        String input = text.isEmpty() ? "#none" : text;
        String[] args = args("welcome", name);
        logLine[0] = Runner.line(cfg.warpCommand, args) + " <- " + input;
        // Runs inside the captured command: the text goes in once, and a prompt still open
        // afterwards is cancelled so he is not left in it.
        Runner.Outcome o = run(bp, args, false, cap -> {
            if (Bk.conversing(cap.real)) {
                Bk.conversationInput(cap.real, input);
                if (Bk.conversing(cap.real)) Bk.conversationInput(cap.real, "#cancel"); //still asking: end the dialogue
            }
        });
        // The typed input is passed so it is not reported back as one of MyWarp's lines.
        List<Messages.Line> lines = lines(o, input);
        Object now = warp(name);
        // An empty text expects an empty welcome afterwards, which means it was removed.
        boolean ok = now != null && Refl.string(Refl.call(now, "getRawWelcomeMessage")).equals(text);
        return ok ? new Result(true, texts.get(text.isEmpty() ? "ok.w_welcome_off" : "ok.w_welcome", "name", name), false, name)
                : Result.fail(failText(o, lines));
    }
}

package su.fm.fineteleport.server;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

import su.fm.finelib.server.Notes;
import su.fm.finelib.server.Refl;
import su.fm.fineteleport.FineTeleport;
import su.fm.fineteleport.net.Proto;

/**
 * /tpa, /tpahere, /tpaccept and /tpdeny are the teleport plugin's own commands; this class runs
 * them for the player and shows incoming requests as cards (when FineNotifications is on the
 * server) or accepts them automatically.
 *
 * The state is read through the plugin's user object (getUser(player).getTeleportRequest() and
 * so on), through getDisplayName() of the target and through getTpaAcceptCancellation().
 *
 * Cards and auto-accept work by polling the requests every few ticks.
 */
final class Players {

    private static final Notes NOTES = new Notes(FineTeleport.LOG,
            "FineTeleport: no FineNotifications 1.2+ on the server, no request cards (the "
            + "chat of Essentials as before)");

    private final ServerConfig cfg;
    private final Texts texts;
    private final AutoAccept auto;

    /**
     * A live request as the plugin holds it (the sender's nick, the moment of the request, and
     * whether it is a /tpahere). It is a value: comparing it with the one read on the previous
     * poll shows that the old request went away and a new one came from the same nick.
     */
    static final class Req {
        final String from;
        final long time;
        final boolean here;

        Req(String from, long time, boolean here) {
            this.from = from;
            this.time = time;
            this.here = here;
        }

        @Override public boolean equals(Object o) {
            if (!(o instanceof Req)) return false;
            Req r = (Req) o;
            return from.equalsIgnoreCase(r.from) && time == r.time && here == r.here;
        }

        @Override public int hashCode() {
            return from.toLowerCase().hashCode() ^ (int) time;
        }
    }

    /** A shown card: the request it is about and the id of the card in NOTES. */
    private static final class Shown {
        final Req req;
        volatile int card;
        Shown(Req req) {
            this.req = req;
        }
    }

    private final Map<UUID, Req> autoSeen = new HashMap<>();

    // The plugin, its commands and the translation method. All `Object`: the plugin is not on
    // the classpath.
    private Object ess, cmdTpa, cmdTpahere, cmdAccept, cmdDeny, cmdToggle, cmdTpaall;
    private Method tl;
    private String errorPrefix = "", noAccess = "";
    private String off = "";
    private boolean cards;

    /** The cards we have put up, by player. */
    private final Map<UUID, Shown> shown = new HashMap<>();
    private int ticks;

    Players(ServerConfig cfg, Texts texts, AutoAccept auto) {
        this.cfg = cfg;
        this.texts = texts;
        this.auto = auto;
        connect();
    }

    // ------------------------------------------------------------------ the plugin

    private void connect() {
        if (!cfg.tpa) {
            off = "Запросы на телепорт на этом сервере выключены.";
            return;
        }
        ess = Bk.plugin(cfg.tpaPlugin);
        if (ess == null) {
            off = texts.get("fail.no_plugin", "plugin", cfg.tpaPlugin);
            return;
        }
        cmdTpa = Bk.command(ess, "tpa");
        cmdTpahere = Bk.command(ess, "tpahere");
        cmdAccept = Bk.command(ess, "tpaccept");
        cmdDeny = Bk.command(ess, "tpdeny");
        cmdToggle = Bk.command(ess, "tptoggle");
        cmdTpaall = Bk.command(ess, "tpaall");
        if (cmdTpa == null || cmdTpahere == null || cmdAccept == null || cmdDeny == null) {
            off = "У " + cfg.tpaPlugin + " нет команд /tpa, /tpahere, /tpaccept, /tpdeny.";
            ess = null;
            return;
        }
        // Check up front that the user class has every getter we read, so a wrong version
        // turns the feature off here instead of failing later.
        try {
            Class<?> user = Refl.method(ess.getClass(), "getUser", new Object[]{""}).getReturnType();
            for (String m : new String[] {
                    "getTeleportRequest", "getTeleportRequestTime", "isTpRequestHere", "isTeleportEnabled"}) {
                user.getMethod(m);
            }
            user.getMethod("isAuthorized", String.class);
            cancellation();
        } catch (ReflectiveOperationException | RuntimeException e) {
            off = cfg.tpaPlugin + " не той версии (нужен Essentials 2.13).";
            ess = null;
            FineTeleport.LOG.warn("FineTeleport: teleport requests off: " + e);
            return;
        }
        // The plugin's own phrases, used to recognise its error and success replies. Without
        // them those checks are simply skipped.
        try {
            tl = Class.forName("com.earth2me.essentials.I18n", true, ess.getClass().getClassLoader())
                    .getMethod("_", String.class, Object[].class);
            String err = plain(tl("errorWithMessage", "\u0001"));
            errorPrefix = err.indexOf(1) > 0 ? err.substring(0, err.indexOf(1)).trim() : "";
            noAccess = plain(tl("noAccessCommand"));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            tl = null;
        }
        cards = cfg.cards && NOTES.available();
        off = "";
        long c = cancellation();
        FineTeleport.LOG.info("FineTeleport: teleport requests of " + cfg.tpaPlugin + " "
                + Refl.call(Refl.call(ess, "getDescription"), "getVersion") + ", a request lasts "
                + (c > 0 ? c + " s" : "with no limit")
                + ", request cards " + (cards
                        ? "on (FineNotifications, api " + NOTES.version() + ")"
                        : (cfg.cards ? "off (no FineNotifications 1.2+)" : "off (config)"))
                + ", auto-accept " + (auto != null && auto.on()
                        ? "on (up to " + cfg.autoMax + " nicks, teammates: "
                            + (cfg.autoTeams ? auto.teamsState() : "off") + ", /tpahere "
                            + (cfg.autoHere ? "if the player ticks it" : "never") + ")"
                        : "off"));
    }

    boolean on() {
        return ess != null && Refl.bool(Refl.call(ess, "isEnabled"));
    }

    boolean cards() {
        return cards;
    }

    // ------------------------------------------------------------------ reading the state

    private Object user(Object bukkitPlayer) {
        return bukkitPlayer == null ? null : Refl.call(ess, "getUser", bukkitPlayer);
    }

    private Object user(String name) {
        return user(Bk.player(name));
    }

    private long cancellation() {
        Object v = Refl.call(Refl.call(ess, "getSettings"), "getTpaAcceptCancellation");
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    /** The nick of the sender as the plugin holds it. */
    private static String rawFrom(Object user) {
        Object v = user == null ? null : Refl.call(user, "getTeleportRequest");
        return v == null ? null : String.valueOf(v);
    }

    private static long time(Object user) {
        Object v = user == null ? null : Refl.call(user, "getTeleportRequestTime");
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    /** The request as the plugin sees it now, or null when there is none. */
    private Req request(Object user, long now) {
        String from = rawFrom(user);
        if (from == null || from.isEmpty()) return null;
        long time = time(user);
        long c = cancellation();
        if (c > 0 && now - time >= c * 1000L) return null;
        // A request from a nick that is no longer online is not counted.
        if (Bk.player(from) == null) return null;
        return new Req(from, time, Refl.bool(Refl.call(user, "isTpRequestHere")));
    }

    /** Milliseconds to the cancellation (-1 when the request lasts with no limit). */
    private int left(Req r, long now) {
        long c = cancellation();
        return c > 0 ? (int) Math.max(0, r.time + c * 1000L - now) : -1;
    }

    // ------------------------------------------------------------------ rights

    private static boolean accepts(Object user) {
        return user != null && Refl.bool(Refl.call(user, "isTeleportEnabled"));
    }

    private static boolean may(Object user, String node) {
        try {
            return user != null && Refl.bool(Refl.call(user, "isAuthorized", node));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Which commands the player may use, as bits. */
    private int rights(Object user) {
        int r = 0;
        r |= may(user, "essentials.tpa") ? Proto.P_R_TPA : 0;
        r |= may(user, "essentials.tpahere") ? Proto.P_R_TPAHERE : 0;
        r |= may(user, "essentials.tpaccept") ? Proto.P_R_ACCEPT : 0;
        r |= may(user, "essentials.tpdeny") ? Proto.P_R_DENY : 0;
        r |= cfg.tpaToggle && cmdToggle != null && may(user, "essentials.tptoggle") ? Proto.P_R_TOGGLE : 0;
        r |= cfg.tpaAll && cmdTpaall != null && may(user, "essentials.tpaall") ? Proto.P_R_TPAALL : 0;
        return r;
    }

    private String tl(String key, Object... args) {
        if (tl == null) return "";
        try {
            return String.valueOf(tl.invoke(null, key, args));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }

    private static String plain(String s) {
        return Messages.strip(s).trim();
    }

    // ------------------------------------------------------------------ the filling of the window

    void write(ByteBuf out, EntityPlayerMP p, Object bp, List<String> visible) {
        if (!on()) {
            empty(out, off.isEmpty() ? texts.get("fail.no_plugin", "plugin", cfg.tpaPlugin) : off);
            return;
        }
        long now = System.currentTimeMillis();
        Object me = user(bp);
        String myName = p.func_70005_c_();

        out.writeInt(Proto.S_P_ON | (cards ? Proto.S_P_CARDS : 0));
        Proto.str(out, "");

        out.writeInt(rights(me));
        out.writeInt((int) Math.min(Integer.MAX_VALUE, cancellation()));
        out.writeBoolean(accepts(me));

        Req in = request(me, now);
        Proto.str(out, in == null ? "" : in.from);
        out.writeBoolean(in != null && in.here);
        out.writeInt(in == null ? 0 : left(in, now));

        // Per visible player: the nick, the flags and the time left of our request to them.
        Proto.varint(out, visible.size());
        for (String name : visible) {
            Object u = user(name);
            int f = accepts(u) ? Proto.PF_ACCEPTS : 0;
            Req r = request(u, now);
            int left = 0;
            if (r != null && r.from.equalsIgnoreCase(myName)) {
                f |= Proto.PF_OUT | (r.here ? Proto.PF_OUT_HERE : 0);
                left = left(r, now);
            }
            if (in != null && in.from.equalsIgnoreCase(name)) f |= Proto.PF_IN;
            Proto.str(out, name);
            out.writeShort(f);
            out.writeInt(left);
        }
    }

    /** The answer when teleport requests are off, with the reason as text. */
    static void empty(ByteBuf out, String text) {
        out.writeInt(0);
        Proto.str(out, text);
        out.writeInt(0);
        out.writeInt(0);
        out.writeBoolean(true);
        Proto.str(out, "");
        out.writeBoolean(false);
        out.writeInt(0);
        Proto.varint(out, 0);
    }

    // ------------------------------------------------------------------ the action

    /** Runs a command of the plugin as the player and collects what the plugin answered. */
    private Runner.Outcome run(Object command, String label, Object bp, String[] args, boolean echo) {
        return Runner.run(command, label, bp, args, cfg.tpaEvent, echo || cfg.tpaEcho, "en_US", null);
    }

    /** Whether the plugin answered with an error or a no-access message. */
    private boolean error(Runner.Outcome o) {
        for (String m : o.messages) {
            String line = plain(m);
            if (!errorPrefix.isEmpty() && line.startsWith(errorPrefix)
                    || !noAccess.isEmpty() && line.equals(noAccess)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the plugin answered with exactly its own phrase for the key. */
    private boolean said(Runner.Outcome o, String key, Object... args) {
        String expected = plain(tl(key, args));
        if (expected.isEmpty()) return false;
        for (String m : o.messages) {
            if (plain(m).equals(expected)) return true;
        }
        return false;
    }

    /**
     * What to show the player on a failure: whatever the plugin said (without its error
     * prefix), or a generic text when it said nothing.
     */
    private String failText(Runner.Outcome o, String command) {
        if (o.cancelled) return texts.get("fail.cancelled", "command", command);
        StringBuilder b = new StringBuilder();
        for (String m : o.messages) {
            String line = plain(m);
            if (!errorPrefix.isEmpty() && line.startsWith(errorPrefix)) {
                line = line.substring(errorPrefix.length()).trim();
            }
            if (!line.isEmpty()) b.append(b.length() > 0 ? "\n" : "").append(line);
        }
        return b.length() > 0 ? b.toString() : texts.get("fail.no_answer", "plugin", cfg.tpaPlugin);
    }

    Result act(EntityPlayerMP p, Object bp, byte op, String arg, String extra, int flags, String[] log) {
        if (!on()) return Result.fail(off.isEmpty() ? texts.get("fail.no_plugin", "plugin", cfg.tpaPlugin) : off);
        long now = System.currentTimeMillis();
        String me = p.func_70005_c_();
        Object mine = user(bp);

        switch (op) {
            case Proto.P_TPA:
            case Proto.P_TPAHERE: {
                boolean here = op == Proto.P_TPAHERE;
                String target = arg == null ? "" : arg.trim();
                if (!Warps.PLAYER.matcher(target).matches()) {
                    return Result.fail(texts.get("fail.bad_player"));
                }
                if (target.equalsIgnoreCase(me)) return Result.fail(texts.get("fail.p_self"));
                Object tb = Bk.player(target);
                if (tb == null || !Bk.canSee(bp, tb)) {
                    return Result.fail(texts.get("fail.offline", "target", target));
                }
                // The plugin gets the player's own name, not the typed one.
                target = Refl.string(Refl.call(tb, "getName"));
                Object tu = user(tb);
                long before = time(tu);
                String label = here ? "tpahere" : "tpa";
                String[] args = {target};
                log[0] = Runner.line(label, args);
                Runner.Outcome o = run(here ? cmdTpahere : cmdTpa, label, bp, args, false);
                // Success is read from the target's state: a new request from us of the right kind.
                String from = rawFrom(tu);
                boolean ok = from != null && from.equalsIgnoreCase(me)
                        && time(tu) != before && Refl.bool(Refl.call(tu, "isTpRequestHere")) == here;
                // Otherwise the plugin's own "request sent" phrase counts as success.
                if (!ok && !o.cancelled && !error(o)
                        && said(o, "requestSent", Refl.call(tu, "getDisplayName"))) {
                    ok = true;
                }
                if (!ok) return Result.fail(failText(o, label));
                long c = cancellation();
                return Result.ok(texts.get(here ? "ok.p_tpahere" : "ok.p_tpa", "target", target,
                        "wait", c > 0 ? " (" + c + " с)" : ""));
            }
            case Proto.P_ACCEPT:
            case Proto.P_DENY: {
                boolean accept = op == Proto.P_ACCEPT;
                Req r = request(mine, now);
                if (r == null) return Result.fail(texts.get("fail.p_no_request"));
                // The request must still come from the nick the player saw in the window.
                String expected = arg == null ? "" : arg.trim();
                if (!expected.isEmpty() && !expected.equalsIgnoreCase(r.from)) {
                    return Result.fail(texts.get("fail.p_changed"));
                }
                String label = accept ? "tpaccept" : "tpdeny";
                log[0] = "/" + label + " (" + r.from + (r.here ? ", tpahere" : ", tpa") + ")";
                Runner.Outcome o = run(accept ? cmdAccept : cmdDeny, label, bp, new String[0], false);
                // Success: the request is gone and the plugin reported no error.
                if (rawFrom(mine) != null || error(o)) {
                    return Result.fail(failText(o, label));
                }
                String key = accept ? (r.here ? "ok.p_accept_here" : "ok.p_accept") : "ok.p_deny";
                return new Result(true, texts.get(key, "target", r.from), accept && r.here, "");
            }
            case Proto.P_TOGGLE: {
                if (!cfg.tpaToggle || cmdToggle == null) return Result.fail(texts.get("fail.generic"));
                boolean on = (flags & Proto.A_ON) != 0;
                String[] args = {on ? "on" : "off"};
                log[0] = Runner.line("tptoggle", args);
                Runner.Outcome o = run(cmdToggle, "tptoggle", bp, args, false);
                // Success is the actual state after the command.
                return accepts(mine) == on
                        ? Result.ok(texts.get(on ? "ok.p_toggle_on" : "ok.p_toggle_off"))
                        : Result.fail(failText(o, "tptoggle"));
            }
            case Proto.P_TPAALL: {
                if (!cfg.tpaAll || cmdTpaall == null) return Result.fail(texts.get("fail.generic"));
                log[0] = "/tpaall";
                Runner.Outcome o = run(cmdTpaall, "tpaall", bp, new String[0], false);
                return o.handled && !o.cancelled && !error(o) && may(mine, "essentials.tpaall")
                        ? Result.ok(texts.get("ok.p_tpaall"))
                        : Result.fail(failText(o, "tpaall"));
            }
            case Proto.P_AUTO: {
                if (auto == null) return Result.fail(texts.get("fail.auto_off"));
                return auto.act(p, arg, extra, (flags & Proto.A_ON) != 0, log);
            }
            default:
                return Result.fail(texts.get("fail.generic"));
        }
    }

    // ------------------------------------------------------------------ the cards themselves

    void tick() {
        boolean autoOn = auto != null && auto.on();
        if (!cards && !autoOn || ++ticks < cfg.cardPollTicks) return;
        ticks = 0;
        if (!on()) return;
        long now = System.currentTimeMillis();
        // Players still online; the maps drop everyone else afterwards.
        Set<UUID> seen = new HashSet<>();
        for (Object o : MinecraftServer.func_71276_C().func_71203_ab().field_72404_b) {
            EntityPlayerMP p = (EntityPlayerMP) o;
            UUID id = p.func_110124_au();
            seen.add(id);
            Shown s = shown.get(id);
            Req r;
            try {
                r = request(user(Bk.player(p)), now);
            } catch (RuntimeException e) {
                // The plugin failed to answer: leave this player as is until the next poll.
                continue;
            }
            if (r == null) {
                autoSeen.remove(id);
            } else if (autoOn && !r.equals(autoSeen.get(id))) {
                // Auto-accept comes before the cards: an auto-accepted request shows no card.
                autoSeen.put(id, r);
                String why = auto.why(p, r);
                if (why != null && autoAccept(p, r, why)) {
                    if (s != null) {
                        NOTES.cancel(s.card);
                        shown.remove(id);
                    }
                    continue;
                }
            }
            if (!cards || !NOTES.supports(p)) {
                if (s != null) {
                    NOTES.cancel(s.card);
                    shown.remove(id);
                }
                continue;
            }
            if (r == null) {
                if (s != null) {
                    NOTES.cancel(s.card);
                    shown.remove(id);
                }
                continue;
            }
            if (s != null && s.req.equals(r)) continue;
            // The card of the previous request is taken down before the new one goes up.
            if (s != null) NOTES.cancel(s.card);
            card(p, id, r, now);
        }
        shown.keySet().retainAll(seen);
        autoSeen.keySet().retainAll(seen);
    }

    /**
     * Accepts the request automatically through the plugin's own /tpaccept, run as the player,
     * and tells both sides when the config asks for it.
     */
    private boolean autoAccept(EntityPlayerMP p, Req r, String why) {
        Object bp = Bk.player(p);
        if (bp == null) return false;
        Object u = user(bp);
        // Accept only the request that AutoAccept decided on.
        if (!r.equals(request(u, System.currentTimeMillis()))) return false;
        Runner.Outcome o = run(cmdAccept, "tpaccept", bp, new String[0], false);
        boolean ok = !o.cancelled && rawFrom(u) == null && !error(o);
        if (cfg.logActions) {
            StringBuilder said = new StringBuilder();
            for (String m : o.messages) said.append(said.length() > 0 ? " | " : "").append(plain(m));
            FineTeleport.LOG.info("FineTeleport: " + p.func_70005_c_() + " /tpaccept (auto-accept, "
                    + why + ", " + (r.here ? "tpahere" : "tpa") + " of " + r.from + ") -> "
                    + (ok ? "done" : "refused") + ": " + said);
        }
        if (!ok) return false;
        if (cfg.autoTell) {
            tell(p, texts.get(r.here ? "auto.to_me_here" : "auto.to_me",
                    "player", r.from, "why", why));
            EntityPlayerMP from = AutoAccept.online(r.from);
            if (from != null) {
                tell(from, texts.get(r.here ? "auto.to_sender_here" : "auto.to_sender",
                        "player", p.func_70005_c_()));
            }
        }
        return true;
    }

    private static void tell(EntityPlayerMP p, String text) {
        if (text == null || text.trim().isEmpty()) return;
        ChatComponentText line = new ChatComponentText(text);
        line.func_150256_b().func_150238_a(EnumChatFormatting.GREEN);
        p.func_145747_a(line);
    }

    private void card(EntityPlayerMP p, UUID id, Req r, long now) {
        long c = cancellation();
        int secs = c > 0
                ? (int) Math.max(1, (r.time + c * 1000L - now + 999) / 1000)
                : cfg.cardSecondsNoLimit;
        Shown s = new Shown(r);
        shown.put(id, s);
        Map<String, String> options = new HashMap<>();
        if (!cfg.cardIcon.trim().isEmpty()) options.put("icon", cfg.cardIcon.trim());
        options.put("yes", texts.get("card.yes"));
        options.put("no", texts.get("card.no"));
        options.put("tag", (r.here ? "tpahere" : "tpa") + " of " + r.from);
        String text = texts.get(r.here ? "card.tpahere" : "card.tpa", "player", r.from);
        s.card = NOTES.ask(p, texts.get("card.title"), text, secs,
                () -> answer(id, r, true),
                () -> answer(id, r, false),
                () -> s.card = 0,
                options);
    }

    /**
     * A press on a card. The player is looked up by id, and the answer goes only if the
     * request is still the one the card was shown for.
     */
    private void answer(UUID id, Req r, boolean yes) {
        EntityPlayerMP p = null;
        for (Object o : MinecraftServer.func_71276_C().func_71203_ab().field_72404_b) {
            if (((EntityPlayerMP) o).func_110124_au().equals(id)) p = (EntityPlayerMP) o;
        }
        Object bp = p == null ? null : Bk.player(p);
        if (bp == null || !on()) return;
        String label = yes ? "tpaccept" : "tpdeny";
        Object u = user(bp);
        if (!r.equals(request(u, System.currentTimeMillis()))) {
            ChatComponentText line = new ChatComponentText(texts.get("fail.p_card_stale"));
            line.func_150256_b().func_150238_a(EnumChatFormatting.GRAY);
            p.func_145747_a(line);
            if (cfg.logActions) {
                FineTeleport.LOG.info("FineTeleport: " + p.func_70005_c_() + " /" + label
                        + " (card, " + r.from + ") -> refused: the request changed");
            }
            return;
        }
        Runner.Outcome o = run(yes ? cmdAccept : cmdDeny, label, bp, new String[0], true);
        // Success: the request is gone and the plugin reported no error.
        boolean ok = rawFrom(u) == null && !error(o);
        if (cfg.logActions) {
            StringBuilder said = new StringBuilder();
            for (String m : o.messages) said.append(said.length() > 0 ? " | " : "").append(plain(m));
            FineTeleport.LOG.info("FineTeleport: " + p.func_70005_c_() + " /" + label
                    + " (card, " + (r.here ? "tpahere" : "tpa") + " of " + r.from + ") -> "
                    + (ok ? "done" : "refused") + ": " + said);
        }
    }

    /** Takes down all the cards we have put up. */
    void close() {
        for (Shown s : shown.values()) NOTES.cancel(s.card);
        shown.clear();
    }

    /** Drops everything held for a player who has left. */
    void forget(UUID id) {
        autoSeen.remove(id);
        if (auto != null) auto.forget(id);
        Shown s = shown.remove(id);
        if (s != null) NOTES.cancel(s.card);
    }
}

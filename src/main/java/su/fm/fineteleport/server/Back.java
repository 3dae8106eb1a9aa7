package su.fm.fineteleport.server;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;

import su.fm.finelib.server.Refl;
import su.fm.fineteleport.FineTeleport;
import su.fm.fineteleport.net.Proto;

/**
 * The "Back" button: Essentials' /back, run through reflection. Whether /back actually took the player
 * somewhere is judged by the player's position, not by the answer.
 */
final class Back {
    private final ServerConfig cfg;
    private final Texts texts;

    private Object ess;
    private Object cmd;
    private Method tl;
    private String errorPrefix = "";
    private String noAccess = "";
    private String warmupStart = "";
    private String off = "";

    /** Where each player last died, as "world x y z", to tell whether the /back point is a death point. */
    private final Map<UUID, String> deaths = new HashMap<>();

    Back(ServerConfig cfg, Texts texts) {
        this.cfg = cfg;
        this.texts = texts;
        connect();
    }

    /** Finds the plugin and its /back command. Anything missing turns the button off, with the reason in off. */
    private void connect() {
        if (!cfg.back) {
            off = "Кнопка «Назад» выключена на сервере.";
            return;
        }
        ess = Bk.plugin(cfg.backPlugin);
        if (ess == null) {
            off = texts.get("fail.no_plugin", "plugin", cfg.backPlugin);
            return;
        }
        cmd = Bk.command(ess, "back");
        if (cmd == null) {
            off = "У " + cfg.backPlugin + " нет команды /back.";
            ess = null;
            return;
        }
        /* The methods the button relies on; an Essentials of another version turns the button off. */
        try {
            Class<?> user = Refl.method(ess.getClass(), "getUser", new Object[]{""}).getReturnType();
            user.getMethod("getLastLocation");
            user.getMethod("isAuthorized", String.class);
        } catch (ReflectiveOperationException | RuntimeException e) {
            off = cfg.backPlugin + " не той версии (нужен Essentials 2.13).";
            ess = null;
            FineTeleport.LOG.warn("FineTeleport: the button back off: " + e);
            return;
        }
        /* /back listed among the disabled commands turns the button off. */
        if (disabled()) {
            off = texts.get("back.disabled");
            ess = null;
            FineTeleport.LOG.info("FineTeleport: the button back off: /back is among disabled-commands of "
                    + cfg.backPlugin);
            return;
        }
        /* Essentials' own message texts, used to recognize errors and the warm-up in its answers. Optional: without them only the player's movement counts. */
        try {
            tl = Class.forName("com.earth2me.essentials.I18n", true, ess.getClass().getClassLoader())
                    .getMethod("_", String.class, Object[].class);
            String err = plain(tl("errorWithMessage", "\u0001"));
            errorPrefix = err.indexOf(1) > 0 ? err.substring(0, err.indexOf(1)).trim() : "";
            noAccess = plain(tl("noAccessCommand"));
            String warm = plain(tl("dontMoveMessage", "\u0001"));
            warmupStart = warm.indexOf(1) > 0 ? warm.substring(0, warm.indexOf(1)).trim() : "";
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            tl = null;
        }
        off = "";
        boolean listener = true;
        try {
            listener = Refl.bool(Refl.call(settings(), "registerBackInListener"));
        } catch (RuntimeException ignored) {
        }
        FineTeleport.LOG.info("FineTeleport: the button back = /back of " + cfg.backPlugin + " "
                + Refl.call(Refl.call(ess, "getDescription"), "getVersion")
                + (listener
                        ? ", every teleport is remembered"
                        : ", register-back-in-listener off: only Essentials' own teleports and deaths are remembered"));
    }

    /** Still there and enabled; checked on every use, so a disabled plugin leaves the button off. */
    boolean on() {
        return ess != null && Refl.bool(Refl.call(ess, "isEnabled"));
    }

    private Object settings() {
        return Refl.call(ess, "getSettings");
    }

    private boolean disabled() {
        try {
            return Refl.bool(Refl.call(settings(), "isCommandDisabled", "back"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private Object user(Object bp) {
        return bp == null ? null : Refl.call(ess, "getUser", bp);
    }

    /** Whether the Essentials user has the permission node; false on any failure. */
    private static boolean may(Object user, String node) {
        try {
            return (user != null)
                    && Refl.bool(Refl.call(user, "isAuthorized", node));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The user's last location as Essentials remembers it, which is where /back leads: world name and
     * block coordinates, or null if there is none.
     */
    private static Object[] place(Object user) {
        Object loc = user == null ? null : Refl.call(user, "getLastLocation");
        if (loc == null) return null;
        Object world = Refl.call(loc, "getWorld");
        if (world == null) return null;
        return new Object[] {
            Refl.string(Refl.call(world, "getName")),
            Refl.integer(Refl.call(loc, "getBlockX")),
            Refl.integer(Refl.call(loc, "getBlockY")),
            Refl.integer(Refl.call(loc, "getBlockZ"))
        };
    }

    private static String key(Object[] place) {
        return place[0] + " " + place[1] + " " + place[2] + " " + place[3];
    }

    /** A message from Essentials' own language files; empty if unavailable. */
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

    private static String secs(double s) {
        return s == Math.rint(s)
                ? ((long) s) + " с"
                : String.format(Locale.ROOT, "%.1f с", s);
    }

    /** Essentials' delay, cooldown and price of /back for this user, as a line for the player. */
    private String note(Object user) {
        List<String> parts = new ArrayList<>();
        try {
            Object s = settings();
            double delay = Refl.dbl(Refl.call(s, "getTeleportDelay"));
            if (delay > 0 && !may(user, "essentials.teleport.timer.bypass"))
                parts.add("задержка " + secs(delay) + ", не двигайтесь");
            double cool = Refl.dbl(Refl.call(s, "getTeleportCooldown"));
            if (cool > 0 && !may(user, "essentials.teleport.cooldown.bypass"))
                parts.add("откат телепортов " + secs(cool));
            Object cost = Refl.call(s, "getCommandCost", "back");
            if (cost instanceof BigDecimal
                    && ((BigDecimal) cost).signum() > 0
                    && !may(user, "essentials.nocommandcost.all")
                    && !may(user, "essentials.nocommandcost.back"))
                parts.add("цена " + ((BigDecimal) cost).stripTrailingZeros().toPlainString());
        } catch (RuntimeException ignored) {
        }
        return parts.isEmpty() ? "" : "Essentials: " + String.join(", ", parts) + ".";
    }

    /**
     * Writes the button's state. Flags: 1 on, 2 there is a point, 4 it is the death point,
     * 8 the right to /back, 16 the right to /back after death.
     */
    void write(ByteBuf out, EntityPlayerMP p, Object bp) {
        if (!on()) {
            empty(out, off.isEmpty() ? texts.get("fail.no_plugin", "plugin", cfg.backPlugin) : off);
            return;
        }
        Object user = user(bp);
        Object[] place = place(user);
        int flags = Proto.B_ON;
        flags |= may(user, "essentials.back") ? Proto.B_RIGHT : 0;
        flags |= may(user, "essentials.back.ondeath") ? Proto.B_ONDEATH : 0;
        if (place != null) {
            flags |= Proto.B_HAS;
            if (key(place).equals(deaths.get(p.func_110124_au()))) flags |= Proto.B_DEATH;
        }
        out.writeInt(flags);
        Proto.str(out, "");
        /* Why the button can't be used. */
        Proto.str(out, (flags & Proto.B_RIGHT) == 0 ? texts.get("back.no_right") : "");
        Proto.str(out, note(user));
        Proto.str(out, place == null ? "" : (String) place[0]);
        out.writeInt(place == null ? 0 : (Integer) place[1]);
        out.writeInt(place == null ? 0 : (Integer) place[2]);
        out.writeInt(place == null ? 0 : (Integer) place[3]);
    }

    /** The state of a button that is off, with the reason. */
    static void empty(ByteBuf out, String text) {
        out.writeInt(0);
        Proto.str(out, text);
        Proto.str(out, "");
        Proto.str(out, "");
        Proto.str(out, "");
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
    }

    /** Whether Essentials answered with an error or a refusal of access. */
    private boolean error(Runner.Outcome o) {
        for (String m : o.messages) {
            String line = plain(m);
            if ((!errorPrefix.isEmpty() && line.startsWith(errorPrefix)) || (!noAccess.isEmpty() && line.equals(noAccess)))
                return true;
        }
        return false;
    }

    /** The first answer line that starts with start, or null. */
    private String said(Runner.Outcome o, String start) {
        if (start.isEmpty()) return null;
        for (String m : o.messages) {
            String line = plain(m);
            if (line.startsWith(start)) return line;
        }
        return null;
    }

    /** Why there was no teleport: Essentials' own answer without its error prefix, or our text if it said nothing. */
    private String failText(Runner.Outcome o) {
        if (o.cancelled) return texts.get("fail.cancelled", "command", "back");
        StringBuilder b = new StringBuilder();
        for (String m : o.messages) {
            String line = plain(m);
            if (!errorPrefix.isEmpty() && line.startsWith(errorPrefix))
                line = line.substring(errorPrefix.length()).trim();
            if (!line.isEmpty()) b.append(b.length() > 0 ? "\n" : "").append(line);
        }
        return b.length() > 0 ? b.toString() : texts.get("fail.no_answer", "plugin", cfg.backPlugin);
    }

    /**
     * Runs /back for the player. Our own checks come first; afterwards success is judged by whether the
     * player moved, and a warm-up message counts as a delayed success.
     */
    Result act(EntityPlayerMP p, Object bp, String[] log) {
        if (!on()) return Result.fail(off.isEmpty() ? texts.get("fail.no_plugin", "plugin", cfg.backPlugin) : off);
        if (disabled()) return Result.fail(texts.get("back.disabled"));
        Object user = user(bp);
        if (!may(user, "essentials.back")) return Result.fail(texts.get("back.no_right"));
        Object[] place = place(user);
        if (place == null) {
            return Result.fail(texts.get("fail.back_none"));
        }
        String where = place[0] + ": " + place[1] + " " + place[2] + " " + place[3];
        boolean death = key(place).equals(deaths.get(p.func_110124_au()));
        log[0] = "/back (" + where + (death ? ", death point" : "") + ")";

        double x = p.field_70165_t;
        double y = p.field_70163_u;
        double z = p.field_70161_v;
        int dim = p.field_71093_bK;

        Runner.Outcome o = Runner.run(cmd, "back", bp, new String[0],
                cfg.backEvent, cfg.backEcho, "en_US", null);
        boolean moved = p.field_71093_bK != dim
                || p.func_70092_e(x, y, z) > 0.25;
        if (moved)
            return new Result(true, texts.get("ok.back", "where", where), true, "");
        if (o.cancelled || error(o)) return Result.fail(failText(o));
        /* A warm-up is not a refusal: the teleport comes later. */
        String warm = said(o, warmupStart);
        if (warm != null) return new Result(true, warm, false, "");
        return Result.fail(failText(o));
    }

    /** Remembers where the player died, to mark the /back point as a death point. */
    void died(EntityPlayerMP p) {
        Object bp = Bk.player(p);
        Object[] at = bp == null ? null : Bk.where(bp);
        if (at != null)
            deaths.put(p.func_110124_au(), at[0] + " " + (int) Math.floor((Double) at[1])
                    + " " + (int) Math.floor((Double) at[2]) + " " + (int) Math.floor((Double) at[3]));
    }

    /** Carries the death points over from the previous instance. */
    void keepDeaths(Back old) {
        deaths.putAll(old.deaths);
    }
}

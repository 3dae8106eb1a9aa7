package su.fm.fineprofile.server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;

import su.fm.finelib.server.Refl;

/**
 * Optional live data read from other plugins and mods present on the server.
 * Every call is reflective and soft: a missing plugin, method or field must
 * never break the profile, the caller gets null/-1/fallback instead.
 */
final class Live {

    private Live() {}

    /**
     * The profile view FineClaims gives for the player. Null when FineClaims is
     * absent, has no profile method or returns no map.
     */
    static Map<String, Object> claims(EntityPlayerMP p) {
        Object plugin = Bk.plugin("FineClaims");
        if (plugin == null) return null;
        try {
            // Resolved through the plugin's own class loader, where its API classes live.
            Class<?> api = Class.forName("su.fm.fineclaims.api.FineClaimsServer", true, plugin.getClass().getClassLoader());
            Method m;
            try {
                m = api.getMethod("profile", UUID.class, String.class);
            } catch (NoSuchMethodException e) {
                return null; // a FineClaims without the profile view
            }
            Object r = m.invoke(null, p.func_110124_au(), p.func_70005_c_());
            // An unchecked cast. The map entries are not inspected here.
            return r instanceof Map ? (Map<String, Object>) r : null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return null;
        }
    }

    /** The running FineClaims version, "" when absent. */
    static String claimsVersion() {
        Object plugin = Bk.plugin("FineClaims");
        return plugin == null ? "" : Bk.version(plugin);
    }

    /** {usedToday, perDay, msToReset} when the limits are enabled, else null. */
    static long[] boxes(EntityPlayerMP p) {
        try {
            Class<?> cb = Class.forName("su.fm.customboxes.CustomBoxes");
            Object cfg = cb.getField("config").get(null);
            if (cfg == null) return null;
            boolean on = cfg.getClass().getField("limitsOn").getBoolean(cfg);
            int perDay = cfg.getClass().getField("perDay").getInt(cfg);
            // Null when limits are off or the per-day limit is not positive.
            if (!on || perDay <= 0) return null;
            Class<?> limits = Class.forName("su.fm.customboxes.Limits");
            long reset = ((Number) limits.getMethod("msToReset").invoke(null)).longValue();
            Method bypass = limits.getDeclaredMethod("bypass", EntityPlayerMP.class);
            bypass.setAccessible(true);
            // Bypassing players get perDay -1 and zero used.
            if (Boolean.TRUE.equals(bypass.invoke(null, p))) return new long[]{0, -1, reset};
            Field day = limits.getDeclaredField("day");
            day.setAccessible(true);
            Method today = limits.getDeclaredMethod("today");
            today.setAccessible(true);
            int used = 0;
            // The counters belong to the stored day. When today differs, they are stale and used
            // stays 0.
            if (String.valueOf(today.invoke(null)).equals(day.get(null))) {
                Field counts = limits.getDeclaredField("COUNTS");
                counts.setAccessible(true);
                // No entry for the player means nothing used today.
                Object c = ((Map<?, ?>) counts.get(null)).get(p.func_110124_au());
                if (c != null) {
                    Field total = c.getClass().getDeclaredField("total");
                    total.setAccessible(true);
                    used = total.getInt(c);
                }
            }
            return new long[]{used, perDay, reset};
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return null;
        }
    }

    /**
     * Milliseconds the given plugin holds for the player: its ledger entry plus
     * the running session, or -1 when unknown.
     */
    static long pending(String plugin, String name, UUID id) {
        // Only RuntimeException is caught, so any failure in the reflective lookups ends as -1.
        Object p = Bk.plugin(plugin);
        if (p == null) return -1;
        try {
            long ms = 0;
            Object ledger = Refl.get(p, "ledger");
            Object entry = ledger == null ? null : Refl.call(ledger, "peek", name);
            if (entry != null) {
                ms += Refl.integerLong(Refl.get(entry, "dbMillis"));
                // The ledger holds millis plus in-flight seconds, both summed in milliseconds.
                ms += Refl.integerLong(Refl.get(entry, "inflightSeconds")) * 1000L;
            }
            Object tm = Refl.get(p, "timeManager");
            Object sessions = tm == null ? null : Refl.get(tm, "sessions");
            Object s = sessions instanceof Map ? ((Map<?, ?>) sessions).get(id) : null;
            if (s != null) {
                long mark = Refl.integerLong(Refl.get(s, "mark"));
                // The mark is a System.nanoTime stamp. Elapsed time counts only when positive and
                // under one hour (3.6e12 ns). For example, 90e9 ns adds 90 000 ms.
                long since = System.nanoTime() - mark;
                if (since > 0 && since < 3_600_000_000_000L) ms += since / 1_000_000L;
            }
            return ms;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** 1 the player has a home entry, 0 none, -1 MyHome or its list is not available. */
    static int home(String name) {
        Object p = Bk.plugin("MyHome");
        if (p == null) return -1;
        try {
            Object list = Refl.get(p, "homeList");
            Object map = Refl.get(list, "homeList");
            if (!(map instanceof Map)) return -1;
            Map<?, ?> m = (Map<?, ?>) map;
            // Exact key first, then a case-insensitive scan over all keys.
            if (m.containsKey(name)) return 1;
            for (Object k : m.keySet()) {
                if (k != null && String.valueOf(k).equalsIgnoreCase(name)) return 1;
            }
            return 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Unread FineMail count, -1 when FineMail is not there. */
    static int unreadMail(String name) {
        try {
            // Resolved from this mod's class loader, unlike the FineClaims lookup.
            Class<?> server = Class.forName("su.fm.finemail.server.MailServer");
            Field f = server.getDeclaredField("mail");
            f.setAccessible(true);
            Object mail = f.get(null);
            if (mail == null) return -1;
            Method m = mail.getClass().getDeclaredMethod("unread", String.class);
            m.setAccessible(true);
            Object r = m.invoke(mail, name);
            // A result that is not a Number counts as unavailable.
            return r instanceof Number ? ((Number) r).intValue() : -1;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return -1;
        }
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the server's default locale.
     */
    static String lower(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }
}

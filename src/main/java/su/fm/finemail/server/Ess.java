package su.fm.finemail.server;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import net.minecraft.entity.player.EntityPlayerMP;

import su.fm.finelib.server.Refl;
import su.fm.finemail.FineMail;

/**
 * One Essentials-like plugin behind a reflection layer: its user's mail is a
 * string list reached through {@code getMails}/{@code setMails}. Most methods
 * here fail to a harmless default instead of throwing.
 */
final class Ess {

    final String name;

    private Object plugin;
    private Method tl;
    /** The version of the plugin, empty while it is off. */
    String version = "";
    /** Why it was left out, empty while it is on. */
    String off = "";

    Ess(String pluginName) {
        name = pluginName;
        plugin = Bk.plugin(pluginName);
        if (plugin == null) {
            off = "no plugin " + pluginName;
            return;
        }
        try {
            // The return type of getUser is the User class of the same plugin.
            Class<?> user = Refl.method(plugin.getClass(), "getUser", new Object[]{""}).getReturnType();
            user.getMethod("getMails");
            user.getMethod("setMails", List.class);
            user.getMethod("addMail", String.class);
            user.getMethod("isMuted");
            version = Refl.string(Refl.call(Refl.call(plugin, "getDescription"), "getVersion"));
        } catch (ReflectiveOperationException | RuntimeException e) {
            off = pluginName + " is not 2.13 (" + e + ")";
            plugin = null;
            return;
        }
        try {
            // The plugin's own translation lookup.
            Class<?> i18n = Class.forName("com.earth2me.essentials.I18n", true, plugin.getClass().getClassLoader());
            tl = i18n.getMethod("_", String.class, Object[].class);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            tl = null; // no plugin texts: tl() returns ""
        }
    }

    /** The plugin is enabled and answers. */
    boolean on() {
        try {
            return plugin != null && Refl.bool(Refl.call(plugin, "isEnabled"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The User of that nick in the plugin's user data, connected or not. */
    Object user(String nick) {
        if (plugin == null || nick == null || nick.isEmpty()) {
            return null;
        }
        // By the Bukkit player when online, otherwise by the nick.
        Object bp = Bk.player(nick);
        try {
            return bp != null ? Refl.call(plugin, "getUser", bp) : Refl.call(plugin, "getUser", nick);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The User of that player. */
    Object user(EntityPlayerMP p) {
        return user(p.func_70005_c_());
    }

    // ----------------------------------------------------------------------------
    // mail list of the user data

    /** A copy of one User's mails, empty when there is no list. */
    static List<String> mails(Object user) {
        Object v = user == null ? null : Refl.call(user, "getMails");
        if (!(v instanceof List)) {
            return new ArrayList<>();
        }
        List<String> out = new ArrayList<>();
        synchronized (v) {
            for (Object o : (List<?>) v) {
                out.add(o == null ? "" : String.valueOf(o));
            }
        }
        return out;
    }

    /**
     * A cheap fingerprint of a mail list: its identity, size and the hash of the
     * last entry, shifted apart, to notice that the list changed.
     */
    static long signature(Object user) {
        Object v = user == null ? null : Refl.call(user, "getMails");
        if (!(v instanceof List)) {
            return 0L;
        }
        List<?> l = (List<?>) v;
        int n = l.size();
        Object last = n > 0 ? l.get(n - 1) : null;
        return ((long) System.identityHashCode(v) << 32)
                ^ ((long) n << 20)
                ^ (last == null ? 0 : last.hashCode());
    }

    /** Overwrite one User's mail list. */
    static void setMails(Object user, List<String> mails) {
        Refl.call(user, "setMails", new ArrayList<>(mails));
    }

    /** The plugin considers that User muted. */
    static boolean muted(Object user) {
        try {
            return user != null && Refl.bool(Refl.call(user, "isMuted"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The target User ignores the sender. */
    static boolean ignores(Object target, Object sender) {
        try {
            return target != null && sender != null
                    && Refl.bool(Refl.call(target, "isIgnoredPlayer", sender));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The nick the plugin knows the user under. */
    static String userName(Object user) {
        try {
            return Refl.string(Refl.call(user, "getName"));
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Every user key the plugin knows, sorted; empty when it will not answer. */
    Set<String> knownKeys() {
        try {
            Object map = Refl.call(plugin, "getUserMap");
            Object keys = Refl.call(map, "getAllUniqueUsers");
            if (keys instanceof Collection) {
                Set<String> out = new TreeSet<>();
                for (Object k : (Collection<?>) keys) {
                    out.add(String.valueOf(k));
                }
                return out;
            }
        } catch (RuntimeException ignored) {
        }
        return Collections.emptySet();
    }

    /** The plugin's cached user objects. */
    List<Object> cachedUsers() {
        List<Object> out = new ArrayList<>();
        try {
            Object map = Refl.call(plugin, "getUserMap");
            Object cache = Refl.get(map, "users"); // the user cache inside the UserMap
            Object asMap = Refl.call(cache, "asMap");
            if (asMap instanceof Map) {
                out.addAll(((Map<?, ?>) asMap).values());
            }
        } catch (RuntimeException ignored) {
        }
        return out;
    }

    // ----------------------------------------------------------------------------
    // texts and config of the plugin itself

    /** /mail disabled in the plugin's config. */
    boolean mailCommandDisabled() {
        try {
            return Refl.bool(Refl.call(Refl.call(plugin, "getSettings"), "isCommandDisabled", "mail"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** One of the plugin's own messages, "" when it is not available. */
    String tl(String key, Object... args) {
        if (tl == null) {
            return "";
        }
        try {
            return String.valueOf(tl.invoke(null, key, args));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }

    /**
     * Regex patterns of the plugin's mail notices, taken from its own
     * {@code youHaveNewMail}/{@code noNewMail} texts with color codes stripped and
     * the count replaced by a number pattern. Empty when the texts are not known.
     */
    List<String> noticePatterns() {
        List<String> out = new ArrayList<>();
        String have = Bk.strip(tl("youHaveNewMail", "\u0001")).trim();
        int at = have.indexOf('\u0001');
        if (at >= 0) {
            out.add(Pattern.quote(have.substring(0, at).trim())
                    + "\\s*\\d+\\s*" + Pattern.quote(have.substring(at + 1).trim()));
        }
        String none = Bk.strip(tl("noNewMail")).trim();
        if (!none.isEmpty()) {
            out.add(Pattern.quote(none));
        }
        if (out.isEmpty()) {
            FineMail.LOG.warn("FineMail: the mail lines of " + name
                    + " not known, the chat keeps them");
        }
        return out;
    }
}

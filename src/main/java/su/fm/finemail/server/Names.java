package su.fm.finemail.server;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.UsernameCache;

/**
 * A bank of known nicknames of the server: the names of the username cache of Forge plus those
 * who are here now.
 * <p>
 * It serves two things: giving a nick in the exact case and offering the hints for the field
 * "to whom" in the window. The list of online players is read live at every use.
 */
final class Names {

    /** Nicks in the exact case, by the lowercase nick. */
    private final Map<String, String> cases = new HashMap<String, String>();
    /** Those who have a playerdata file in the first world. */
    private final List<String> played = new ArrayList<String>();
    private long builtAt;

    void build(boolean collectPlayed) {
        cases.clear();
        played.clear();
        Map<UUID, String> map;
        try {
            // If the cache cannot be read, only online players are known.
            map = UsernameCache.getMap();
        } catch (RuntimeException | LinkageError e) {
            map = new HashMap<UUID, String>();
        }
        File players = null;
        if (collectPlayed) {
            try {
                // Any runtime failure here just leaves the played list empty.
                File world = MinecraftServer.func_71276_C()
                        .field_71305_c[0].func_72860_G().func_75765_b();
                players = new File(world, "playerdata");
            } catch (RuntimeException e) {
                // When collectPlayed is false the played list also stays empty after the clear.
                players = null;     // no played list then
            }
        }
        for (Map.Entry<UUID, String> e : map.entrySet()) {
            String n = e.getValue();
            if (n == null || !Letter.NICK.matcher(n).matches()) continue;   // not a valid nick
            cases.put(n.toLowerCase(Locale.ROOT), n);
            // Only cached nicks can enter the played list; a .dat file alone is not enough.
            if (players != null && new File(players, e.getKey() + ".dat").isFile()) played.add(n);
        }
        // Online names come last, so their case wins over the cache.
        for (EntityPlayerMP p : online()) seen(p.func_70005_c_());
        builtAt = System.currentTimeMillis();
    }

    long builtAt() {
        return builtAt;
    }

    /** Remember a nick in the exact case. */
    void seen(String nick) {
        if (nick != null && Letter.NICK.matcher(nick).matches()) cases.put(nick.toLowerCase(Locale.ROOT), nick);
    }

    /** The nick in the exact case; an unknown one comes back as typed. */
    String real(String nick) {
        if (nick == null) return "";
        // An online player's case wins over the bank.
        EntityPlayerMP p = player(nick);
        if (p != null) return p.func_70005_c_();
        String c = cases.get(nick.toLowerCase(Locale.ROOT));
        return c != null ? c : nick;
    }

    /** The nick is known in its exact case, not just as typed. */
    boolean knownCase(String nick) {
        return nick != null && cases.containsKey(nick.toLowerCase(Locale.ROOT));
    }

    /** Those who actually played here, by the playerdata files of the first world. */
    List<String> played() {
        // This is the bank's own list; the next build clears and refills it.
        return played;
    }

    static List<EntityPlayerMP> online() {
        // Copied so callers iterate over a snapshot of the server list.
        return new ArrayList<EntityPlayerMP>(MinecraftServer.func_71276_C()
                .func_71203_ab().field_72404_b);
    }

    /** The online player by the nick, the case ignored. */
    static EntityPlayerMP player(String nick) {
        for (EntityPlayerMP p : online()) if (p.func_70005_c_().equalsIgnoreCase(nick)) return p;
        return null;
    }
}

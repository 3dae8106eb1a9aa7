package su.fm.fineteleport.server;

import io.netty.buffer.ByteBuf;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

import su.fm.finelib.server.Refl;
import su.fm.fineteleport.FineTeleport;
import su.fm.fineteleport.net.Proto;

/** Auto-accept book - who gets their /tpa accepted straight away: listed player names, your team-mates,
 *  and optionally /tpahere too. One UTF-8 text file per player, named by UUID: line "mates=", line
 *  "here=", every later non-empty line one nick. */
final class AutoAccept {
    /** One player's book: the switches and the listed nicks. */
    static final class Of {
        /** auto-accept your team-mates' /tpa. */
        boolean mates;
        /** auto-accept /tpahere requests too. */
        boolean here;
        /**
         * Kept unique ignoring case: loading skips repeats, and "add" checks has() first.
         */
        final List<String> names = new ArrayList<>();

        /**
         * Nick comparison ignores case throughout, matching how online() finds players.
         */
        boolean has(String name) {
            for (String n : names) {
                if (n.equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    private final File dir;
    private final ServerConfig cfg;
    private final Texts texts;
    /**
     * Entries stay until forget() drops them, including the empty books of players without a file.
     */
    private final Map<UUID, Of> cache = new HashMap<>();

    /** Bk.plugin(cfg.autoTeamsPlugin), found once. */
    private Object teamsPlugin;
    /** {@code FineClaimsServer.party(UUID)} on it, found once - present = the team route is proven. */
    private Method party;
    /** The outcome of the search above. */
    private String teamsState = "not looked for";

    AutoAccept(File dir, ServerConfig cfg, Texts texts) {
        this.dir = dir;
        this.cfg = cfg;
        this.texts = texts;
    }

    boolean on() {
        return cfg.auto;
    }

    // -------------------------------------------------------------------------------------------
    // Teams - the mates switch. FineClaims's party() API, bound by reflection:
    // FineTeleport compiles and runs un-linked from it.
    // -------------------------------------------------------------------------------------------

    /** Is teams present with auto-accept on? Also records its finding in teamsState. */
    boolean teams() {
        if (!cfg.auto || !cfg.autoTeams) {
            return false;
        }
        // Looked up on every call, so a plugin that goes away turns the mates route off at once.
        Object p = Bk.plugin(cfg.autoTeamsPlugin);
        if (p == null) {
            teamsState = "no plugin " + cfg.autoTeamsPlugin;
            teamsPlugin = null;
            party = null;
            return false;
        }
        // Binding happens only when the plugin instance changes. A failed binding is not retried
        // until then. The plugin's own class loader is used because FineTeleport is not linked
        // against it.
        if (p != teamsPlugin) {
            teamsPlugin = p;
            party = null;
            try {
                Class<?> api = Class.forName("su.fm.fineclaims.api.FineClaimsServer", true,
                        p.getClass().getClassLoader());
                party = api.getMethod("party", UUID.class);
                teamsState = cfg.autoTeamsPlugin + " " + Refl.call(Refl.call(p, "getDescription"), "getVersion");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // party stays null, so teams() reports false.
                teamsState = cfg.autoTeamsPlugin + " without parties in its API (0.5 needed)";
            }
        }
        return party != null;
    }

    /**
     * Refreshes the search first, so the text matches the current plugin.
     */
    String teamsState() {
        teams();
        return teamsState;
    }

    /** The player's own party without the player (empty for players without one or when teams is off).
     *  Reads the "members" entry of the map FineClaims returns. */
    Set<UUID> mates(UUID player) {
        if (!teams()) {
            return Collections.emptySet();
        }
        try {
            // Static call, hence the null receiver. Any result that is not a Map with an Iterable
            // "members" entry counts as no party.
            Object m = party.invoke(null, player);
            Object members = m instanceof Map ? ((Map<?, ?>) m).get("members") : null;
            if (!(members instanceof Iterable)) {
                return Collections.emptySet();
            }
            Set<UUID> out = new HashSet<>();
            for (Object o : (Iterable<?>) members) {
                // Non-UUID entries and the player himself are dropped.
                if (o instanceof UUID && !o.equals(player)) {
                    out.add((UUID) o);
                }
            }
            return out;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return Collections.emptySet();
        }
    }

    /** Online player by nick, ignoring case, or null. */
    static EntityPlayerMP online(String name) {
        // Returns the first online player whose nick matches ignoring case.
        for (Object o : MinecraftServer.func_71276_C().func_71203_ab().field_72404_b) {
            EntityPlayerMP p = (EntityPlayerMP) o;
            if (p.func_70005_c_().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------------------------
    // Decision
    // -------------------------------------------------------------------------------------------

    /** The reason text for an auto-accept, or null when the request is not auto-accepted. */
    String why(EntityPlayerMP to, Players.Req r) {
        if (!cfg.auto) {
            return null;
        }
        Of f = of(to.func_110124_au());
        // A /tpahere needs both the player's switch and the server setting, and is checked before
        // the list. A listed name alone does not pass it.
        if (r.here && (!f.here || !cfg.autoHere)) {
            return null;
        }
        if (f.has(r.from)) {
            return texts.get("auto.why_list");
        }
        // Mates match only while the requester is online, because the nick must resolve to a UUID.
        if (f.mates && teams()) {
            EntityPlayerMP from = online(r.from);
            if (from != null && mates(to.func_110124_au()).contains(from.func_110124_au())) {
                return texts.get("auto.why_mate");
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------------------------
    // Bytes
    //   [int flags][u16 max][strs own names][strs mates ONLINE now]
    // -------------------------------------------------------------------------------------------

    /** @param visible the names the mates line is picked from, not all connected players. */
    void write(ByteBuf out, EntityPlayerMP p, List<String> visible) {
        // An off block keeps the same layout as a full one, so the reader can always parse it. It
        // must equal empty().
        if (!cfg.auto) {
            out.writeInt(0);
            out.writeShort(0);
            Proto.varint(out, 0);
            Proto.varint(out, 0);
            return;
        }
        Of f = of(p.func_110124_au());
        boolean teams = teams();
        // Example: teams found, mates off, here on and allowed: 1 | 2 | 8 | 16 = 27.
        int flags = Proto.AU_ON | (teams ? Proto.AU_TEAMS : 0) | (f.mates ? Proto.AU_MATES : 0)
                | (f.here && cfg.autoHere ? Proto.AU_HERE : 0)
                | (cfg.autoHere ? Proto.AU_HERE_ALLOWED : 0);
        out.writeInt(flags);
        // Sent as u16, so only the low 16 bits of autoMax reach the client.
        out.writeShort(cfg.autoMax);
        Proto.strs(out, f.names);

        // Only names from visible that are online and in the party are sent, never the whole
        // party.
        List<String> mates = new ArrayList<>();
        if (teams) {
            Set<UUID> ids = mates(p.func_110124_au());
            if (!ids.isEmpty()) {
                for (String name : visible) {
                    EntityPlayerMP o = online(name);
                    if (o != null && ids.contains(o.func_110124_au())) {
                        mates.add(name);
                    }
                }
            }
        }
        Proto.strs(out, mates);
    }

    /** The empty block, as written when auto-accept is off. */
    static void empty(ByteBuf out) {
        // Must match write()'s off branch byte for byte.
        out.writeInt(0);
        out.writeShort(0);
        Proto.varint(out, 0);
        Proto.varint(out, 0);
    }

    // -------------------------------------------------------------------------------------------
    // Acts
    // -------------------------------------------------------------------------------------------

    Result act(EntityPlayerMP p, String verb, String name, boolean on, String[] log) {
        if (!cfg.auto) {
            return Result.fail(texts.get("fail.auto_off"));
        }
        UUID id = p.func_110124_au();
        Of f = of(id);
        // A null verb falls through to the default failure.
        verb = verb == null ? "" : verb;
        switch (verb) {
            case "add":
            case "del": {
                String target = name == null ? "" : name.trim();
                // Set before validation, so failed attempts are logged too. The caller must pass
                // an array of at least one element.
                log[0] = "auto-accept " + verb + " " + target;
                if (!Warps.PLAYER.matcher(target).matches()) {
                    return Result.fail(texts.get("fail.bad_player"));
                }
                if (target.equalsIgnoreCase(p.func_70005_c_())) {
                    return Result.fail(texts.get("fail.p_self"));
                }
                if (verb.equals("del")) {
                    // del is not bound by the cap - a full list must be able to lose entries.
                    boolean removed = f.names.removeIf(n -> n.equalsIgnoreCase(name.trim()));
                    // Only saved when something was removed. The reply is ok even if the nick was
                    // not listed.
                    if (removed) {
                        save(id, p.func_70005_c_(), f);
                    }
                    return Result.ok(texts.get("ok.auto_del", "target", target));
                }
                // Checked before the cap, so re-adding a listed nick succeeds on a full list.
                if (f.has(target)) {
                    return Result.ok(texts.get("ok.auto_add", "target", target));
                }
                if (f.names.size() >= cfg.autoMax) {
                    return Result.fail(texts.get("fail.auto_full", "max", String.valueOf(cfg.autoMax)));
                }
                // An online target is stored with the player's own spelling of the nick.
                EntityPlayerMP o = online(target);
                if (o != null) {
                    target = o.func_70005_c_();
                }
                f.names.add(target);
                // Keeps the list, and therefore the file, in case-insensitive order.
                f.names.sort(String.CASE_INSENSITIVE_ORDER);
                save(id, p.func_70005_c_(), f);
                return Result.ok(texts.get("ok.auto_add", "target", target));
            }
            case "mates": {
                log[0] = "auto-accept mates " + (on ? "on" : "off");
                // Turning the switch off is always allowed, even without teams.
                if (on && !teams()) {
                    return Result.fail(texts.get("fail.auto_no_teams"));
                }
                if (f.mates != on) {
                    f.mates = on;
                    save(id, p.func_70005_c_(), f);
                }
                return Result.ok(texts.get(on ? "ok.auto_mates_on" : "ok.auto_mates_off"));
            }
            case "here": {
                log[0] = "auto-accept here " + (on ? "on" : "off");
                // "here" can be switched off even when the server disallows it.
                if (on && !cfg.autoHere) {
                    return Result.fail(texts.get("fail.generic"));
                }
                if (f.here != on) {
                    f.here = on;
                    save(id, p.func_70005_c_(), f);
                }
                return Result.ok(texts.get(on ? "ok.auto_here_on" : "ok.auto_here_off"));
            }
            default:
                return Result.fail(texts.get("fail.generic"));
        }
    }

    // -------------------------------------------------------------------------------------------
    // File - read lazily and cached; a player without a file gets an empty book.
    // -------------------------------------------------------------------------------------------

    Of of(UUID id) {
        Of f = cache.get(id);
        if (f == null) {
            f = new Of();
            File file = new File(dir, id + ".txt");
            if (file.isFile()) {
                try {
                    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                        line = line.trim();
                        // Blank lines and "#" lines, including the header that save() writes, are
                        // skipped.
                        if (line.isEmpty() || line.startsWith("#")) {
                            continue;
                        }
                        String low = line.toLowerCase(Locale.ROOT);
                        if (low.startsWith("mates=")) {
                            // The key is matched ignoring case, and the value is read from the
                            // original line. Anything but "true", ignoring case, reads as false.
                            f.mates = Boolean.parseBoolean(line.substring(6).trim());
                        } else if (low.startsWith("here=")) {
                            f.here = Boolean.parseBoolean(line.substring(5).trim());
                        } else if (Warps.PLAYER.matcher(line).matches() && !f.has(line)) {
                            f.names.add(line);
                        }
                        // invalid lines are just skipped.
                    }
                } catch (IOException e) {
                    FineTeleport.LOG.warn("FineTeleport: auto-accept of " + id + " not read: " + e);
                }
            }
            // A missing or unreadable file still caches an empty book, so the disk is not read
            // again until forget().
            cache.put(id, f);
        }
        return f;
    }

    private void save(UUID id, String name, Of f) {
        List<String> lines = new ArrayList<>();
        lines.add("# " + name + " - auto-accept of FineTeleport (mates: his party of FineClaims;"
                + " here: /tpahere too; then one nick a line)");
        // the switches are written explicitly; a missing line reads as off.
        lines.add("mates=" + f.mates);
        lines.add("here=" + f.here);
        lines.addAll(f.names);
        try {
            dir.mkdirs();
            // The temp file is renamed into place so the book is replaced in one step. Where
            // renameTo refuses to overwrite an existing file, the direct write below is used
            // instead.
            File tmp = new File(dir, id + ".txt.tmp");
            Files.write(tmp.toPath(), lines, StandardCharsets.UTF_8);
            File file = new File(dir, id + ".txt");
            if (!tmp.renameTo(file)) {
                // rename failed - write the file directly, then drop the temporary one
                Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
                tmp.delete();
            }
        } catch (IOException e) {
            FineTeleport.LOG.warn("FineTeleport: auto-accept of " + name + " not written: " + e);
        }
    }

    /**
     * The next of() reads the file again.
     */
    void forget(UUID id) {
        cache.remove(id);
    }
}

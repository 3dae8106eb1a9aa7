package su.fm.fineteleport.server;

import io.netty.buffer.ByteBuf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

import su.fm.finelib.server.Refl;
import su.fm.fineteleport.FineTeleport;
import su.fm.fineteleport.net.Proto;

/** The recent warps of each player. When {@code recentTyped} is on, warp commands typed
 *  in chat count too, but only once the player arrives at the warp. Kept in
 *  {@code <dir>/<uuid>.txt}, one {@code epochMillis<TAB>name} per line, the newest first;
 *  the age of an entry is sent to the client and a vanished warp is removed from the list. */
final class Recents {

    /** One recent warp: its name and when it was used (ms). */
    static final class Entry {
        final String name;
        final long time;

        Entry(String name, long time) {
            this.name = name;
            this.time = time;
        }
    }

    /** A typed warp command still waiting to see whether it takes the player there. */
    private static final class Pending {
        UUID id;
        String player;
        String warp;
        String world;
        double x;
        double y;
        double z;
        String fromWorld;
        double fx;
        double fy;
        double fz;
        long until;
    }

    private static Object listener;

    private final File dir;
    private final ServerConfig cfg;
    private final Map<UUID, List<Entry>> cache = new HashMap<>();
    private final List<Pending> pending = new ArrayList<>();
    private Warps warps;

    Recents(File dir, ServerConfig cfg) {
        this.dir = dir;
        this.cfg = cfg;
    }

    /** How many warps are kept per player. More than shown, so a warp the player can not
     *  list does not shorten the rest of the list. */
    private int keep() {
        // Keeps twice the shown count, but at least four more than it: recentMax 5 gives 10,
        // recentMax 1 gives 5.
        return Math.max(cfg.recentMax * 2, cfg.recentMax + 4);
    }

    /** The recent warps of one player, newest first. */
    List<Entry> of(UUID id) {
        List<Entry> list = cache.get(id);
        if (list == null) {
            list = new ArrayList<>();
            File file = new File(dir, id + ".txt");
            if (file.isFile()) {
                try {
                    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                        int tab = line.indexOf('\t');
                        // Skips the header line that save writes, lines without a time before the
                        // tab, and lines with nothing after it.
                        if (line.startsWith("#") || tab <= 0 || tab == line.length() - 1) {
                            continue;
                        }
                        try {
                            // Only the first tab splits the line, so a name may hold further tabs.
                            list.add(new Entry(line.substring(tab + 1),
                                    Long.parseLong(line.substring(0, tab).trim())));
                        } catch (NumberFormatException ignored) {
                            // a broken line, skipped
                        }
                    }
                } catch (IOException e) {
                    FineTeleport.LOG.warn("FineTeleport: recent warps of " + id + " not read: " + e);
                }
            }
            // An empty or unreadable list is cached too, so the file is not read again until
            // forget drops the entry.
            cache.put(id, list);
        }
        return list;
    }

    /** The player reached the warp: it moves to the top, a reused one moves up and the
     *  oldest beyond {@link #keep()} falls off. Nothing is recorded when recording is off
     *  or the warp has no name. */
    void record(EntityPlayerMP p, String warp) {
        if (!cfg.recent || warp == null || warp.isEmpty()) {
            return;
        }
        UUID id = p.func_110124_au();
        List<Entry> list = of(id);
        // Removing first keeps each name at most once in the list.
        list.removeIf(e -> e.name.equals(warp));
        list.add(0, new Entry(warp, System.currentTimeMillis()));
        // Entries past keep() are dropped from the end, the oldest first.
        while (list.size() > keep()) {
            list.remove(list.size() - 1);
        }
        save(id, p.func_70005_c_(), list);
    }

    /** Writes the list to a temporary file that replaces the old one; if the rename fails
     *  the file is written directly. A failed save is only logged. */
    private void save(UUID id, String name, List<Entry> list) {
        List<String> lines = new ArrayList<>();
        lines.add("# " + name + " - recent warps of FineTeleport (time ms, tab, name),"
                + " the newest first");
        for (Entry e : list) {
            lines.add(e.time + "\t" + e.name);
        }
        try {
            dir.mkdirs();
            // The temporary file is written completely before it takes the real name. If the
            // rename fails, the file is written in place and the temporary one removed.
            File tmp = new File(dir, id + ".txt.tmp");
            Files.write(tmp.toPath(), lines, StandardCharsets.UTF_8);
            File file = new File(dir, id + ".txt");
            if (!tmp.renameTo(file)) {
                Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
                tmp.delete();
            }
        } catch (IOException e) {
            FineTeleport.LOG.warn("FineTeleport: recent warps of " + name + " not written: " + e);
        }
    }

    /** The player is gone: the cache entry goes, the pending checks end. */
    void forget(UUID id) {
        cache.remove(id);
        pending.removeIf(p -> p.id.equals(id));
    }

    /** Turns the warp-command listener on for the given warp manager. */
    void hook(Warps w) {
        warps = w;
        // The old listener is removed before the checks, so turning recording off also leaves none
        // running. The listener is static, so only one exists at a time.
        unhook();
        if (!cfg.recent || !cfg.recentTyped || w == null || !w.on()) {
            return;
        }
        try {
            listener = Bk.listen("org.bukkit.event.player.PlayerCommandPreprocessEvent",
                    w.plugin(), "MONITOR", true, this::typed);
            FineTeleport.LOG.info("FineTeleport: recent warps on (" + cfg.recentMax
                    + " shown), typed /warp commands count");
        } catch (RuntimeException e) {
            // the typed commands are not seen, the window recording keeps working
            FineTeleport.LOG.warn("FineTeleport: typed /warp commands are not seen,"
                    + " only the window fills the recent warps: " + e);
        }
    }

    /** Turns the listener off. */
    static void unhook() {
        Bk.unlisten(listener);
        listener = null;
    }

    /** Watches typed commands for a warp command: the warp it names is waited for, and
     *  recorded only once the player stands there. */
    private void typed(Object event) {
        Warps w = warps;
        if (w == null || !cfg.recent) {
            return;
        }
        Object bp = Refl.call(event, "getPlayer");
        Object target = w.typedTarget(Refl.string(Refl.call(event, "getMessage")), bp);
        if (target == null) {
            return;
        }
        // Looked up by name, since the event gives only the Bukkit player.
        EntityPlayerMP p = online(Refl.string(Refl.call(bp, "getName")));
        if (p != null) {
            expect(p, bp, target, w.warmup(bp));
        }
    }

    /** The player behind a Bukkit name. */
    private static EntityPlayerMP online(String name) {
        for (Object o : MinecraftServer.func_71276_C().func_71203_ab().field_72404_b) {
            if (((EntityPlayerMP) o).func_70005_c_().equals(name)) {
                return (EntityPlayerMP) o;
            }
        }
        return null;
    }

    /** A typed warp was noted - every earlier pending check of the player goes, then the
     *  player is waited for at the warp. */
    void expect(EntityPlayerMP p, Object bp, Object warp, double warmup) {
        if (!cfg.recent) {
            return;
        }
        Object[] from = Bk.where(bp);
        Object[] to = Warps.spot(warp);
        // Without a known starting point there is nothing to compare against, so nothing is waited
        // for.
        if (from == null) {
            return;
        }
        Pending x = new Pending();
        x.id = p.func_110124_au();
        x.player = p.func_70005_c_();
        x.warp = Warps.name(warp);
        x.world = (String) to[0];
        x.x = (Double) to[1];
        x.y = (Double) to[2];
        x.z = (Double) to[3];
        x.fromWorld = (String) from[0];
        x.fx = (Double) from[1];
        x.fy = (Double) from[2];
        x.fz = (Double) from[3];
        // The check lasts 2.5 s plus the warmup; a warmup of 3 s gives now + 5500 ms. A negative
        // warmup counts as 0.
        x.until = System.currentTimeMillis() + 2500 + (long) (Math.max(0, warmup) * 1000);
        // Only the latest typed warp of a player is waited for.
        pending.removeIf(o -> o.id.equals(x.id));
        // At most 500 checks wait at once; further ones are dropped.
        if (pending.size() < 500) {
            pending.add(x);
        }
    }

    /** Who stands at the warp and really moved is saved into the recent warps, the
     *  expired checks are dropped. */
    void tick() {
        if (pending.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<Pending> it = pending.iterator();
        while (it.hasNext()) {
            Pending x = it.next();
            Object bp = Bk.player(x.player);
            Object[] at = bp == null ? null : Bk.where(bp);
            // The player left or has no known position, so the check ends.
            if (at == null) {
                it.remove();
                continue;
            }
            double ax = (Double) at[1];
            double ay = (Double) at[2];
            double az = (Double) at[3];
            // At the warp means the same world, within 6 blocks horizontally (36 is 6 squared) and
            // within 10 blocks vertically.
            boolean there = x.world.equals(at[0]) && (ax - x.x) * (ax - x.x)
                    + (az - x.z) * (az - x.z) <= 36 && Math.abs(ay - x.y) <= 10;
            // Moved means another world or more than 1.5 blocks (2.25 is 1.5 squared) from where
            // the command was typed. A player already standing at the warp is therefore not
            // counted.
            boolean moved = !x.fromWorld.equals(at[0]) || (ax - x.fx) * (ax - x.fx)
                    + (ay - x.fy) * (ay - x.fy) + (az - x.fz) * (az - x.fz) > 2.25;
            if (there && moved) {
                it.remove();
                EntityPlayerMP p = online(x.player);
                if (p != null) {
                    record(p, x.warp);
                }
            } else if (now > x.until) {
                it.remove();
            }
        }
    }

    /** The recent warps of one player with their age. A warp the player may not list is
     *  not shown; a warp gone from the server is removed from the file. Writes
     *  {@code short max, varint count, count * (string, int ageSeconds)}. */
    void write(ByteBuf out, EntityPlayerMP p, Object bp, Warps w) {
        // The maximum is always sent, 0 when recording is off, so the reader finds the same layout
        // every time.
        out.writeShort(cfg.recent ? cfg.recentMax : 0);
        if (!cfg.recent || w == null || !w.on()) {
            Proto.varint(out, 0);
            return;
        }
        String me = p.func_70005_c_();
        boolean list = Warps.canList(bp);
        List<Entry> all = of(p.func_110124_au());
        List<Entry> shown = new ArrayList<>();
        boolean gone = false;
        boolean loaded = !w.all().isEmpty();
        Iterator<Entry> it = all.iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            Object warp = w.find(e.name);
            if (warp == null) {
                // with an empty warp list nothing is dropped
                if (loaded) {
                    it.remove();
                    gone = true;
                }
                continue;
            }
            // A hidden warp stays in the file and still counts toward keep(). The loop goes on
            // past recentMax so that vanished warps are still removed.
            if (shown.size() < cfg.recentMax && Warps.listed(warp, me, bp, list)) {
                shown.add(e);
            }
        }
        if (gone) {
            // The file is rewritten only when something was removed.
            save(p.func_110124_au(), me, all);
        }
        long now = System.currentTimeMillis();
        Proto.varint(out, shown.size());
        for (Entry e : shown) {
            Proto.str(out, e.name);
            // Age is in whole seconds, clamped to 0..Integer.MAX_VALUE; 90500 ms gives 90, and a
            // time in the future gives 0.
            out.writeInt((int) Math.max(0, Math.min(Integer.MAX_VALUE, (now - e.time) / 1000)));
        }
    }
}

/*
 * Serves a client's profile and tops requests, counts per-player online time in rolling windows,
 * builds ranked boards and sends rank-expiry reminders. Channel packets arrive on the network
 * thread and are only queued into TASKS; the END phase of each server tick drains that queue, so
 * the plain HashMaps (SESSIONS, CACHE, LOADING, BOARDS) are read and written by code run from the
 * tick. Work handed to db.submit and to the single IO executor never touches those maps directly;
 * each worker lambda adds its result back to TASKS as a new Runnable. A site reading passes
 * through withSite and loaded; a tops cycle starts in startTops, splits into a db part and an IO
 * part, and the second of the two answers rebuilds BOARDS in part. Calls must run open, then start
 * (which runs load), and finally stop; every handler returns early while started is false.
 */
package su.fm.fineprofile.server;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.FMLEventChannel;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;
import net.minecraftforge.common.UsernameCache;

import su.fm.finelib.server.Notes;
import su.fm.fineprofile.FineProfile;
import su.fm.fineprofile.net.Proto;

/**
 * The server side of FineProfile: answers the profile and tops requests of the
 * client, counts the online periods, builds the tops and reminds about ranks
 * running out.
 *
 * The site database is read on the db thread, the periods file and the stats
 * files of the world on the IO thread; their results come back to the server
 * thread through {@link #TASKS}.
 */
public final class ProfileServer {

    /**
     * Shared by remind, joinChecks and onLogout: its available() and supports(p) answers decide
     * between a card and a chat line, and ask() returns the card id that Session.card keeps so a
     * logout can cancel it.
     */
    private static final Notes NOTES = new Notes(FineProfile.LOG,
            "FineProfile: no FineNotifications 1.2+ on the server, reminders go to the chat");

    /**
     * The one object handed to the channel and the FML bus in open(); the handlers on it are
     * instance methods only because registration needs an object, and they read and write static
     * state alone.
     */
    private static final ProfileServer INSTANCE = new ProfileServer();

    /**
     * Null until open() runs; send() calls sendTo on it, so nothing can be sent before open().
     */
    private static FMLEventChannel channel;
    /** Work handed to the server thread by the network, db and IO threads; drained on the tick. */
    private static final Queue<Runnable> TASKS = new ConcurrentLinkedQueue<Runnable>();

    /** One online player. */
    private static final class Session {
        /**
         * Key of SESSIONS; player(id) looks the live player up again by it, because queued
         * callbacks must not keep an old player object.
         */
        final UUID id;
        final String name;
        /**
         * Wall-clock time the Session was built; joinChecks measures its delay from here and
         * accepts a site reading only if it was loaded no earlier than one second before it.
         */
        final long joinAt;
        /**
         * Set once the client sends C_HELLO; status() counts these as clients, and remind adds the
         * clickable profile link only when it is true.
         */
        boolean hello;
        /**
         * Set by joinChecks just before the join check; the once-a-minute reminder pass in onTick
         * skips sessions where it is still false, so the first check is always the join one.
         */
        boolean joinDone;
        /**
         * Time of the last accepted profile request; it starts at 0, so the first request always
         * passes the 500 ms throttle in askProfile.
         */
        long lastProfile;
        /**
         * Same throttle as lastProfile but for tops, so a profile request never blocks a tops
         * request made right after it.
         */
        long lastTops;
        /** The open reminder card, if any. */
        int card;
        Session(EntityPlayerMP p) {
            this.id = p.func_110124_au();
            this.name = p.func_70005_c_();
            this.joinAt = System.currentTimeMillis();
        }
    }

    /**
     * One entry per UUID: onLogin replaces it with a fresh Session, session() creates one when a
     * packet comes first, and onLogout and stop remove it.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<UUID, Session>();
    /** The site cache: lowercase nick to {@link Site.Data}. */
    private static final Map<String, Site.Data> CACHE = new HashMap<String, Site.Data>();
    /** Requests in flight: lowercase nick to callbacks (no two identical SELECTs at once). */
    private static final Map<String, List<Consumer<Site.Data>>> LOADING =
            new HashMap<String, List<Consumer<Site.Data>>>();
    /** The boards of the last finished tops cycle. */
    private static final Map<String, Tops.Board> BOARDS = new LinkedHashMap<String, Tops.Board>();

    private static File configDir;
    /**
     * Gates onPacket, onTick, onLogin and onLogout; start sets it before load and stop clears it,
     * so events between server runs are ignored.
     */
    private static boolean started;
    /**
     * END-phase ticks since start; the 10-tick join checks and the 1200-tick reminder pass use it
     * as their clock, so start resets it to 0.
     */
    private static int ticks;
    /**
     * Replaced as a whole by load(); async work captures the current object (cfgNow in withSite, c
     * in startTops) so a reload in the middle does not change the settings it runs with.
     */
    private static Config cfg;
    /**
     * Replaced on each reload; loaded() compares the instance that answered with this field and
     * does not cache results from a retired one.
     */
    private static Db db;
    /**
     * Reloaded from reminders.txt on each load; the previous one is saved first so marks are not
     * lost.
     */
    private static Reminders reminders;

    /**
     * Private so that INSTANCE stays the only object.
     */
    private ProfileServer() {
    }

    public static FMLEventChannel channel() {
        return channel;
    }

    /**
     * Only registers; started is still false, so packets and ticks arriving before start() are
     * ignored.
     */
    public static void open() {
        channel = NetworkRegistry.INSTANCE.newEventDrivenChannel("FineProfile");
        channel.register(INSTANCE);
        FMLCommonHandler.instance().bus().register(INSTANCE);
    }

    /**
     * Must run after open(); sets started before load() so that load can assume the rest of the
     * server state is being rebuilt.
     */
    public static void start(FMLServerStartingEvent event, File dir) {
        configDir = dir;
        started = true;
        // The tick timers are modulo this counter, so starting from 0 realigns the 10- and
        // 1200-tick passes with the new run.
        ticks = 0;
        event.registerServerCommand(new AdminCommand());
        // One worker and a queue of 64: a 65th waiting task makes execute throw
        // RejectedExecutionException under the default policy, which ioSubmit turns into false
        // instead of letting periods writes pile up.
        ioExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(64),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "FineProfile-IO");
                        // Daemon, so a write still waiting in the queue does not keep the JVM
                        // alive at exit; stop() gives it three seconds instead.
                        t.setDaemon(true);
                        return t;
                    }
                });
        // Reads the config and builds db, reminders and periods; the executor above must exist
        // first because later timers submit to it.
        load();
    }

    /** Submit a task to the local-IO thread; file writes and the heavy
     *  periods/stats-file work live here, never on the server thread.
     *  False when the queue is full. */
    private static boolean ioSubmit(Runnable r) {
        // The wrapper logs any Throwable from the task as a warning; a rejected submit, a
        // shut-down executor or a null ioExecutor (start not yet run) all end as a
        // RuntimeException caught below and report false.
        try {
            ioExecutor.execute(() -> {
                try {
                    r.run();
                } catch (Throwable t) {
                    FineProfile.LOG.warn("FineProfile: a local task failed: " + t);
                }
            });
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The order matters: config first, then db and reminders built from it, then every cache and
     * the tops state reset, then the periods and all timers set from the new config.
     */
    private static void load() {
        cfg = Config.load(new File(configDir, "fineprofile.cfg"));
        // The old db is retired before the new one is made; readings it still answers are passed
        // to their callbacks by loaded() but never cached.
        if (db != null) db.retire();
        db = new Db(cfg);
        // Saves the old marks under the current time in seconds before the file is read again into
        // a new object.
        if (reminders != null) reminders.save(System.currentTimeMillis() / 1000L);
        reminders = new Reminders(new File(configDir, "reminders.txt"));
        CACHE.clear();
        // Dropping LOADING means callbacks of reads still in flight are never called: loaded()
        // finds no waiting list for their key.
        LOADING.clear();
        BOARDS.clear();
        topsRunning = false;
        // part() compares a Round's gen with topsGen, so raising it makes any part of an older
        // cycle return at once; topsRunning is cleared so a new cycle can start.
        topsGen++;
        long now = System.currentTimeMillis();
        // The first cycle after a (re)load waits topsFirstSeconds; with 30 it runs at now + 30000
        // ms, later cycles use topsMinutes.
        topsNextAt = now + cfg.topsFirstSeconds * 1000L;
        // The periods are read from the file once per server run and kept across reloads; a reload
        // only changes their zone.
        if (periods == null) {
            periods = Periods.load(new File(configDir, "online/periods.dat"), cfg.zone, now);
        } else {
            periods.zone(cfg.zone);
        }
        // With counting off, no track may keep a start time, or the next count or logout would add
        // the whole gap since it.
        if (!cfg.periods) {
            // switched off: drop the running minutes
            for (Periods.Track t : periods.tracks.values()) t.counted = 0L;
        }
        countNextAt = now + cfg.countSeconds * 1000L;
        saveNextAt = now + cfg.saveSeconds * 1000L;
        // May be null before a world exists; startTops calls Wipe.dir again when it is.
        wipeDir = Wipe.dir(cfg.statsDir);
        StringBuilder t = new StringBuilder();
        // Builds the thresholds text for the log: each one formatted by Fmt.left with spaces
        // removed and joined by "/", the separator skipped before the first because the builder is
        // still empty.
        for (long th : cfg.thresholds) t.append(t.length() == 0 ? "" : "/").append(Fmt.left(th).replace(" ", ""));
        // One info line with the whole state; the periods part reads periods.since and loadInfo,
        // which is why it comes after the periods were loaded above.
        FineProfile.LOG.info("FineProfile 1.1.0: " + (cfg.enabled ? "on" : "off (config)")
                + ", " + (cfg.configured()
                        ? "site database set (read only; " + cfg.onlineTable + "." + cfg.onlineColumn
                                + ", " + cfg.usersTable + "." + cfg.rankColumn + ")"
                        : "the site parts are OFF: no database in config/finehub/fineprofile/fineprofile.cfg"
                                + " (fill database.url/user/password, then /fineprofile reload)")
                + ", cache " + cfg.ttlSeconds + " s"
                + ", tops " + (cfg.tops
                        ? "every " + cfg.topsMinutes + " min, " + cfg.boards + ", top " + cfg.topsSize + ", " + cfg.exclude.size() + " excluded"
                        : "off")
                + ", reminders " + (cfg.reminders && !cfg.thresholds.isEmpty()
                        ? t + " (" + (NOTES.available() ? "cards of FineNotifications" : "chat") + ")" : "off")
                + ", periods " + (cfg.periods
                        ? "every " + cfg.countSeconds + " s" + (cfg.skipAfk ? " without AFK" : "")
                                + ", saved every " + cfg.saveSeconds + " s, history since "
                                + Fmt.dateTime(periods.since, cfg.zone, cfg.zoneLabel) + " (" + periods.loadInfo + ")"
                        : "off")
                + ", wipe " + (cfg.wipe ? "from " + (wipeDir == null ? "? (no world yet)" : wipeDir.getPath()) : "off"));
    }

    /**
     * The steps go in this order so that no minute is lost: running minutes are added, pending IO
     * writes get time to land, then one last write runs on this thread.
     */
    public static void stop() {
        // close the running minutes so they are not lost
        long now = System.currentTimeMillis();
        if (periods != null) {
            for (Periods.Track t : periods.tracks.values()) {
                // Only a track that is counting (counted between 0 and now) with counting on gets
                // its last stretch added.
                if (t.counted > 0L && t.counted < now && cfg.periods) {
                    // The stretch is capped by MAX_GAP: counted 15 minutes ago gives now - 600000
                    // as the start, so only 10 minutes are added.
                    periods.add(t, Math.max(t.counted, now - MAX_GAP), now);
                }
                t.counted = 0L;
            }
        }
        // give the local-IO thread a brief moment to land any in-flight periods write
        if (ioExecutor != null) {
            // shutdown lets queued writes finish but takes no new ones, so the write below cannot
            // overlap a later submitted save.
            ioExecutor.shutdown();
            // The interrupt flag is restored so the caller still sees the interruption.
            try { ioExecutor.awaitTermination(3000L, TimeUnit.MILLISECONDS); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
        }
        // one more save at the stop
        if (periods != null) {
            // periods.copy(now) is taken after the running minutes were closed, so the file holds
            // them.
            periods.write(periods.copy(now), periods.since, now); // on the server thread: the pool is already shut down
            FineProfile.LOG.info("FineProfile: periods saved at the stop: " + periods.tracks.size()
                    + " players, " + periods.saveBytes + " bytes" + (periods.saveError.isEmpty() ? "" : ", FAILED: " + periods.saveError));
            // Cleared so the next start() reads the file again instead of reusing this object.
            periods = null;
        }
        if (db != null) db.shutdown(2000L);
        if (reminders != null) reminders.save(System.currentTimeMillis() / 1000L);
        started = false;
        // Tasks still waiting are dropped, not run; the maps below are emptied for the next start.
        TASKS.clear();
        SESSIONS.clear();
        CACHE.clear();
        LOADING.clear();
        BOARDS.clear();
    }

    // --- the channel in ---------------------------------------------------------

    /** The packets of the channel come on the netty thread; everything goes to the main
     *  thread through a queue. */
    @SubscribeEvent
    public void onPacket(FMLNetworkEvent.ServerCustomPacketEvent event) {
        // Runs on the netty thread, so nothing here reads or writes the maps; it only queues work
        // for the tick.
        if (!started) return;
        final EntityPlayerMP player = ((NetHandlerPlayServer) event.handler).field_147369_b;
        try {
            ByteBuf data = event.packet.payload();
            // Only the first byte is read; the rest of the payload is ignored for these three
            // requests.
            byte op = data.readByte();
            switch (op) {
                case Proto.C_HELLO:
                    // The lambda captures the player object; the handlers check online(p) first
                    // because the player may have left before the tick runs it.
                    TASKS.add(() -> onHello(player));
                    break;
                case Proto.C_PROFILE:
                    TASKS.add(() -> askProfile(player));
                    break;
                case Proto.C_TOPS:
                    TASKS.add(() -> askTops(player));
                    break;
                // Unknown opcodes are dropped without an answer.
                default:
                    break;
            }
        } catch (RuntimeException e) {
            // one broken packet must not cut off the channel
            FineProfile.LOG.warn("FineProfile: broken packet from " + player.func_70005_c_());
        }
    }

    private static void send(EntityPlayerMP p, ByteBuf out) {
        // Skips players who left between queueing and building, so a queued answer never goes to a
        // closed connection.
        if (online(p)) channel.sendTo(new FMLProxyPacket(out, "FineProfile"), p);
    }

    private static boolean online(EntityPlayerMP p) {
        // True only while the player's field_71135_a is set and the player is still in the list
        // players() returns.
        return p.field_71135_a != null && MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.contains(p);
    }

    private static List<EntityPlayerMP> players() {
        return MinecraftServer.func_71276_C().func_71203_ab().field_72404_b;
    }

    private static EntityPlayerMP player(UUID id) {
        // Linear scan of the online list; null when the player is gone, which queued callbacks
        // treat as "send nothing".
        for (EntityPlayerMP p : players()) {
            if (p.func_110124_au().equals(id)) return p;
        }
        return null;
    }

    private static Session session(EntityPlayerMP p) {
        // Creates a Session when a packet arrives before onLogin put one; that lazy Session's
        // joinAt is the packet time.
        return SESSIONS.computeIfAbsent(p.func_110124_au(), k -> new Session(p));
    }

    /**
     * Bits for the client: the profile on, the site configured, db reported up, and tops on; the
     * profile page adds F_STALE and F_DB_OK on top of these.
     */
    private static int flags() {
        int f = 0;
        if (cfg.enabled) f |= Proto.F_ON;
        if (cfg.configured()) f |= Proto.F_DB_SET;
        if (db != null && db.up) f |= Proto.F_DB_OK;
        if (cfg.tops) f |= Proto.F_TOPS;
        return f;
    }

    private static void onHello(EntityPlayerMP p) {
        if (!online(p)) return;
        Session s = session(p);
        s.hello = true;
        // An unpooled buffer that grows as the fields are written; send() wraps it in an
        // FMLProxyPacket on the same channel name.
        ByteBuf out = Unpooled.buffer();
        out.writeByte(Proto.S_HELLO);
        // The order of these writes is the layout of S_HELLO: the version as a short, the int
        // flags, then the note, which is empty when enabled.
        out.writeShort(Proto.VERSION);
        out.writeInt(flags());
        Proto.str(out, cfg.enabled ? "" : "\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d \u043d\u0430 \u044d\u0442\u043e\u043c \u0441\u0435\u0440\u0432\u0435\u0440\u0435.");
        send(p, out);
    }

    // --- the profile ------------------------------------------------------------

    /** Ask the client to open one of its windows (0 is the profile). */
    private static void open(EntityPlayerMP p, byte window) {
        // Two bytes: the S_OPEN opcode and the window id; remind's card answer passes W_PROFILE.
        ByteBuf out = Unpooled.buffer();
        out.writeByte(Proto.S_OPEN);
        out.writeByte(window);
        send(p, out);
    }

    private static void askProfile(EntityPlayerMP p) {
        if (!online(p)) return;
        Session s = session(p);
        long now = System.currentTimeMillis();
        // A request within 500 ms of the last accepted one gets no answer at all, not even an
        // error.
        if (now - s.lastProfile < 500L) return; // no spamming with the request
        s.lastProfile = now;
        if (!cfg.enabled) {
            // With the profile off no site read is made; sendProfile(null) writes the disabled
            // note and an empty rank.
            sendProfile(p, null);
            return;
        }
        // the cached reading while it is fresh, otherwise a new one from the site
        final UUID id = p.func_110124_au();
        withSite(p.func_70005_c_(), false, d -> {
            EntityPlayerMP pl = player(id);
            if (pl != null) sendProfile(pl, d);
        });
    }

    private static void askTops(EntityPlayerMP p) {
        if (!online(p)) return;
        Session s = session(p);
        long now = System.currentTimeMillis();
        // Same 500 ms rule as profiles but on its own timestamp.
        if (now - s.lastTops < 500L) return;
        s.lastTops = now;
        // Tops are sent from BOARDS as they are; no site read is started by a tops request.
        sendTops(p);
    }

    /**
     * Get the player's site data and hand it to the callback on the main
     * thread.
     *
     * Equal requests in flight are joined. When the site can't be asked, the
     * cached data (maybe stale or null) is handed at once.
     *
     * @param fresh read the site even if the cache is fresh.
     */
    private static void withSite(String name, boolean fresh, Consumer<Site.Data> then) {
        // Lowercased so that "Steve" and "steve" share one cache entry and one in-flight read.
        String key = name.toLowerCase(Locale.ROOT);
        Site.Data d = CACHE.get(key);
        long now = System.currentTimeMillis();
        // Served from cache only while the reading is good, not forced, and younger than
        // ttlSeconds: with 60 s, a reading 59 s old is used and one 61 s old is read again.
        if (d != null && d.ok && !fresh && now - d.loadedAt < cfg.ttlSeconds * 1000L) {
            then.accept(d);
            return;
        }
        // When db.mayTry() is false the callback gets the cached entry at once, which may be
        // stale, failed or null; every callback in the shown code checks for that.
        if (!db.mayTry()) {
            then.accept(d); // maybe stale or null
            return;
        }
        List<Consumer<Site.Data>> waiting = LOADING.get(key);
        // A read already running for this nick takes the new callback too, so a forced read
        // (fresh) can also be answered by a read started earlier.
        if (waiting != null) {
            waiting.add(then);
            return;
        }
        waiting = new ArrayList<Consumer<Site.Data>>();
        waiting.add(then);
        LOADING.put(key, waiting);
        // Captured so the db lambda and loaded() work with the db and config of this request even
        // if a reload replaces the fields meanwhile.
        Db dbNow = db;
        Config cfgNow = cfg;
        boolean queued = dbNow.submit(() -> {
            Site.Data r = Site.load(dbNow, cfgNow, name); // db thread
            // Site.load runs on the other thread; only the result is handed back, and loaded()
            // runs later on the tick.
            TASKS.add(() -> loaded(dbNow, key, r));       // back to the main thread
        });
        if (!queued) {
            // the queue would not take it: answer with the old data
            LOADING.remove(key);
            then.accept(d);
        }
    }

    /** A site SELECT answered, in the main thread. */
    private static void loaded(Db from, String key, Site.Data r) {
        // Removed before anything else so the key is free for new reads on every path, including a
        // retired db.
        List<Consumer<Site.Data>> waiting = LOADING.remove(key);
        if (from != db) {
            // a reload retired this db: do not cache old data
            if (waiting != null) for (Consumer<Site.Data> c : waiting) c.accept(r.ok ? r : null);
            return;
        }
        Site.Data old = CACHE.get(key);
        // do not spoil a good reading with a failed one
        if (r.ok || old == null || !old.ok) CACHE.put(key, r);
        // The callbacks get r when it is good, else the old good reading, else the failed r; e.g.
        // a timeout after a good reading 2 minutes ago hands back that older reading.
        Site.Data use = r.ok ? r : (old != null && old.ok ? old : r);
        if (waiting != null) for (Consumer<Site.Data> c : waiting) {
            // Each callback has its own try so one throwing does not stop the callbacks after it.
            try { c.accept(use); } catch (RuntimeException e) { FineProfile.LOG.warn("FineProfile: a request failed", e); }
        }
    }

    // --- the rank ----------------------------------------------------------------

    private static final class RankView {
        /**
         * R_NONE with empty name and white color is what sendProfile sends when the profile is
         * off.
         */
        byte state = Proto.R_NONE;
        int status;
        String name = "";
        String color = "&f";
        /**
         * Milliseconds; rank() takes the parsed end in seconds and multiplies by 1000.
         */
        long endMs;
        /**
         * Built from the site's prefix fields; sendProfile uses it only when Bk.prefix gives
         * nothing usable.
         */
        String lkPrefix = "";
        /**
         * Null when no bp was given or Bk.group gave null; checkReminder passes null bp, so its
         * views never have a group.
         */
        String group;
    }

    private static RankView rank(Site.Data d, Object bp, long now) {
        RankView v = new RankView();
        if (d != null && d.ok && d.rank != null) {
            // Only called with a good reading that has a rank string; otherwise the view stays
            // R_NONE and the group rules below decide.
            Rank r = Rank.parse(d.rank);
            // A status of 0 or less counts as no rank, leaving the state to the group rules.
            if (r.status > 0) {
                v.status = r.status;
                // A status missing from rankNames gets a fixed word followed by the number, e.g.
                // status 7 gives that word plus " 7".
                v.name = cfg.rankNames.getOrDefault(r.status, "\u0420\u0430\u043d\u0433 " + r.status);
                v.color = cfg.rankColors.getOrDefault(r.status, "&e");
                v.endMs = r.end * 1000L;
                // Forever when the status is listed, or when the end is more than foreverDays
                // away: with 3650 days, an end 20 years ahead is forever.
                boolean forever = cfg.foreverIds.contains(r.status)
                        || (v.endMs - now) > cfg.foreverDays * 86400000L;
                // Forever is tested first, so a listed status with an end already past still shows
                // as forever, never as expired.
                if (forever) v.state = Proto.R_FOREVER;
                else if (v.endMs <= now) v.state = Proto.R_EXPIRED;
                else v.state = Proto.R_ACTIVE;
                // the prefix as the cabinet keeps it
                if (!r.prefix.trim().isEmpty() && !cfg.noPrefix.contains(r.prefix.trim().toLowerCase(Locale.ROOT))) {
                    v.lkPrefix = "&7[&" + Rank.color(r.prefixColor) + r.prefix + "&7] &" + Rank.color(r.nickColor);
                }
            }
        }
        if (bp != null) v.group = Bk.group(bp);
        if (v.state == Proto.R_NONE) {
            // A group counts as special only if it is set and not listed in plainGroups, compared
            // in lowercase.
            boolean special = v.group != null && !cfg.plainGroups.contains(v.group.toLowerCase(Locale.ROOT));
            // With the site configured but no good reading, the state is R_UNKNOWN even when a
            // group is known. The group name is then shown, but the state stays R_UNKNOWN.
            if (cfg.configured() && (d == null || !d.ok)) {
                // no site data: the rank is unknown
                v.state = Proto.R_UNKNOWN;
                if (special && cfg.showGroup) {
                    v.name = cfg.groupNames.getOrDefault(v.group.toLowerCase(Locale.ROOT), v.group);
                    v.color = "&b";
                }
            } else if (cfg.showGroup && special) {
                v.state = Proto.R_GROUP;
                v.name = cfg.groupNames.getOrDefault(v.group.toLowerCase(Locale.ROOT), v.group);
                v.color = "&b";
            }
        }
        return v;
    }

    // --- the package -------------------------------------------------------------

    private static final class Section {
        /**
         * The id the client gets and the key cfg.sections names it by in sendProfile.
         */
        final String id;
        final String title;
        final byte icon;
        /**
         * Rows are written straight into this buffer; sendProfile copies it after the section
         * header, so count must match the rows written.
         */
        final ByteBuf rows = Unpooled.buffer();
        int count;

        Section(String id, String title, byte icon) {
            this.id = id;
            this.title = title;
            this.icon = icon;
        }

        /**
         * One row is a kind byte, label, value, two longs whose meaning depends on the kind
         * (seconds, or count and limit for bars), and a hint; count rises with each call.
         */
        Section row(byte kind, String label, String value, long a, long b, String hint) {
            rows.writeByte(kind);
            Proto.str(rows, label);
            Proto.str(rows, value);
            rows.writeLong(a);
            rows.writeLong(b);
            Proto.str(rows, hint);
            count++;
            return this;
        }
    }

    /**
     * Build and send the profile page, on the main thread. A section that
     * fails goes to the log and the page goes out without it.
     */
    private static void sendProfile(EntityPlayerMP p, Site.Data d) {
        // The player may have left while the site read ran, so the check is repeated here.
        if (!online(p)) return;
        long t0 = System.nanoTime();
        long now = System.currentTimeMillis();
        String me = p.func_70005_c_();
        Object bp = Bk.player(p);
        // Five seconds of grace over ttlSeconds: with 60 s, withSite reads again after 60 s, but a
        // reading 62 s old handed over meanwhile is still shown as fresh, not stale.
        boolean fresh = d != null && d.ok && now - d.loadedAt < cfg.ttlSeconds * 1000L + 5000L;
        // Stale only for a good reading past that grace; a failed or missing reading is handled by
        // the notes instead.
        boolean stale = d != null && d.ok && !fresh;

        // The body is written in a fixed order the client reads back: version, time, name, flags,
        // note, rank block, thresholds, links, then the sections.
        ByteBuf body = Unpooled.buffer();
        body.writeShort(Proto.VERSION);
        body.writeLong(now);
        Proto.str(body, me);
        int flags = flags();
        if (stale) flags |= Proto.F_STALE;
        // F_DB_OK is set from the reading itself, so a good cached reading shows as OK even while
        // db.up is false.
        if (d != null && d.ok) flags |= Proto.F_DB_OK;
        body.writeInt(flags);
        // The first matching case wins: profile off, site not configured, no good reading, then a
        // stale reading with its load time.
        String note = "";
        if (!cfg.enabled) note = "\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d \u043d\u0430 \u044d\u0442\u043e\u043c \u0441\u0435\u0440\u0432\u0435\u0440\u0435.";
        else if (!cfg.configured()) note = "\u0420\u0430\u043d\u0433, \u043e\u043d\u043b\u0430\u0439\u043d \u0438 \u0434\u0435\u043d\u044c\u0433\u0438 \u041b\u041a \u043d\u0430 \u044d\u0442\u043e\u043c \u0441\u0435\u0440\u0432\u0435\u0440\u0435 \u043d\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043d\u044b.";
        else if (d == null || !d.ok) note = "\u0421\u0430\u0439\u0442 \u0441\u0435\u0439\u0447\u0430\u0441 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d: \u0440\u0430\u043d\u0433, \u043e\u043d\u043b\u0430\u0439\u043d \u0438 \u0434\u0435\u043d\u044c\u0433\u0438 \u041b\u041a \u043d\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u044b. \u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043f\u0440\u043e\u0444\u0438\u043b\u044c \u043f\u043e\u0437\u0436\u0435.";
        else if (stale) note = "\u0421\u0430\u0439\u0442 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d: \u0440\u0430\u043d\u0433 \u0438 \u043e\u043d\u043b\u0430\u0439\u043d \u043d\u0430 "
                + Fmt.time(d.loadedAt, cfg.zone) + ".";
        Proto.str(body, note);

        // the rank
        long tr = System.nanoTime();
        // With the profile off, the empty RankView (R_NONE) is sent.
        RankView v = cfg.enabled ? rank(d, bp, now) : new RankView();
        body.writeByte(v.state);
        Proto.str(body, Fmt.color(v.color) + v.name);
        // The end time goes out only for the active, expired and forever states; the others send 0.
        body.writeLong(v.state == Proto.R_ACTIVE || v.state == Proto.R_EXPIRED || v.state == Proto.R_FOREVER
                ? v.endMs : 0L);
        String until = "", hint = "";
        // Each state gets its own "until" text and hint; R_NONE falls to the default and sends
        // only a hint.
        switch (v.state) {
            case Proto.R_ACTIVE:
                until = "\u0434\u043e " + Fmt.dateTime(v.endMs, cfg.zone, cfg.zoneLabel);
                hint = "\u0420\u0430\u043d\u0433 \u0438\u0437 \u043b\u0438\u0447\u043d\u043e\u0433\u043e \u043a\u0430\u0431\u0438\u043d\u0435\u0442\u0430 \u0441\u0430\u0439\u0442\u0430. \u041a\u043e\u0433\u0434\u0430 \u0432\u0440\u0435\u043c\u044f \u0432\u044b\u0439\u0434\u0435\u0442, \u043a\u0430\u0431\u0438\u043d\u0435\u0442 \u0441\u043d\u0438\u043c\u0435\u0442 \u0435\u0433\u043e \u0441\u0430\u043c \u0432 \u043d\u0430\u0447\u0430\u043b\u0435 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u0433\u043e \u0447\u0430\u0441\u0430.";
                break;
            case Proto.R_EXPIRED:
                until = "\u0437\u0430\u043a\u043e\u043d\u0447\u0438\u043b\u0441\u044f " + Fmt.dateTime(v.endMs, cfg.zone, cfg.zoneLabel);
                hint = "\u0412\u0440\u0435\u043c\u044f \u0440\u0430\u043d\u0433\u0430 \u0432\u044b\u0448\u043b\u043e: \u043a\u0430\u0431\u0438\u043d\u0435\u0442 \u0441\u043d\u0438\u043c\u0430\u0435\u0442 \u0442\u0430\u043a\u0438\u0435 \u0440\u0430\u043d\u0433\u0438 \u0432 \u043d\u0430\u0447\u0430\u043b\u0435 \u043a\u0430\u0436\u0434\u043e\u0433\u043e \u0447\u0430\u0441\u0430.";
                break;
            case Proto.R_FOREVER:
                until = "\u043d\u0430\u0432\u0441\u0435\u0433\u0434\u0430";
                // A forever rank shows the stored end date in its hint only when an end exists.
                hint = v.endMs > 0 ? "\u0412 \u043a\u0430\u0431\u0438\u043d\u0435\u0442\u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u043d \u0434\u043e " + Fmt.date(v.endMs, cfg.zone) + "." : "";
                break;
            case Proto.R_GROUP:
                until = "\u0431\u0435\u0437 \u0441\u0440\u043e\u043a\u0430";
                hint = "\u0413\u0440\u0443\u043f\u043f\u0430 \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435 (\u043d\u0435 \u0438\u0437 \u043a\u0430\u0431\u0438\u043d\u0435\u0442\u0430): " + v.group + ".";
                break;
            case Proto.R_UNKNOWN:
                // The text depends on whether rank() could still name a group while the site was
                // down.
                until = v.name.isEmpty() ? "\u043d\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d: \u0441\u0430\u0439\u0442 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d" : "\u0441\u0440\u043e\u043a \u043d\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d: \u0441\u0430\u0439\u0442 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d";
                hint = "\u0420\u0430\u043d\u0433 \u0445\u0440\u0430\u043d\u0438\u0442\u0441\u044f \u043d\u0430 \u0441\u0430\u0439\u0442\u0435, \u0430 \u0441\u0430\u0439\u0442 \u0441\u0435\u0439\u0447\u0430\u0441 \u043d\u0435 \u043e\u0442\u0432\u0435\u0447\u0430\u0435\u0442. \u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043f\u0440\u043e\u0444\u0438\u043b\u044c \u043f\u043e\u0437\u0436\u0435.";
                break;
            default:
                hint = "\u0420\u0430\u043d\u0433\u0438 \u043f\u043e\u043a\u0443\u043f\u0430\u044e\u0442 \u0438 \u043f\u0440\u043e\u0434\u043b\u0435\u0432\u0430\u044e\u0442 \u0432 \u043b\u0438\u0447\u043d\u043e\u043c \u043a\u0430\u0431\u0438\u043d\u0435\u0442\u0435 \u043d\u0430 \u0441\u0430\u0439\u0442\u0435.";
                break;
        }
        Proto.str(body, until);
        Proto.str(body, hint);
        String prefix = Bk.prefix(bp);
        // The server-side prefix from Bk.prefix is preferred; when it is null or blank after
        // Bk.strip, the cabinet prefix built in rank() is sent.
        if (prefix == null || Bk.strip(prefix).trim().isEmpty()) prefix = v.lkPrefix;
        Proto.str(body, Fmt.color(prefix == null ? "" : prefix));
        // Timing of the rank part goes into db.stats, which status() prints.
        db.stats.add("main: rank + prefix (Vault)", System.nanoTime() - tr, 0L);
        // Without thresholds the bar uses 259200000 ms (3 days) for the warning and 86400000 ms (1
        // day) for red; with them the first and the last entry are used.
        long warn = cfg.thresholds.isEmpty() ? 259200000L : cfg.thresholds.get(0);
        long danger = cfg.thresholds.isEmpty() ? 86400000L : cfg.thresholds.get(cfg.thresholds.size() - 1);
        body.writeLong(warn);   // warn, ms
        body.writeLong(danger); // red under this number, ms
        // The full bar width in ms: barDays 30 gives 30 * 86400000 = 2592000000.
        body.writeLong(cfg.barDays * 86400000L); // the width of the bar, ms
        Proto.str(body, cfg.cabinetUrl);
        Proto.str(body, cfg.moneyWord);

        // the sections
        List<Section> sections = new ArrayList<Section>();
        // Sections come in config order; an id not handled in the switch leaves s null and is
        // skipped.
        for (String id : cfg.sections) {
            Section s = null;
            long ts = System.nanoTime();
            try {
                switch (id) {
                    case "online": s = online(p, d); break;
                    case "money": s = money(p, d); break;
                    case "team": s = team(p); break;
                    case "limits": s = limits(p); break;
                    default: break;
                }
            } catch (RuntimeException e) {
                // A section that throws is logged with the player name and left out; the rest of
                // the page still goes out.
                FineProfile.LOG.warn("FineProfile: section " + id + " of " + me + " failed", e);
            }
            // Timing is recorded even for failed or empty sections, with a row count of 0 when s
            // is null.
            db.stats.add("main: section " + id, System.nanoTime() - ts, s == null ? 0 : s.count);
            // Sections with no rows are not sent, e.g. limits for a player with no boxes, home or
            // mail data.
            if (s != null && s.count > 0) sections.add(s);
        }
        // The section count is a varint, then each section's header and its count before its raw
        // rows.
        Proto.varint(body, sections.size());
        for (Section s : sections) {
            Proto.str(body, s.id);
            Proto.str(body, s.title);
            body.writeByte(s.icon);
            Proto.varint(body, s.count);
            body.writeBytes(s.rows);
        }

        // Proto.pack adds the S_PROFILE opcode to the body before it is sent.
        send(p, Proto.pack(Proto.S_PROFILE, body));
        long spent = System.nanoTime() - t0;
        // Totals for status(): builds, summed nanos and the slowest build.
        buildNanos += spent;
        builds++;
        buildMax = Math.max(buildMax, spent);
    }

    // -- online -------------------------------------------------------------------

    private static String periodLabel(String id) {
        return cfg.rowLabel(id);
    }

    private static String periodSpan(String id) {
        // "day" and "week" have their own texts; every other window id gets the default text.
        switch (id) {
            case "day": return "\u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0435 24 \u0447\u0430\u0441\u0430";
            case "week": return "\u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0435 7 \u0434\u043d\u0435\u0439";
            default: return "\u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0435 30 \u0434\u043d\u0435\u0439";
        }
    }

    /** The place of the player on a board as a sentence for a hint, or empty. */
    private static String placeHint(String board, String me) {
        // Empty when the board does not exist yet or the player is not on it; otherwise the place
        // from the board's places array.
        Tops.Board b = BOARDS.get(board);
        int i = b == null ? -1 : b.find(me);
        return i >= 0 ? " \u041c\u0435\u0441\u0442\u043e \u0432 \u0442\u043e\u043f\u0435: " + b.places[i] + "." : "";
    }

    /** The live value of a window row: what is counted so far plus the
     *  running minute, unless AFK. */
    private static long windowMs(EntityPlayerMP p, String id, long now, boolean afk) {
        // Zero for a player with no track or when periods is null.
        Periods.Track t = periods == null ? null : periods.tracks.get(p.func_110124_au());
        if (t == null) return 0L;
        long v = periods.window(t, id, now);
        // The running stretch is added only while counting, counting is on and the player is not
        // AFK; counted 90 s ago adds 90000 ms, counted 20 minutes ago adds 600000.
        if (t.counted > 0L && t.counted < now && cfg.periods && !afk) {
            v += Math.min(now - t.counted, MAX_GAP);
        }
        return v;
    }

    /** Rows of the windows. A young history never shows a number as if it
     *  covered the whole window: the label says since when. */
    private static void periodRows(Section s, EntityPlayerMP p, long now) {
        String me = p.func_70005_c_();
        // AFK is asked only when skipAfk and counting are both on, so with either off the player
        // is treated as active.
        boolean afk = cfg.skipAfk && cfg.periods && Bk.afk(cfg.afkPlugin, Bk.player(p));
        for (String id : cfg.periodRows) {
            // Window ids produce a row only while counting is on and the periods exist; otherwise
            // the id is skipped without a row.
            if (Periods.isWindow(id)) {
                if (cfg.periods && periods != null) {
                    long ms = windowMs(p, id, now, afk);
                    // A young history is one that started less than the window ago; its row
                    // carries a "since" date in the value and an extra hint sentence.
                    boolean young = periods.young(id, now);
                    String hint = "\u041e\u043d\u043b\u0430\u0439\u043d \u043d\u0430 \u044d\u0442\u043e\u043c \u0441\u0435\u0440\u0432\u0435\u0440\u0435 \u0437\u0430 " + periodSpan(id) + "."
                            + (young ? " \u0421\u0447\u0438\u0442\u0430\u0435\u0442\u0441\u044f \u0441 " + Fmt.dateTime(periods.since, cfg.zone, cfg.zoneLabel)
                                    + ": \u0440\u0430\u043d\u044c\u0448\u0435 \u0434\u0430\u043d\u043d\u044b\u0445 \u043d\u0435\u0442, \u043f\u043e\u044d\u0442\u043e\u043c\u0443 \u043f\u043e\u043a\u0430 \u0437\u0434\u0435\u0441\u044c \u043c\u0435\u043d\u044c\u0448\u0435."
                                    : "")
                            + (afk ? " \u0421\u0435\u0439\u0447\u0430\u0441 \u0432\u044b AFK: \u044d\u0442\u043e \u0432\u0440\u0435\u043c\u044f \u043d\u0435 \u0441\u0447\u0438\u0442\u0430\u0435\u0442\u0441\u044f." : "")
                            + placeHint(id, me);
                    // An AFK player's row is a plain duration because the number is not growing;
                    // otherwise it is marked live.
                    s.row(afk ? Proto.K_DURATION : Proto.K_DURATION_LIVE, periodLabel(id),
                            young ? "\u0441 " + Fmt.dayMonth(periods.since, cfg.zone) : "",
                            ms / 1000L, 0L, hint);
                }
                continue;
            }
            // The wipe row needs wipe on and a known tick count; a negative count from Wipe.ticks
            // means no row.
            if (id.equals("wipe") && cfg.wipe) {
                // This local shadows the static tick counter; the static one is untouched here.
                long ticks = Wipe.ticks(p);
                if (ticks >= 0L) {
                    // Game ticks to seconds at 20 per second: 72000 ticks give 3600 s.
                    s.row(Proto.K_DURATION_LIVE, periodLabel(id), "", ticks / 20L, 0L,
                            "\u0412\u0440\u0435\u043c\u044f \u0432 \u0438\u0433\u0440\u0435 \u0432 \u044d\u0442\u043e\u043c \u043c\u0438\u0440\u0435 (\u0441\u0442\u0430\u0442\u0438\u0441\u0442\u0438\u043a\u0430 \u0438\u0433\u0440\u044b \"\u0421\u044b\u0433\u0440\u0430\u043d\u043e\"): \u0441 \u043d\u0430\u0447\u0430\u043b\u0430 \u0432\u0430\u0439\u043f\u0430."
                            + placeHint("wipe", me));
                }
            }
        }
    }

    /** The online section: the period rows, the site time with what is not
     *  written there yet, the place in the top and the first dates. */
    private static Section online(EntityPlayerMP p, Site.Data d) {
        Section s = new Section("online", "\u041e\u043d\u043b\u0430\u0439\u043d", Proto.I_CLOCK);
        String me = p.func_70005_c_();
        long now = System.currentTimeMillis();
        periodRows(s, p, now);
        // What is counted on the server but has not been written on the site yet:
        // the site gets the row once in 5 minutes.
        long pending = cfg.addPending ? Live.pending(cfg.pendingPlugin, me, p.func_110124_au()) : -1L;
        // Milliseconds to seconds, with negatives clamped: -1 adds 0, 90500 adds 90.
        long add = Math.max(0L, pending) / 1000L;
        String hintTime = "\u0417\u0430 \u0432\u0441\u0451 \u0432\u0440\u0435\u043c\u044f \u043d\u0430 \u044d\u0442\u043e\u043c \u0441\u0435\u0440\u0432\u0435\u0440\u0435 (\u0441\u0430\u0439\u0442). \u0412\u0440\u0435\u043c\u044f \u0441\u0447\u0438\u0442\u0430\u0435\u0442 "
                + cfg.pendingPlugin + ": \u043d\u0430 \u0441\u0430\u0439\u0442 \u043e\u043d\u043e \u043f\u0438\u0448\u0435\u0442\u0441\u044f \u0440\u0430\u0437 \u0432 5 \u043c\u0438\u043d\u0443\u0442"
                + (pending >= 0L ? ", \u0435\u0449\u0451 \u043d\u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u043d\u043d\u043e\u0435 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u043e \u0437\u0434\u0435\u0441\u044c." : ".");
        // With a good reading the site time plus what is still pending is shown, and the
        // all-server total only when the site gave one (total >= 0).
        if (d != null && d.ok) {
            s.row(Proto.K_DURATION_LIVE, cfg.rowLabel("online"), "", d.online + add, 0L, hintTime);
            if (d.total >= 0L) {
                s.row(Proto.K_DURATION_LIVE, "\u041d\u0430 \u0432\u0441\u0435\u0445 \u0441\u0435\u0440\u0432\u0435\u0440\u0430\u0445", "", d.total + add, 0L,
                        "\u0421\u0443\u043c\u043c\u0430 \u043e\u043d\u043b\u0430\u0439\u043d\u0430 \u043d\u0430 \u0432\u0441\u0435\u0445 \u0441\u0435\u0440\u0432\u0435\u0440\u0430\u0445 \u043f\u0440\u043e\u0435\u043a\u0442\u0430.");
            }
            // The place row uses the board made in the last finished tops cycle, with that board's
            // time in the hint.
            Tops.Board b = BOARDS.get("online");
            int i = b == null ? -1 : b.find(me);
            if (i >= 0) {
                s.row(Proto.K_TEXT, "\u041c\u0435\u0441\u0442\u043e \u0432 \u0442\u043e\u043f\u0435", String.valueOf(b.places[i]),
                        0L, 0L, "\u0422\u043e\u043f \u043e\u043d\u043b\u0430\u0439\u043d\u0430 \u0437\u0430 \u0432\u0441\u0451 \u0432\u0440\u0435\u043c\u044f \u043d\u0430 "
                                + Fmt.time(b.updatedAt, cfg.zone) + ".");
            }
        } else if (pending >= 0L) {
            s.row(Proto.K_DURATION_LIVE, "\u0417\u0430 \u044d\u0442\u0443 \u0441\u0435\u0441\u0441\u0438\u044e", "", add, 0L,
                    "\u0421\u0430\u0439\u0442 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d: \u043f\u043e\u043a\u0430\u0437\u0430\u043d\u043e \u0442\u043e\u043b\u044c\u043a\u043e \u0435\u0449\u0451 \u043d\u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u043d\u043d\u043e\u0435 \u0432\u0440\u0435\u043c\u044f.");
        }
        // Only a positive first-played time gives a row.
        long first = Bk.firstPlayed(Bk.player(p));
        if (first > 0L) {
            s.row(Proto.K_TEXT, "\u041f\u0435\u0440\u0432\u044b\u0439 \u0432\u0445\u043e\u0434 \u0441\u044e\u0434\u0430", Fmt.date(first, cfg.zone), 0, 0,
                    "\u041f\u0435\u0440\u0432\u044b\u0439 \u0432\u0445\u043e\u0434 \u043d\u0430 \u044d\u0442\u043e\u0442 \u0441\u0435\u0440\u0432\u0435\u0440.");
        }
        if (d != null && d.ok && d.regDate > 0L) {
            // The site's registration date is in seconds, so it is multiplied by 1000 for
            // Fmt.date.
            s.row(Proto.K_TEXT, "\u041d\u0430 \u043f\u0440\u043e\u0435\u043a\u0442\u0435 \u0441", Fmt.date(d.regDate * 1000L, cfg.zone), 0, 0,
                    "\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f \u043d\u0430 \u0441\u0430\u0439\u0442\u0435.");
        }
        return s;
    }

    // -- money --------------------------------------------------------------------

    /** The money section: the balance on this server with the place in the
     *  top, and the money of the site cabinet. */
    private static Section money(EntityPlayerMP p, Site.Data d) {
        Section s = new Section("money", "\u0414\u0435\u043d\u044c\u0433\u0438", Proto.I_COIN);
        String me = p.func_70005_c_();
        double bal = Bk.balance(me);
        // NaN means no balance is known, so neither the balance row nor the money place is shown.
        if (!Double.isNaN(bal)) {
            String eco = Bk.economyName();
            s.row(Proto.K_COIN, cfg.moneyTitle, Fmt.amount(bal), 0L, 0L,
                    "\u0411\u0430\u043b\u0430\u043d\u0441 \u043d\u0430 \u044d\u0442\u043e\u043c \u0441\u0435\u0440\u0432\u0435\u0440\u0435"
                            + (eco.isEmpty() ? "" : " (" + eco + ")") + ".");
            Tops.Board b = BOARDS.get("money");
            int i = b == null ? -1 : b.find(me);
            if (i >= 0) {
                s.row(Proto.K_TEXT, "\u041c\u0435\u0441\u0442\u043e \u0432 \u0442\u043e\u043f\u0435", String.valueOf(b.places[i]), 0, 0,
                        "\u0422\u043e\u043f \u0444\u0430\u043d\u0438\u043a\u043e\u0432 \u043d\u0430 " + Fmt.time(b.updatedAt, cfg.zone) + ".");
            }
        }
        // The cabinet money row needs a good reading and a non-blank moneyColumn in the config.
        if (d != null && d.ok && !cfg.moneyColumn.trim().isEmpty()) {
            // no user row on the site shows as "0"
            String amount = d.userRow ? Fmt.siteAmount(d.money) : "0";
            // The configured format gets the amount put in place of "{amount}".
            s.row(Proto.K_TEXT, cfg.donateTitle, cfg.donateFormat.replace("{amount}", amount), 0, 0,
                    d.userRow ? "\u0414\u0435\u043d\u044c\u0433\u0438 \u043b\u0438\u0447\u043d\u043e\u0433\u043e \u043a\u0430\u0431\u0438\u043d\u0435\u0442\u0430 \u043d\u0430 \u0441\u0430\u0439\u0442\u0435: \u0438\u043c\u0438 \u043f\u043e\u043a\u0443\u043f\u0430\u044e\u0442 \u0440\u0430\u043d\u0433\u0438."
                            : "\u041d\u0430 \u0441\u0430\u0439\u0442\u0435 \u043d\u0435\u0442 \u0442\u0430\u043a\u043e\u0433\u043e \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f.");
        }
        return s;
    }

    // -- team and limits ----------------------------------------------------------

    /** Roles of the claims as pairs: the key, then the shown name. */
    private static final String[] ROLES = {
            "leader", "\u043b\u0438\u0434\u0435\u0440",
            "officer", "\u043e\u0444\u0438\u0446\u0435\u0440",
            "member", "\u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a",
    };

    /** The team section, from the claims plugin; none without it. */
    private static Section team(EntityPlayerMP p) {
        Map<String, Object> m = Live.claims(p);
        // No claims data means no section; sendProfile skips a null section.
        if (m == null) return null;
        Section s = new Section("team", "\u041a\u043e\u043c\u0430\u043d\u0434\u0430", Proto.I_FLAG);
        // TRUE.equals treats a missing or non-boolean value as false.
        boolean has = Boolean.TRUE.equals(m.get("team"));
        boolean solo = Boolean.TRUE.equals(m.get("solo"));
        if (has && !solo) {
            String tag = str(m.get("tag"));
            // The team color number goes in the first long and 1 in the second; the tag, when
            // present, is added in brackets after the name.
            s.row(Proto.K_TEXT, "\u041a\u043e\u043c\u0430\u043d\u0434\u0430",
                    str(m.get("name")) + (tag.isEmpty() ? "" : " \u00a77[" + tag + "]"), num(m.get("color")), 1L,
                    "\u041b\u0438\u0434\u0435\u0440: " + str(m.get("leader")));
            String role = str(m.get("role"));
            // Keys are matched in pairs against ROLES; an unknown role is shown as it came.
            for (int i = 0; i < ROLES.length; i += 2) {
                if (ROLES[i].equals(role)) role = ROLES[i + 1];
            }
            s.row(Proto.K_TEXT, "\u0420\u043e\u043b\u044c", role, 0L, 0L, "");
            if (m.containsKey("members")) {
                // A bar with members as the value and sizeLimit as the limit; num gives 0 for a
                // missing limit.
                s.row(Proto.K_BAR, "\u0423\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0438", "", num(m.get("members")), num(m.get("sizeLimit")),
                        "\u0421\u043a\u043e\u043b\u044c\u043a\u043e \u0447\u0435\u043b\u043e\u0432\u0435\u043a \u0432 \u043a\u043e\u043c\u0430\u043d\u0434\u0435 \u0438 \u0441\u043a\u043e\u043b\u044c\u043a\u043e \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c.");
            }
        } else {
            s.row(Proto.K_TEXT, "\u041a\u043e\u043c\u0430\u043d\u0434\u0430",
                    solo ? "\u043d\u0435\u0442, \u0441\u0432\u043e\u0439 \u043f\u0440\u0438\u0432\u0430\u0442" : "\u043d\u0435\u0442", 0L, 0L,
                    "\u041a\u043e\u043c\u0430\u043d\u0434\u0430 - \u043e\u0431\u0449\u0438\u0439 \u043f\u0440\u0438\u0432\u0430\u0442: /team create <\u043d\u0430\u0437\u0432\u0430\u043d\u0438\u0435>, \u0432\u043a\u043b\u0430\u0434\u043a\u0430 \"\u041f\u0440\u0438\u0432\u0430\u0442\u044b\".");
        }
        // With chunk data present two bars are shown; without it, a text with the chunk and area
        // limits only.
        if (m.containsKey("chunks")) {
            s.row(Proto.K_BAR, "\u0427\u0430\u043d\u043a\u0438 \u043f\u0440\u0438\u0432\u0430\u0442\u0430", "", num(m.get("chunks")), num(m.get("chunksLimit")),
                    "\u0417\u0430\u043d\u044f\u0442\u043e \u0447\u0430\u043d\u043a\u043e\u0432 \u0438 \u043b\u0438\u043c\u0438\u0442 ("
                            + str(m.get("tierTitle"))
                            + "). \u041b\u0438\u043c\u0438\u0442 \u043a\u043e\u043c\u0430\u043d\u0434\u044b - \u043f\u043e \u043b\u0443\u0447\u0448\u0435\u043c\u0443 \u0440\u0430\u043d\u0433\u0443 \u0435\u0451 \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u043e\u0432.");
            s.row(Proto.K_BAR, "\u0423\u0447\u0430\u0441\u0442\u043a\u0438", "", num(m.get("areas")), num(m.get("areasLimit")),
                    "\u041e\u0442\u0434\u0435\u043b\u044c\u043d\u044b\u0435 \u043a\u0443\u0441\u043a\u0438 \u043f\u0440\u0438\u0432\u0430\u0442\u0430 \u0438 \u0438\u0445 \u043b\u0438\u043c\u0438\u0442.");
        } else {
            s.row(Proto.K_TEXT, "\u041c\u043e\u0436\u043d\u043e \u0437\u0430\u043d\u044f\u0442\u044c",
                    "\u0434\u043e " + num(m.get("chunksLimit")) + " \u0447\u0430\u043d\u043a\u043e\u0432, "
                            + num(m.get("areasLimit")) + " \u0443\u0447\u0430\u0441\u0442\u043a\u043e\u0432", 0L, 0L,
                    "\u041b\u0438\u043c\u0438\u0442 \u0440\u0430\u043d\u0433\u0430 " + str(m.get("tierTitle"))
                            + ". /claim - \u0437\u0430\u043d\u044f\u0442\u044c \u0447\u0430\u043d\u043a, \u0433\u0434\u0435 \u0441\u0442\u043e\u0438\u0442\u0435.");
        }
        // A locked team gets an extra red note row with no label.
        if (Boolean.TRUE.equals(m.get("locked"))) {
            s.row(Proto.K_NOTE, "",
                    "\u00a7c\u041b\u0438\u043c\u0438\u0442 \u043f\u0440\u0435\u0432\u044b\u0448\u0435\u043d: \u0432 \u0447\u0430\u043d\u043a\u0430\u0445 \u043a\u043e\u043c\u0430\u043d\u0434\u044b \u043d\u0435\u043b\u044c\u0437\u044f \u0441\u0442\u0440\u043e\u0438\u0442\u044c, \u043f\u043e\u043a\u0430 \u043b\u0438\u0448\u043d\u0435\u0435 \u043d\u0435 \u043e\u0441\u0432\u043e\u0431\u043e\u0436\u0434\u0435\u043d\u043e.",
                    0L, 0L, "");
        }
        return s;
    }

    /** The limits section: boxes of the day, the home and the mail. */
    private static Section limits(EntityPlayerMP p) {
        Section s = new Section("limits", "\u041b\u0438\u043c\u0438\u0442\u044b", Proto.I_GAUGE);
        // The array as used here: [0] opened today, [1] the daily limit with a negative value
        // meaning no limit, [2] the time until reset passed to Fmt.left.
        long[] boxes = Live.boxes(p);
        if (boxes != null) {
            String reset = "\u041d\u043e\u0432\u044b\u0439 \u0434\u0435\u043d\u044c \u0447\u0435\u0440\u0435\u0437 " + Fmt.left(boxes[2]) + ".";
            if (boxes[1] < 0L) {
                s.row(Proto.K_TEXT, "\u041b\u0430\u0440\u0446\u044b \u0441\u0435\u0433\u043e\u0434\u043d\u044f", "\u0431\u0435\u0437 \u043b\u0438\u043c\u0438\u0442\u0430", 0L, 0L,
                        "\u0423 \u0432\u0430\u0441 \u043f\u0440\u0430\u0432\u043e \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u0442\u044c \u0431\u0435\u0437 \u043b\u0438\u043c\u0438\u0442\u0430.");
            } else {
                s.row(Proto.K_BAR, "\u041b\u0430\u0440\u0446\u044b \u0441\u0435\u0433\u043e\u0434\u043d\u044f", "", boxes[0], boxes[1],
                        "\u041e\u0442\u043a\u0440\u044b\u0442\u043e \u0441\u0435\u0433\u043e\u0434\u043d\u044f \u0438 \u0441\u043a\u043e\u043b\u044c\u043a\u043e \u043c\u043e\u0436\u043d\u043e \u0437\u0430 \u0434\u0435\u043d\u044c. " + reset);
            }
        }
        // Negative means unknown and gives no row; 0 means no home, above 0 means one exists.
        int home = Live.home(p.func_70005_c_());
        if (home >= 0) {
            s.row(Proto.K_TEXT, "\u0414\u043e\u043c", home > 0 ? "\u0435\u0441\u0442\u044c" : "\u043d\u0435 \u0437\u0430\u0434\u0430\u043d", 0L, 0L,
                    home > 0 ? "/home - \u0434\u043e\u043c\u043e\u0439."
                            : "/sethome - \u043f\u043e\u0441\u0442\u0430\u0432\u0438\u0442\u044c \u0434\u043e\u043c \u0442\u0430\u043c, \u0433\u0434\u0435 \u0441\u0442\u043e\u0438\u0442\u0435.");
        }
        // A negative count gives no row; 0 shows a fixed word instead of the number.
        int mail = Live.unreadMail(p.func_70005_c_());
        if (mail >= 0) {
            s.row(Proto.K_TEXT, "\u041d\u043e\u0432\u044b\u0435 \u043f\u0438\u0441\u044c\u043c\u0430", mail == 0 ? "\u043d\u0435\u0442" : String.valueOf(mail), 0L, 0L,
                    "\u041f\u043e\u0447\u0442\u0430 - \u0432\u043e \u0432\u043a\u043b\u0430\u0434\u043a\u0435 \"\u041f\u043e\u0447\u0442\u0430\".");
        }
        return s;
    }

    private static String str(Object o) {
        // Null becomes an empty string so the rows never write null.
        return o == null ? "" : String.valueOf(o);
    }

    private static long num(Object o) {
        // Anything that is not a Number counts as 0; fractions are truncated, so 2.9 gives 2.
        return o instanceof Number ? ((Number) o).longValue() : 0L;
    }

    /** The iConomy classes of the last class loader seen; looked up again
     *  when the loader changes. */
    private static ClassLoader icoLoader;
    /**
     * These five are set together in moneyCopy and dropped together by clearing icoLoader on any
     * failure, so the next cycle looks them all up again.
     */
    private static MethodHandle icoDatabase;       // iConomy.Database
    private static MethodHandle icoType;           // Database.getType()
    private static MethodHandle icoIndices;        // Mini.getIndices()
    private static MethodHandle icoValue;          // Arguments.getValue(String), typed (Object, String)
    private static Field icoLive;                  // Queried.database

    // -- the tops -------------------------------------------------------------------

    private static void sendTops(EntityPlayerMP p) {
        // The tops body order is fixed: version, time, flags, note, next-cycle time, the boards
        // with their rows, then a second list of texts in the same board order.
        long now = System.currentTimeMillis();
        String me = p.func_70005_c_();
        ByteBuf body = Unpooled.buffer();
        body.writeShort(Proto.VERSION);
        body.writeLong(now);
        body.writeInt(flags());
        // No note when tops are on and boards exist; a note while the first cycle is still
        // running; another when tops or the profile are off.
        String note = cfg.enabled && cfg.tops
                ? (BOARDS.isEmpty() ? "\u0422\u043e\u043f\u044b \u0435\u0449\u0451 \u0441\u0447\u0438\u0442\u0430\u044e\u0442\u0441\u044f: \u043e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0447\u0435\u0440\u0435\u0437 \u043c\u0438\u043d\u0443\u0442\u0443." : "")
                : "\u0422\u043e\u043f\u044b \u043d\u0430 \u044d\u0442\u043e\u043c \u0441\u0435\u0440\u0432\u0435\u0440\u0435 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u044b.";
        Proto.str(body, note);
        // The time of the next planned cycle, as set by load() or part().
        body.writeLong(topsNextAt);
        // With the profile or tops off the list is empty, so only the header and note go out.
        List<Tops.Board> list = cfg.enabled && cfg.tops
                ? new ArrayList<Tops.Board>(BOARDS.values()) : new ArrayList<Tops.Board>();
        body.writeByte(list.size());
        // Exclusion is checked by lowercase nick against cfg.exclude.
        boolean excluded = cfg.exclude.contains(me.toLowerCase(Locale.ROOT));
        for (Tops.Board b : list) {
            Proto.str(body, b.id);
            Proto.str(body, b.title);
            body.writeByte(b.unit);
            body.writeLong(b.updatedAt);
            Proto.str(body, b.note);
            // At most topsSize rows per board, fewer when the board is shorter.
            int n = Math.min(cfg.topsSize, b.size());
            Proto.varint(body, n);
            for (int i = 0; i < n; i++) {
                body.writeInt(b.places[i]);
                Proto.str(body, b.names[i]);
                body.writeDouble(b.values[i]);
            }
            int i = b.find(me);
            // The player's own place and value, or 0 and 0.0 when absent, then the full board
            // size.
            body.writeInt(i >= 0 ? b.places[i] : 0);
            body.writeDouble(i >= 0 ? b.values[i] : 0.0);
            body.writeInt(b.size());
            // 1 when excluded (even if found), 0 when on the board, 2 when absent.
            body.writeByte(excluded ? 1 : i >= 0 ? 0 : 2);
        }
        // the texts of the boards follow in the same order
        Proto.varint(body, list.size());
        for (Tops.Board b : list) {
            Proto.str(body, b.info);
            Proto.str(body, absent(b.id));
            String group = cfg.boardGroup.getOrDefault(b.id, "");
            Proto.str(body, group);
            // The online page link goes out only for boards that have a group.
            Proto.str(body, group.isEmpty() ? "" : cfg.onlinePage);
        }
        send(p, Proto.pack(Proto.S_TOPS, body));
    }

    /** Why the player is not on a board. */
    private static String absent(String id) {
        // "online" and "total" share a text; every other id, including window and wipe boards,
        // gets the default.
        switch (id) {
            case "money":
                return "\u0412\u0430\u0441 \u043d\u0435\u0442 \u0432 \u044d\u0442\u043e\u043c \u0442\u043e\u043f\u0435: \u043f\u043e\u043a\u0430 \u043d\u0435\u0442 \u0444\u0430\u043d\u0438\u043a\u043e\u0432.";
            case "online":
            case "total":
                return "\u0412\u0430\u0441 \u043d\u0435\u0442 \u0432 \u044d\u0442\u043e\u043c \u0442\u043e\u043f\u0435: \u043e\u043d\u043b\u0430\u0439\u043d \u0435\u0449\u0451 \u043d\u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u043d.";
            default:
                return "\u0412\u0430\u0441 \u043d\u0435\u0442 \u0432 \u044d\u0442\u043e\u043c \u0442\u043e\u043f\u0435: \u0432\u0430\u0448\u0435 \u0432\u0440\u0435\u043c\u044f \u043f\u043e\u043f\u0430\u0434\u0451\u0442 \u0432 \u043d\u0435\u0433\u043e \u043f\u0440\u0438 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u043c \u043f\u0435\u0440\u0435\u0441\u0447\u0451\u0442\u0435.";
        }
    }

    /** The iConomy accounts copied on the main thread; read later on the db thread. */
    private static final class MoneyCopy {
        /**
         * names and args are parallel: args[i] is the record of names[i].
         */
        String[] names = new String[0];
        /** The iConomy record of each name. */
        Object[] args = new Object[0];
        /** Reads one key of a record. */
        MethodHandle value;
        /**
         * Why the board is empty or partial; it becomes the raw's note in moneyRead.
         */
        String note = "";
    }

    /** Copy the accounts of iConomy (main thread). Only the file databases are read. */
    private static MoneyCopy moneyCopy() {
        MoneyCopy copy = new MoneyCopy();
        // No plugin by that name means an empty copy with a note and no reflection at all.
        Object plugin = Bk.plugin(cfg.moneyPlugin);
        if (plugin == null) {
            copy.note = "\u041d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435 \u043d\u0435\u0442 " + cfg.moneyPlugin + ".";
            moneyInfo = "no " + cfg.moneyPlugin;
            return copy;
        }
        try {
            ClassLoader cl = plugin.getClass().getClassLoader();
            // The handles are tied to the plugin's class loader; a different loader (the plugin
            // loaded again) triggers a fresh lookup.
            if (icoLoader != cl) {
                MethodHandles.Lookup l = MethodHandles.publicLookup();
                // Loaded without initialising, so looking the classes up runs none of their static
                // code.
                Class<?> ico = Class.forName("com.iCo6.iConomy", false, cl);
                Class<?> dbc = Class.forName("com.iCo6.IO.Database", false, cl);
                Class<?> type = Class.forName("com.iCo6.IO.Database$Type", false, cl);
                Class<?> mini = Class.forName("com.iCo6.IO.mini.Mini", false, cl);
                Class<?> args = Class.forName("com.iCo6.IO.mini.Arguments", false, cl);
                Class<?> queried = Class.forName("com.iCo6.system.Queried", false, cl);
                icoDatabase = l.findStaticGetter(ico, "Database", dbc);
                icoType = l.findVirtual(dbc, "getType", MethodType.methodType(type));
                icoIndices = l.findVirtual(mini, "getIndices", MethodType.methodType(LinkedHashMap.class));
                // asType widens the receiver to Object so that moneyRead can call invokeExact with
                // a plain Object record and a String key.
                icoValue = l.findVirtual(args, "getValue", MethodType.methodType(String.class, String.class))
                        .asType(MethodType.methodType(String.class, Object.class, String.class));
                icoLive = queried.getDeclaredField("database");
                // The field is declared in the class and read with get(null) below, so it is made
                // accessible here.
                icoLive.setAccessible(true);
                icoLoader = cl;
            }
            // The (Object) cast fixes the call-site return type for invoke.
            Object database = (Object) icoDatabase.invoke();
            if (database == null) {
                copy.note = cfg.moneyPlugin + " \u0435\u0449\u0451 \u043d\u0435 \u0433\u043e\u0442\u043e\u0432.";
                moneyInfo = "iConomy not ready";
                return copy;
            }
            String type = String.valueOf((Object) icoType.invoke(database)).toLowerCase(Locale.ROOT);
            // Only the three file types are read; any other type name is reported in the note and
            // the log field.
            if (!type.equals("minidb") && !type.equals("inventorydb") && !type.equals("orbdb")) {
                copy.note = "\u0422\u043e\u043f \u0444\u0430\u043d\u0438\u043a\u043e\u0432 \u0435\u0441\u0442\u044c \u0442\u043e\u043b\u044c\u043a\u043e \u0434\u043b\u044f iConomy \u043d\u0430 \u0444\u0430\u0439\u043b\u0435 (minidb), \u0437\u0434\u0435\u0441\u044c "
                        + type + ".";
                moneyInfo = "iConomy " + type + ": not supported";
                return copy;
            }
            // A null value means the accounts are not open yet; the note says the list comes in a
            // later cycle.
            Object live = icoLive.get(null);
            if (live == null) {
                copy.note = cfg.moneyPlugin
                        + " \u0435\u0449\u0451 \u043d\u0435 \u043e\u0442\u043a\u0440\u044b\u043b \u0441\u0447\u0435\u0442\u0430: \u0441\u043f\u0438\u0441\u043e\u043a \u0431\u0443\u0434\u0435\u0442 \u0432 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439 \u0440\u0430\u0437.";
                moneyInfo = "iConomy accounts not opened yet";
                return copy;
            }
            // Keys are taken as account names and values as their records.
            Map<?, ?> accounts = (Map<?, ?>) icoIndices.invoke(live);
            int n = accounts.size();
            int i = 0;
            copy.names = new String[n];
            copy.args = new Object[n];
            for (Map.Entry<?, ?> e : accounts.entrySet()) {
                // Keeps the writes inside arrays sized from the map's size() before the loop.
                if (i == n) break;
                copy.names[i] = String.valueOf(e.getKey());
                copy.args[i] = e.getValue();
                i++;
            }
            copy.value = icoValue;
            moneyInfo = "iConomy " + Bk.version(plugin) + " " + type + ", " + n + " accounts";
            return copy;
        } catch (Throwable e) {
            icoLoader = null;
            copy.note = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c " + cfg.moneyPlugin + ".";
            moneyInfo = "iConomy failed: " + e;
            FineProfile.LOG.warn("FineProfile: the accounts of " + cfg.moneyPlugin + " were not read: " + e);
        }
        return copy;
    }

    /** Read the balances of the copied accounts; hidden accounts (status 1) are skipped. */
    private static Tops.Raw moneyRead(MoneyCopy copy) {
        // Runs on the db thread from the copy made on the main thread; the copy's note is carried
        // over unchanged.
        Tops.Raw raw = new Tops.Raw();
        raw.note = copy.note;
        for (int i = 0; i < copy.names.length; i++) {
            Object args = copy.args[i];
            // A null record is skipped.
            if (args == null) continue;
            try {
                // invokeExact needs exactly (Object, String) returning String, which the asType in
                // moneyCopy gives; accounts whose status is "1" are left out.
                if (!"1".equals((String) copy.value.invokeExact(args, "status"))) {
                    // A balance that is not a number throws NumberFormatException, caught below,
                    // so only that account is dropped.
                    raw.add(copy.names[i], Double.parseDouble((String) copy.value.invokeExact(args, "balance")));
                }
            } catch (Throwable e) {
                // an unreadable account is left out
            }
        }
        return raw;
    }

    /** Lowercase nick to the spelling of the players online. */
    private static Map<String, String> onlineNames() {
        // Lowercase nick to the spelling in use, for online players only.
        Map<String, String> out = new HashMap<String, String>();
        for (EntityPlayerMP p : players()) out.put(p.func_70005_c_().toLowerCase(Locale.ROOT), p.func_70005_c_());
        return out;
    }

    /**
     * Text about the last money copy, shown by status().
     */
    private static String moneyInfo = "";
    private static long moneyNanos;
    /**
     * Profile build totals reset by "status reset".
     */
    private static long buildNanos, builds, buildMax;

    /**
     * Null before the first load and after stop(); every user checks for that.
     */
    private static Periods periods;

    /** One thread for the periods file and the wipe scan. */
    private static ThreadPoolExecutor ioExecutor;

    /** Scans the stats files of the world. */
    private static final Wipe.Scanner WIPE = new Wipe.Scanner();

    /** Ticks of the last wipe scan by UUID. */
    private static Map<UUID, Long> wipeTicks = new HashMap<UUID, Long>();
    /** The stats folder of the world. */
    private static File wipeDir;

    /** Timings of the local work. */
    private static final Db.Stats LOCAL = new Db.Stats();

    /**
     * Wall-clock times of the next periods count and the next file save, each on its own interval.
     */
    private static long countNextAt, saveNextAt;
    /** Raised on every reload; parts of an older tops cycle are dropped. */
    private static int topsGen;
    /**
     * topsNextAt 0 makes the next tick start a cycle if none is running; topsLastAt 0 shows as
     * "not yet".
     */
    private static long topsNextAt, topsLastAt;
    /**
     * True from startTops until part() receives the last answer; load() clears it so a reload
     * cannot leave tops stuck.
     */
    private static boolean topsRunning;

    /** The longest stretch of online counted at once. */
    private static final long MAX_GAP = 600000L;

    /** The copies of the periods and of the wipe of those online, for the IO thread. */
    private static final class Local {
        /**
         * Null when no window board is counted and no wipe board is shown; windowRaw and the wipe
         * code both guard against it.
         */
        List<Periods.Copy> copies;
        final Map<UUID, Long> onlineTicks = new HashMap<UUID, Long>();
        final Map<UUID, String> onlineNames = new HashMap<UUID, String>();
        /**
         * May stay null when UsernameCache cannot be read.
         */
        Map<UUID, String> nameCache;
        /**
         * The history start of the periods at copy time, for the young-window note.
         */
        long sinceMs;
        ZoneId zone;
    }

    private static Local localCopy(Config c, long at) {
        Local l = new Local();
        l.zone = c.zone;
        boolean anyWindow = false;
        // Any board that is a period window needs the copies.
        for (String id : c.boards) anyWindow |= Periods.isWindow(id);
        boolean wipe = c.boards.contains("wipe") && c.wipe;
        // The copies also serve the wipe board, which takes names from them, so wipe alone makes
        // them be copied.
        if (periods != null && (anyWindow && c.periods || wipe)) {
            l.sinceMs = periods.since;
            l.copies = periods.copy(at);
        }
        if (wipe) {
            try {
                // A LinkageError is caught too, so a missing class leaves the name cache null
                // instead of failing the cycle.
                l.nameCache = UsernameCache.getMap();
            } catch (RuntimeException | LinkageError e) {
                // no name cache: names only from the periods and those online
            }
            for (EntityPlayerMP p : players()) {
                l.onlineNames.put(p.func_110124_au(), p.func_70005_c_());
                // Only positive tick counts are kept; they later override what the stats files
                // say.
                long ticks = Wipe.ticks(p);
                if (ticks > 0L) l.onlineTicks.put(p.func_110124_au(), ticks);
            }
        }
        return l;
    }

    /** The seconds of one window for everyone in the copies, the running minute included. */
    private static Tops.Raw windowRaw(Local l, String id, long at) {
        Tops.Raw raw = new Tops.Raw();
        // One Clock for the whole board, so every copy is measured against the same instant.
        Periods.Clock k = new Periods.Clock(at, l.zone);
        for (Periods.Copy c : l.copies) {
            long v = Periods.window(c, id, k);
            // The running stretch is capped at MAX_GAP, as in windowMs.
            if (c.counted > 0L && c.counted < at) v += Math.min(at - c.counted, MAX_GAP);
            // Under one second or without a name the player is left out; 1500 ms gives 1 s.
            if (v >= 1000L && c.name != null && !c.name.isEmpty()) raw.add(c.name, v / 1000L);
        }
        return raw;
    }

    /** Start a tops cycle: copies on the main thread, the site boards and the
     *  money board on the db thread, the periods and wipe boards on the IO
     *  thread. {@link #part} joins the two answers. */
    private static void startTops() {
        // Set first so the tick does not start a second cycle while this one runs.
        topsRunning = true;
        final long at = System.currentTimeMillis();
        final Config c = cfg;
        final Db d = db;
        // The Round keeps the current generation; part() ignores it after a reload.
        final Round round = new Round(topsGen, at);
        // main thread: the money accounts and the spelling of the nicks online
        long t0 = System.nanoTime();
        // The money accounts are copied only when a money board is configured; the copy is read
        // later on the db thread.
        final MoneyCopy money = c.boards.contains("money") ? moneyCopy() : null;
        final Map<String, String> online = onlineNames();
        moneyNanos = System.nanoTime() - t0;
        if (money != null) d.stats.add("money copy (main thread)", moneyNanos, money.names.length);
        // main thread: copies of the periods and the wipe of those online
        long l0 = System.nanoTime();
        // Copies are taken here so the IO thread never reads the live tracks.
        Local local = localCopy(c, at);
        long tracks = periods == null ? 0 : periods.tracks.size();
        LOCAL.add("boards copy of periods + wipe of those online (main thread)", System.nanoTime() - l0, tracks);
        // Looked up again if load() ran before the world existed.
        if (wipeDir == null) wipeDir = Wipe.dir(c.statsDir);
        final File statsDir = wipeDir;
        // db thread: the site tables and the money board
        Runnable site = () -> {
            Map<String, Tops.Raw> raws = new HashMap<String, Tops.Raw>();
            for (String id : c.boards) {
                // Only "online" and "total" are read from site tables here.
                if (!id.equals("online") && !id.equals("total")) continue;
                String col = id.equals("online") ? c.onlineColumn : c.totalColumn;
                // With the site not configured or a blank column, no entry is put, so the board
                // becomes an empty one with a note below; a null from Site.times means a failure.
                if (c.configured() && !col.trim().isEmpty()) raws.put(id, Site.times(d, c, col.trim()));
            }
            // the spelling of the nicks for the money board: those online and the site tables
            Map<String, String> realNames = null;
            if (money != null) {
                long n0 = System.nanoTime();
                realNames = new HashMap<String, String>(online);
                for (Tops.Raw raw : raws.values()) {
                    if (raw == null) continue;
                    // putIfAbsent keeps the online spelling over the site's when both exist.
                    for (int i = 0; i < raw.size; i++) realNames.putIfAbsent(raw.names[i].toLowerCase(Locale.ROOT), raw.names[i]);
                }
                d.stats.add("nick spelling map (db thread)", System.nanoTime() - n0, realNames.size());
            }
            Map<String, Tops.Board> made = new LinkedHashMap<String, Tops.Board>();
            for (String id : c.boards) {
                // Ids that Tops.site rejects are left to the IO part.
                if (!Tops.site(id)) continue; // periods and wipe: IO thread
                String title = c.boardTitles.getOrDefault(id, id);
                Tops.Board b = null;
                if (id.equals("money")) {
                    long r0 = System.nanoTime();
                    Tops.Raw raw = moneyRead(money);
                    d.stats.add("money read (db thread)", System.nanoTime() - r0, raw.size);
                    b = Tops.Board.build(id, title, Tops.unit(id), raw, c.exclude, realNames, at);
                } else if (!raws.containsKey(id)) {
                    // No raw for this id means "not configured here", so an empty board with a
                    // note is made.
                    b = Tops.Board.empty(id, title, Tops.unit(id), "\u041e\u043d\u043b\u0430\u0439\u043d \u043d\u0430 \u044d\u0442\u043e\u043c \u0441\u0435\u0440\u0432\u0435\u0440\u0435 \u043d\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043d.");
                } else if (raws.get(id) != null) {
                    b = Tops.Board.build(id, title, Tops.unit(id), raws.get(id), c.exclude, null, at);
                }
                if (b != null) d.stats.add("board build " + id, b.buildNanos, b.size());
                // Null entries are kept on purpose: part() tells a failed board (key present,
                // null) from one not made (key absent).
                made.put(id, b); // null: the site failed
            }
            TASKS.add(() -> part(round, made, null));
        };
        // IO thread: the windows from the copies and the wipe from the stats files
        Runnable loc = () -> {
            Map<String, Tops.Board> made = new LinkedHashMap<String, Tops.Board>();
            Map<UUID, Long> all = null;
            for (String id : c.boards) {
                String title = c.boardTitles.getOrDefault(id, id);
                Tops.Board b = null;
                // Window boards come from the copies; with counting off or no copies the board is
                // empty with a note.
                if (Periods.isWindow(id)) {
                    if (c.periods && local.copies != null) {
                        long w0 = System.nanoTime();
                        Tops.Raw raw = windowRaw(local, id, at);
                        LOCAL.add("window " + id + " of the copies (io thread)", System.nanoTime() - w0, local.copies.size());
                        b = Tops.Board.build(id, title, Proto.U_SECONDS, raw, c.exclude, null, at);
                        // A history shorter than the window gets an info text naming when counting
                        // began.
                        if (at - local.sinceMs < Periods.length(id)) {
                            b.info = "\u041e\u043d\u043b\u0430\u0439\u043d \u0441\u0447\u0438\u0442\u0430\u0435\u0442\u0441\u044f \u0441 " + Fmt.dateTime(local.sinceMs, c.zone, c.zoneLabel)
                                    + ": \u0434\u0430\u043d\u043d\u044b\u0445 \u043f\u043e\u043a\u0430 \u043c\u0435\u043d\u044c\u0448\u0435, \u0447\u0435\u043c \u0437\u0430 " + c.sortLabels.getOrDefault(id, id) + ".";
                        }
                    } else {
                        b = Tops.Board.empty(id, title, Proto.U_SECONDS, "\u0421\u0447\u0451\u0442 \u043e\u043d\u043b\u0430\u0439\u043d\u0430 \u0437\u0430 \u043f\u0435\u0440\u0438\u043e\u0434\u044b \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d.");
                    }
                } else if (id.equals("wipe")) {
                    if (!c.wipe) {
                        b = Tops.Board.empty(id, title, Proto.U_SECONDS, "\u0412\u0440\u0435\u043c\u044f \u044d\u0442\u043e\u0433\u043e \u043c\u0438\u0440\u0430 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u043e.");
                    } else {
                        Map<UUID, Long> files = WIPE.scan(statsDir);
                        LOCAL.add("wipe scan of the stats files (io thread)", WIPE.lastNanos, WIPE.lastFiles);
                        // the files, with the live ticks of those online on top
                        all = new HashMap<UUID, Long>(files);
                        all.putAll(local.onlineTicks);
                        // Names come from online players, then from the copies where missing, then
                        // from the name cache.
                        Map<UUID, String> names = new HashMap<UUID, String>(local.onlineNames);
                        if (local.copies != null) {
                            for (Periods.Copy pc : local.copies) {
                                if (pc.name != null && !pc.name.isEmpty()) names.putIfAbsent(pc.id, pc.name);
                            }
                        }
                        // one row per nick: of two UUIDs with the same nick the larger time stays
                        Map<String, Integer> byNick = new HashMap<String, Integer>();
                        Tops.Raw raw = new Tops.Raw();
                        int unnamed = 0;
                        for (Map.Entry<UUID, Long> e : all.entrySet()) {
                            String name = names.get(e.getKey());
                            if (name == null && local.nameCache != null) name = local.nameCache.get(e.getKey());
                            // UUIDs without a known name are counted and left out.
                            if (name == null || name.isEmpty()) {
                                unnamed++;
                                continue;
                            }
                            // The division is on longs before the conversion, so 39 ticks give 1.0
                            // s.
                            double v = e.getValue() / 20L;
                            Integer prior = byNick.get(name.toLowerCase(Locale.ROOT));
                            if (prior == null) {
                                byNick.put(name.toLowerCase(Locale.ROOT), raw.size);
                                raw.add(name, v);
                            } else if (v > raw.values[prior]) {
                                raw.values[prior] = v;
                            }
                        }
                        if (unnamed > 0) LOCAL.add("wipe files without a known nick", 0, unnamed);
                        b = Tops.Board.build(id, title, Proto.U_SECONDS, raw, c.exclude, null, at);
                    }
                }
                // Site boards pass through this loop with b null and are not put, so this part
                // never overwrites what the db part made.
                if (b != null) {
                    LOCAL.add("board build " + id + " (io thread)", b.buildNanos, b.size());
                    made.put(id, b);
                }
            }
            // The merged tick map goes to part(), which keeps it for localShow; it stays null when
            // the wipe board was not scanned.
            final Map<UUID, Long> wipe = all;
            TASKS.add(() -> part(round, made, wipe));
        };
        // a part that could not be queued answers at once: its site boards failed
        if (!d.submit(site)) {
            Map<String, Tops.Board> none = new HashMap<String, Tops.Board>();
            for (String id : c.boards) if (Tops.site(id)) none.put(id, null);
            part(round, none, null);
        }
        // If the IO part cannot be queued, an empty map is reported, so those boards keep their
        // old versions.
        if (!ioSubmit(loc)) part(round, new HashMap<String, Tops.Board>(), null);
    }

    /** One tops cycle: the boards made so far and the parts still running. */
    private static final class Round {
        final int gen;
        final long at;
        final Map<String, Tops.Board> made = new HashMap<String, Tops.Board>();
        Map<UUID, Long> wipe;
        /**
         * Two parts answer per cycle: the db part and the IO part.
         */
        int left = 2;
        Round(int gen, long at) { this.gen = gen; this.at = at; }
    }

    /** One part of a tops cycle is back; the last one replaces the boards. */
    private static void part(Round round, Map<String, Tops.Board> made, Map<UUID, Long> wipe) {
        // A cycle started before a reload is dropped; its boards never replace the new state.
        if (round.gen != topsGen) return; // a reload came in the middle of the cycle
        round.made.putAll(made);
        if (wipe != null) round.wipe = wipe;
        // The first answer only stores its boards; e.g. left goes 2 to 1 and returns, and the
        // second answer takes it to 0 and goes on.
        if (--round.left > 0) return;
        topsRunning = false;
        long now = System.currentTimeMillis();
        topsLastAt = now;
        // The next cycle is timed from when this one finished, not from when it started.
        topsNextAt = now + cfg.topsMinutes * 60000L;
        // The wipe ticks are replaced only when the IO part scanned the files.
        if (round.wipe != null) wipeTicks = round.wipe;
        // a board that was not made keeps the old one; a failed site board keeps the old one with a note
        Map<String, Tops.Board> next = new LinkedHashMap<String, Tops.Board>();
        // Only ids still in the config are kept, in config order; a board removed from the config
        // disappears.
        for (String id : cfg.boards) {
            // Not made in this cycle: the old board stays as it was.
            if (!round.made.containsKey(id)) {
                Tops.Board old = BOARDS.get(id);
                if (old != null) next.put(id, old);
            } else {
                Tops.Board b = round.made.get(id);
                // Made as null means the site failed: the old board is kept with a note carrying
                // its time, or an empty one with a note when there was none.
                if (b == null) {
                    Tops.Board old = BOARDS.get(id);
                    String note = "\u0421\u0430\u0439\u0442 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d: "
                            + (old != null && old.updatedAt > 0 ? "\u0441\u043f\u0438\u0441\u043e\u043a \u043d\u0430 " + Fmt.time(old.updatedAt, cfg.zone) + "." : "\u0441\u043f\u0438\u0441\u043a\u0430 \u043f\u043e\u043a\u0430 \u043d\u0435\u0442.");
                    b = old != null ? old.withNote(note) : Tops.Board.empty(id, cfg.boardTitles.getOrDefault(id, id), Tops.unit(id), note);
                }
                next.put(id, b);
            }
        }
        BOARDS.clear();
        BOARDS.putAll(next);
    }

    // --- the reminders -----------------------------------------------------------

    /**
     * Remind the player if the rank is running out and a threshold is due.
     * Only the cached site data is looked at; an old reading is read again
     * first.
     *
     * @param join the check after the login.
     */
    private static void checkReminder(EntityPlayerMP p, boolean join) {
        // No reminders without the option, thresholds and a configured site.
        if (!cfg.reminders || cfg.thresholds.isEmpty() || !cfg.configured()) return;
        // Only the cache is looked at; a player without a good reading gets no reminder now.
        Site.Data d = CACHE.get(p.func_70005_c_().toLowerCase(Locale.ROOT));
        if (d == null || !d.ok) return;
        long now = System.currentTimeMillis();
        // A null bp means no group, so only site ranks can qualify.
        RankView v = rank(d, null, now);
        // Only a running rank with an end gets a reminder; forever, ended, group and
        // unknown ranks do not.
        if (v.state != Proto.R_ACTIVE) return;

        // Asks the reminder store which threshold is due for this end time and the ms left; a join
        // with remindEveryJoin forces the check, and 0 means none.
        long stage = reminders.due(p.func_70005_c_(), v.endMs / 1000L, v.endMs - now, cfg.thresholds,
                join && cfg.remindEveryJoin);
        if (stage == 0L) return;

        // an old reading: the rank may have been extended, read the site and check again
        if (now - d.loadedAt > cfg.ttlSeconds * 1000L && db.mayTry()) {
            final UUID id = p.func_110124_au();
            withSite(p.func_70005_c_(), true, fresh -> {
                EntityPlayerMP pl = player(id);
                // The check repeats only with a newer good reading; when the read fails, loaded()
                // hands back the same old reading, so loadedAt is not newer and no reminder is
                // sent this round.
                if (pl != null && fresh != null && fresh.ok && fresh.loadedAt > d.loadedAt) {
                    checkReminder(pl, join);
                }
            });
            return;
        }
        remind(p, v, stage, now);
    }

    /** Remind with a FineNotifications card, else in the chat, and mark the threshold. */
    private static void remind(EntityPlayerMP p, RankView v, long stage, long now) {
        // May be null; the card id and the hello link then both go unused.
        Session s = SESSIONS.get(p.func_110124_au());
        String left = Fmt.left(v.endMs - now);
        String when = Fmt.dateTime(v.endMs, cfg.zone, cfg.zoneLabel);
        String how;
        if (NOTES.supports(p)) {
            Map<String, String> opt = new HashMap<String, String>();
            if (!cfg.cardIcon.trim().isEmpty()) opt.put("icon", cfg.cardIcon.trim());
            opt.put("yes", "\u041f\u0440\u043e\u0444\u0438\u043b\u044c");
            opt.put("no", "\u041e\u043a");
            opt.put("tag", "rank");
            final UUID id = p.func_110124_au();
            String text = "\u0420\u0430\u043d\u0433 " + v.color + v.name + "&f \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u0442\u0441\u044f \u0447\u0435\u0440\u0435\u0437 &e" + left
                    + "&f\n&7\u0434\u043e " + when + ". \u041f\u0440\u043e\u0434\u043b\u0438\u0442\u044c - \u0432 \u043b\u0438\u0447\u043d\u043e\u043c \u043a\u0430\u0431\u0438\u043d\u0435\u0442\u0435 \u043d\u0430 \u0441\u0430\u0439\u0442\u0435.";
            // The card's answer finds the player again by UUID and opens the profile window; a
            // returned 0 means the card was refused.
            int card = NOTES.ask(p, "\u0420\u0430\u043d\u0433", text, cfg.cardSeconds, () -> {
                EntityPlayerMP pl = player(id);
                if (pl != null) open(pl, Proto.W_PROFILE); // the answer opens the profile
            }, null, null, opt);
            // Kept so onLogout can cancel a card still open.
            if (s != null) s.card = card;
            how = card != 0 ? "card" : "card refused";
        } else if (cfg.chatFallback) {
            IChatComponent c = new ChatComponentText(Fmt.color("&e[\u0420\u0430\u043d\u0433] &f\u0420\u0430\u043d\u0433 " + v.color + v.name
                    + "&f \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u0442\u0441\u044f \u0447\u0435\u0440\u0435\u0437 &e" + left + "&f (\u0434\u043e " + when + "). "));
            // The profile link runs a command and is added only for clients that sent C_HELLO.
            if (s != null && s.hello) {
                ChatComponentText link = new ChatComponentText(Fmt.color("&b[\u041f\u0440\u043e\u0444\u0438\u043b\u044c]"));
                link.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/profilemenu"));
                link.func_150256_b().func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new ChatComponentText("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043f\u0440\u043e\u0444\u0438\u043b\u044c")));
                c.func_150257_a(link);
                c.func_150257_a(new ChatComponentText(" "));
            }
            // The cabinet link is added only for a non-blank URL.
            if (!cfg.cabinetUrl.trim().isEmpty()) {
                ChatComponentText link = new ChatComponentText(Fmt.color("&b[\u041f\u0440\u043e\u0434\u043b\u0438\u0442\u044c \u043d\u0430 \u0441\u0430\u0439\u0442\u0435]"));
                link.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.OPEN_URL, cfg.cabinetUrl.trim()));
                link.func_150256_b().func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new ChatComponentText(cfg.cabinetUrl.trim())));
                c.func_150257_a(link);
            }
            p.func_145747_a(c);
            how = "chat";
        } else {
            // no cards and no chat: nothing is shown, the threshold is still marked
            how = "nothing (no cards, chat off)";
        }
        // The threshold is marked and saved whatever was shown, so the same threshold is not
        // retried every minute.
        reminders.mark(p.func_70005_c_(), v.endMs / 1000L, stage);
        reminders.save(now / 1000L);
        FineProfile.LOG.info("FineProfile: reminded " + p.func_70005_c_() + ": rank " + v.name
                + " ends in " + left + " (threshold " + Fmt.left(stage) + ", " + how + ")");
    }

    // --- the ticks ---------------------------------------------------------------

    /** Joins that have not been checked yet and had time for it. */
    private static void joinChecks(long now) {
        // Works on a snapshot of the values; sessions already checked are skipped.
        for (Session s : new ArrayList<Session>(SESSIONS.values())) {
            if (s.joinDone) continue;
            long since = now - s.joinAt;
            // No check until joinDelaySeconds have passed since the Session was made.
            if (since < cfg.joinDelaySeconds * 1000L) continue;
            EntityPlayerMP p = player(s.id);
            if (p == null) continue;
            // wait up to 30 s for the site reading after the join,
            // and up to 15 s for the client of the cards
            Site.Data d = CACHE.get(s.name.toLowerCase(Locale.ROOT));
            // Ready means a reading loaded at most one second before the join, e.g. the forced
            // read started by onLogin.
            boolean ready = d != null && d.loadedAt >= s.joinAt - 1000L;
            boolean cards = NOTES.supports(p);
            // Waits up to 30 s for that reading; after that it checks with whatever is cached.
            if (!ready && since < 30000L) continue;
            // Waits up to 15 s for the client to support cards when cards exist on the server, so
            // a slow client is not sent a chat line.
            if (!cards && NOTES.available() && since < 15000L) continue;
            // Marked before the check, so each session gets exactly one join check even if it
            // finds nothing due.
            s.joinDone = true;
            checkReminder(p, true);
        }
    }

    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so this work happens once per tick.
        if (event.phase != TickEvent.Phase.END || !started) return;
        ticks++;
        // at most 256 handed-back tasks a tick; the rest waits for the next one
        Runnable task;
        // At most 256 queued tasks a tick; a burst of answers spreads over several ticks instead
        // of stalling one.
        for (int i = 0; i < 256 && (task = TASKS.poll()) != null; i++) {
            try {
                task.run();
            } catch (RuntimeException ex) {
                FineProfile.LOG.warn("FineProfile: a request failed", ex);
            }
        }
        // With the profile off, queued answers still run but no timers do.
        if (!cfg.enabled) return;
        long now = System.currentTimeMillis();
        try {
            // reminders about the rank
            if (ticks % 10 == 0) joinChecks(now);
            // Every 1200 ticks, one minute at 20 ticks per second: reminders for checked sessions,
            // cache eviction and a save of the marks.
            if (ticks % 1200 == 0) {
                for (Session s : new ArrayList<Session>(SESSIONS.values())) {
                    EntityPlayerMP p = s.joinDone ? player(s.id) : null;
                    if (p != null) checkReminder(p, false);
                }
                evict(now);
                reminders.save(now / 1000L);
            }
            // tops: on their own clock
            if (cfg.tops && !topsRunning && now >= topsNextAt) startTops();
            // periods: the count and the save, each on its own clock
            if (periods != null && now >= countNextAt) {
                // The next time is set before counting, so a failing count is not retried on every
                // tick.
                countNextAt = now + cfg.countSeconds * 1000L;
                if (cfg.periods) count(now);
            }
            if (periods != null && now >= saveNextAt) {
                saveNextAt = now + cfg.saveSeconds * 1000L;
                // Saving also runs with counting off, so the file still gets written on its
                // interval.
                saveAsync(now);
            }
        } catch (RuntimeException ex) {
            FineProfile.LOG.warn("FineProfile: the timers failed", ex);
        }
    }

    /** Add the time since the last count to everyone online, AFK aside. */
    private static void count(long now) {
        // Runs on the tick; n counts players whose time was advanced, not new tracks.
        long t0 = System.nanoTime();
        int n = 0;
        for (EntityPlayerMP p : players()) {
            Periods.Track t = periods.track(p.func_110124_au(), p.func_70005_c_());
            // A track not counting, or with a start in the future, starts now without adding time.
            if (t.counted <= 0L || t.counted > now) { // a new track starts counting now
                t.counted = now;
                continue;
            }
            // An AFK player gets nothing added, but counted still moves to now below, so the AFK
            // time is lost rather than added later.
            if (!cfg.skipAfk || !Bk.afk(cfg.afkPlugin, Bk.player(p))) {
                // The added stretch starts at most MAX_GAP back: counted 15 minutes ago adds only
                // 10.
                periods.add(t, Math.max(t.counted, now - MAX_GAP), now);
            }
            t.counted = now;
            n++;
        }
        LOCAL.add("periods count (main thread)", System.nanoTime() - t0, n);
    }

    /** Write the periods to a file: copy on the main thread, write on the IO thread. */
    private static void saveAsync(long now) {
        long t0 = System.nanoTime();
        // The copy is made here so the IO thread writes a fixed view while counting goes on.
        final List<Periods.Copy> copies = periods.copy(now);
        LOCAL.add("periods copy for the file (main thread)", System.nanoTime() - t0, copies.size());
        // The object is captured so the write still works after stop() sets the field to null.
        final Periods p = periods;
        final long since = p.since;
        boolean ok = ioSubmit(() -> {
            p.write(copies, since, now);
            LOCAL.add("periods file write (io thread)", p.saveNanos, p.saveBytes);
        });
        // A full queue only logs; the next attempt comes after saveSeconds because saveNextAt
        // already moved.
        if (!ok) FineProfile.LOG.warn("FineProfile: the IO thread is busy, the periods are written next time");
    }

    /** Drop the cache of those who have not been online for a long time. */
    private static void evict(long now) {
        Map<String, Boolean> on = new HashMap<String, Boolean>();
        for (EntityPlayerMP p : players()) on.put(p.func_70005_c_().toLowerCase(Locale.ROOT), true);
        Iterator<Map.Entry<String, Site.Data>> it = CACHE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Site.Data> e = it.next();
            // Kept while online or younger than keepOfflineMinutes: with 30, an offline reading
            // older than 1800000 ms goes.
            if (!on.containsKey(e.getKey()) && now - e.getValue().loadedAt > cfg.keepOfflineMinutes * 60000L) {
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!started || !(event.player instanceof EntityPlayerMP)) return;
        EntityPlayerMP p = (EntityPlayerMP) event.player;
        // Replaces any Session a packet created first, so joinAt is the login time.
        SESSIONS.put(p.func_110124_au(), new Session(p));
        // Counting starts at login only with counting on; otherwise the track is not touched.
        if (periods != null && cfg.enabled && cfg.periods) {
            // the online time is counted from the login
            periods.track(p.func_110124_au(), p.func_70005_c_()).counted = System.currentTimeMillis();
        }
        // read the site at the login, for the profile and the reminder
        if (cfg.enabled && cfg.configured()) withSite(p.func_70005_c_(), true, d -> { });
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!started) return;
        // Removing the Session also ends its throttles and hello state.
        Session s = SESSIONS.remove(event.player.func_110124_au());
        // A card still open is cancelled so it does not outlive the player.
        if (s != null && s.card != 0) NOTES.cancel(s.card);
        Periods.Track t = periods == null ? null : periods.tracks.get(event.player.func_110124_au());
        // Only a counting track gets its last stretch; counted is reset in every case so the next
        // login starts fresh.
        if (t != null && t.counted > 0L) {
            long now = System.currentTimeMillis();
            if (cfg.enabled && cfg.periods && t.counted < now) {
                // the time since the last count, unless AFK
                if (!cfg.skipAfk || !Bk.afk(cfg.afkPlugin, Bk.player(event.player.func_70005_c_()))) {
                    periods.add(t, Math.max(t.counted, now - MAX_GAP), now);
                }
            }
            t.counted = 0L;
        }
    }

    // --- status and bench ----------------------------------------------------------

    private static String status() {
        // One line for the admin, reading every part of the state; with the site down it also
        // tells how long until the next try.
        long now = System.currentTimeMillis();
        int clients = 0;
        for (Session s : SESSIONS.values()) if (s.hello) clients++;
        StringBuilder b = new StringBuilder();
        b.append(cfg.enabled ? "on" : "off").append("; site ");
        if (!cfg.configured()) b.append("not configured");
        else if (db.up) b.append("up (last ok ").append((now - db.lastOkAt) / 1000L).append(" s ago)");
        else {
            b.append("down").append(db.lastError.isEmpty() ? "" : ": " + db.lastError);
            // Rounded up to whole seconds: 1500 ms left shows as 2 s.
            if (db.downUntil > now) b.append(", next try in ").append((db.downUntil - now + 999L) / 1000L).append(" s");
        }
        b.append(", queue ").append(db.queued()).append("; cache ").append(CACHE.size())
         .append(" players; clients ").append(clients);
        b.append("; tops ");
        if (!cfg.tops) {
            b.append("off");
        } else {
            b.append(topsLastAt == 0 ? "not yet" : "at " + Fmt.time(topsLastAt, cfg.zone))
             .append(", next in ").append(Math.max(0L, (topsNextAt - now) / 1000L)).append(" s");
            for (Tops.Board t : BOARDS.values()) {
                b.append(", ").append(t.id).append(' ').append(t.size()).append(t.note.isEmpty() ? "" : " (" + t.note + ")");
            }
            b.append(", money from ").append(moneyInfo.isEmpty() ? "-" : moneyInfo)
             .append(" in ").append(Db.Stats.ms(moneyNanos));
        }
        b.append("; profile build (main thread) ").append(builds).append("x avg ")
         .append(Db.Stats.ms(buildNanos / Math.max(1, builds))).append(" max ").append(Db.Stats.ms(buildMax));
        b.append("; queries: ").append(db.stats.text());
        b.append("; reminders kept ").append(reminders.size());
        b.append("; periods ");
        if (periods == null) b.append("-");
        else b.append(cfg.periods ? "on" : "off").append(", ").append(periods.tracks.size()).append(" players")
              .append(", since ").append(Fmt.dateTime(periods.since, cfg.zone, cfg.zoneLabel))
              .append(", file ").append(periods.savedAt == 0L ? "not written yet"
                      : "written " + (now - periods.savedAt) / 1000L + " s ago, " + periods.saveBytes + " bytes")
              .append(periods.saveError.isEmpty() ? "" : ", FAILED: " + periods.saveError);
        b.append("; wipe ").append(cfg.wipe
                ? (wipeDir == null ? "no dir" : wipeDir.getPath())
                        + ": last scan " + WIPE.lastFiles + " files, " + WIPE.lastRead + " read, "
                        + WIPE.lastBroken + " cut, " + Db.Stats.ms(WIPE.lastNanos) : "off");
        b.append("; local: ").append(LOCAL.text());
        return b.toString();
    }

    /** Bench: read N profiles from the site and report the time.
     *  Only with the system property fineprofile.bench. */
    private static void loadTest(final ICommandSender sender, String count) {
        // Only when the JVM was started with -Dfineprofile.bench=true.
        if (!Boolean.getBoolean("fineprofile.bench")) {
            AdminCommand.say(sender, "FineProfile: load is for the bench only");
            return;
        }
        int n;
        try {
            // Clamped to 1..5000; a count that is not a number gives 100.
            n = Math.max(1, Math.min(5000, Integer.parseInt(count)));
        } catch (NumberFormatException e) {
            n = 100;
        }
        // names from the online board, else made-up ones
        Tops.Board b = BOARDS.get("online");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            // Names come from the last online board when it has rows, picked by an index formula
            // that wraps with the board size; otherwise made-up names numbered from 1.
            names.add(b != null && b.size() > 0
                    ? b.names[(i * 7919) % b.size()]
                    : "Player" + String.format(Locale.ROOT, "%05d", i + 1));
        }
        final Db d = db;
        final Config c = cfg;
        final long t0 = System.nanoTime();
        final AtomicInteger left = new AtomicInteger(n);
        final AtomicLong worst = new AtomicLong();
        final AtomicInteger failed = new AtomicInteger();
        final int total = n;
        for (String name : names) {
            // Each read runs on the db side and updates the shared atomics; the one that brings
            // left to 0 queues the report for the tick.
            boolean queued = d.submit(() -> {
                long a = System.nanoTime();
                Site.Data r = Site.load(d, c, name);
                worst.accumulateAndGet(System.nanoTime() - a, Math::max);
                if (!r.ok) failed.incrementAndGet();
                if (left.decrementAndGet() == 0) {
                    long spent = System.nanoTime() - t0;
                    TASKS.add(() -> AdminCommand.say(sender, "FineProfile: load " + total + " profiles (2 lookups each) in "
                            + Db.Stats.ms(spent) + ", " + Db.Stats.ms(spent / total) + " a profile, slowest "
                            + Db.Stats.ms(worst.get()) + ", failed " + failed.get()));
                }
            });
            // A refused submit counts as failed and lowers left, so the total still reaches 0 when
            // later reads finish.
            if (!queued) {
                failed.incrementAndGet();
                left.decrementAndGet();
            }
        }
    }

    /** Bench: build the profile page of an online player N times on the main
     *  thread, from the cached site data. */
    private static void buildTest(final ICommandSender sender, String count, String who) {
        if (!Boolean.getBoolean("fineprofile.bench")) {
            AdminCommand.say(sender, "FineProfile: build is for the bench only");
            return;
        }
        // The target must be online; its cached reading, maybe null, is used as it is.
        EntityPlayerMP p = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(who);
        if (p == null) {
            AdminCommand.say(sender, "FineProfile: no such player online");
            return;
        }
        int n;
        try {
            // Clamped to 1..1000, 100 when not a number.
            n = Math.max(1, Math.min(1000, Integer.parseInt(count)));
        } catch (NumberFormatException e) {
            n = 100;
        }
        Site.Data d = CACHE.get(p.func_70005_c_().toLowerCase(Locale.ROOT));
        long min = Long.MAX_VALUE, max = 0L, sum = 0L;
        for (int i = 0; i < n; i++) {
            long a = System.nanoTime();
            // Each build is also sent, so the player gets the page n times.
            sendProfile(p, d);
            long t = System.nanoTime() - a;
            min = Math.min(min, t);
            max = Math.max(max, t);
            sum += t;
        }
        AdminCommand.say(sender, "FineProfile: build " + n + " profiles of " + p.func_70005_c_()
                + " on the main thread: avg " + Db.Stats.ms(sum / n)
                + ", min " + Db.Stats.ms(min) + ", max " + Db.Stats.ms(max));
    }

    /** What is known locally about a player: the windows with the places and the wipe time. */
    private static String localShow(String who) {
        long now = System.currentTimeMillis();
        EntityPlayerMP p = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(who);
        Periods.Track t = null;
        if (periods != null) {
            // An online player's track is found by UUID, an offline one by a case-insensitive name
            // among all tracks.
            if (p != null) t = periods.tracks.get(p.func_110124_au());
            else for (Periods.Track x : periods.tracks.values()) {
                if (x.name != null && x.name.equalsIgnoreCase(who)) { t = x; break; }
            }
        }
        StringBuilder b = new StringBuilder();
        if (periods != null && t != null) {
            for (String id : new String[]{"day", "week", "month"}) {
                // Online, the live value with the running stretch and AFK ignored; offline, only
                // what was counted.
                long v = p != null ? windowMs(p, id, now, false) : periods.window(t, id, now);
                Tops.Board board = BOARDS.get(id);
                int i = board == null ? -1 : board.find(t.name);
                b.append(id).append(' ').append(v / 1000L).append(" s (").append(Fmt.hours(v / 1000L))
                 .append(i >= 0 ? ", place " + board.places[i] + " with " + (long) board.values[i] + " s" : "")
                 .append("), ");
            }
            b.append(t.counted > 0L ? "counted now" : "offline");
        } else {
            b.append("no periods");
        }
        // wipe time: from memory when online, else from the last scan
        long ticks = p != null ? Wipe.ticks(p) : -1L;
        if (ticks < 0L) {
            // The UUID comes from the player, then the track, then a name search in UsernameCache.
            UUID id = p != null ? p.func_110124_au() : (t != null ? t.id : null);
            if (id == null) {
                try {
                    for (Map.Entry<UUID, String> e : UsernameCache.getMap().entrySet()) {
                        if (who.equalsIgnoreCase(e.getValue())) { id = e.getKey(); break; }
                    }
                } catch (RuntimeException | LinkageError ignored) { }
            }
            Long v = id == null ? null : wipeTicks.get(id);
            ticks = v == null ? -1L : v;
        }
        b.append("; wipe ").append(ticks < 0L ? "unknown" : ticks + " ticks (" + Fmt.hours(ticks / 20L) + ")"
                + (p != null ? " from memory" : " from the last scan"));
        if (periods != null) b.append("; history since ").append(Fmt.dateTime(periods.since, cfg.zone, cfg.zoneLabel));
        return b.toString();
    }

    /** Bench: add fake players with random hours and days to the periods. */
    private static void fakePeriods(ICommandSender sender, String count) {
        // Only with the bench property and loaded periods.
        if (!Boolean.getBoolean("fineprofile.bench") || periods == null) {
            AdminCommand.say(sender, "FineProfile: fake is for the bench only");
            return;
        }
        int n;
        try {
            n = Math.max(1, Math.min(100000, Integer.parseInt(count)));
        } catch (NumberFormatException e) {
            n = 1000;
        }
        long now = System.currentTimeMillis();
        long h = Math.floorDiv(now, Periods.HOUR);
        long d = periods.dayOf(now);
        // A fixed seed gives the same hours and days on every run.
        Random r = new Random(42);
        for (int i = 1; i <= n; i++) {
            String name = "Fake" + String.format(Locale.ROOT, "%05d", i);
            // The same name always gives the same UUID, so a second run reaches the same tracks
            // instead of adding new players.
            Periods.Track t = periods.track(UUID.nameUUIDFromBytes(("fake:" + name).getBytes(StandardCharsets.UTF_8)), name);
            // About 30% of the hours and 40% of the days get a random amount, up to one hour and
            // four hours.
            for (int k = 0; k < Periods.HOURS; k++) if (r.nextInt(10) < 3) t.addHour(h - k, (long) (r.nextDouble() * Periods.HOUR));
            for (int k = 0; k < Periods.DAYS; k++) if (r.nextInt(10) < 4) t.addDay(d - k, (long) (r.nextDouble() * 4 * Periods.HOUR));
        }
        AdminCommand.say(sender, "FineProfile: " + n + " fake players added, " + periods.tracks.size() + " in the periods");
    }

    private static final class AdminCommand extends CommandBase {
        @Override
        public String func_71517_b() { return "fineprofile"; }

        @Override
        public String func_71518_a(ICommandSender sender) {
            return "/fineprofile status [reset] | reload | refresh [player] | show <player>";
        }

        @Override
        public int func_82362_a() { return 2; }

        static void say(ICommandSender sender, String text) {
            sender.func_145747_a(new ChatComponentText(text));
        }

        @Override
        public void func_71515_b(final ICommandSender sender, String[] args) {
            // No arguments mean "status".
            String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status";
            switch (sub) {
                case "reload":
                    // Rebuilds config, db, reminders and caches, then reports the new state.
                    ProfileServer.load();
                    say(sender, "FineProfile: config read again: " + ProfileServer.status());
                    return;
                case "refresh":
                    if (args.length > 1) {
                        // Drops the player's cache first; an online player gets a forced read and
                        // a new reminder check, an offline one only loses the cached reading.
                        ProfileServer.CACHE.remove(args[1].toLowerCase(Locale.ROOT));
                        EntityPlayerMP p = MinecraftServer.func_71276_C().func_71203_ab().func_152612_a(args[1]);
                        if (p != null) {
                            ProfileServer.withSite(p.func_70005_c_(), true, d -> {
                                say(sender, "FineProfile: " + args[1] + " read again" + (d != null && d.ok ? "" : " (site down)"));
                                ProfileServer.checkReminder(p, false);
                            });
                        } else {
                            say(sender, "FineProfile: cache of " + args[1] + " dropped");
                        }
                    } else {
                        ProfileServer.CACHE.clear();
                        // topsNextAt 0 starts a cycle on the next tick unless one is already
                        // running.
                        ProfileServer.topsNextAt = 0L;
                        say(sender, "FineProfile: cache dropped, tops recomputed now");
                    }
                    return;
                case "show":
                    if (args.length < 2) { say(sender, "/fineprofile show <player>"); return; }
                    final String who = args[1];
                    // The local part is answered at once, the site part when the forced read
                    // returns.
                    say(sender, "FineProfile: " + who + ": " + ProfileServer.localShow(who));
                    ProfileServer.withSite(who, true, d -> {
                        if (d == null || !d.ok) { say(sender, "FineProfile: " + who + ": the site is not reachable"); return; }
                        ProfileServer.RankView v = ProfileServer.rank(d, null, System.currentTimeMillis());
                        say(sender, "FineProfile: " + who + ": online row " + d.onlineRow + " ("
                                + d.online + " s here, " + d.total + " s total)"
                                + ", user row " + d.userRow
                                + ", rank state " + v.state + " " + v.name
                                + (v.endMs > 0 ? " until " + Fmt.dateTime(v.endMs, ProfileServer.cfg.zone, ProfileServer.cfg.zoneLabel) : "")
                                + ", money of the cabinet " + Fmt.siteAmount(d.money));
                    });
                    return;
                case "load":
                    ProfileServer.loadTest(sender, args.length > 1 ? args[1] : "100");
                    return;
                // bench-only, checked inside: fake players for the periods and tops
                case "fake":
                    ProfileServer.fakePeriods(sender, args.length > 1 ? args[1] : "1000");
                    return;
                case "build":
                    ProfileServer.buildTest(sender, args.length > 1 ? args[1] : "100",
                            args.length > 2 ? args[2] : "");
                    return;
                default:
                    // "status reset" clears the local and db timings and the build totals before
                    // printing.
                    if (args.length > 1 && args[1].equalsIgnoreCase("reset")) {
                        ProfileServer.LOCAL.clear();
                        ProfileServer.db.stats.clear();
                        ProfileServer.buildNanos = ProfileServer.builds = ProfileServer.buildMax = 0L;
                    }
                    say(sender, "FineProfile 1.1.0: " + ProfileServer.status());
            }
        }
    }
}

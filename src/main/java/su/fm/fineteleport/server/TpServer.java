/*
 * Runs the server half of a teleport window over the FineTP channel. Packets are parsed on the
 * network thread into tasks, queued, and run on the server thread at the end of each tick. There a
 * task either builds a full state packet or performs an action and replies with a result followed
 * by a forced state. Static fields hold the shared state: config and texts from load, plugin
 * bridges from connect, and per-player rate-limit timestamps in GAPS. start arms everything and
 * defers plugin binding to the first tick, stop drops the bridges, and the admin reload reruns
 * load and connect.
 */
package su.fm.fineteleport.server;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

import su.fm.fineteleport.FineTeleport;
import su.fm.fineteleport.net.Proto;

/** Server side of FineTeleport: answers the requests and actions of the window over the FineTP channel. */
public final class TpServer {

    /**
     * The single instance is registered with both the channel and the FML bus, so onPacket, onTick
     * and onLogout all run on it.
     */
    private static final TpServer INSTANCE = new TpServer();

    private static FMLEventChannel channel;
    /**
     * A concurrent queue, because onPacket adds on the network thread while onTick polls on the
     * server thread.
     */
    private static final Queue<Runnable> TASKS = new ConcurrentLinkedQueue<>();
    /**
     * Per-player pair of millisecond timestamps: index 0 is the last accepted action, index 1 the
     * last state sent.
     */
    private static final Map<UUID, long[]> GAPS = new HashMap<>();

    private static File configDir;
    private static boolean started;
    /**
     * Set by start so that the first END tick, not server startup, binds to the plugins; while it
     * is set, state sends nothing if neither warps nor homes exist yet.
     */
    private static boolean connectPending;
    /**
     * Counts END ticks since start; the retry checks in onTick compare it with fixed values.
     */
    private static int ticks;

    private static ServerConfig cfg;
    private static Texts texts;
    private static Warps warps;
    private static Homes homes;
    private static Players players;
    private static Favorites favorites;
    private static Back back;
    private static Recents recents;
    private static AutoAccept auto;

    private TpServer() {
    }

    public static FMLEventChannel channel() {
        return channel;
    }

    /**
     * Creates the channel that state and act send through, so it must run before any packet is
     * handled. Deaths goes on the Forge bus, the rest on the FML bus.
     */
    public static void open() {
        channel = NetworkRegistry.INSTANCE.newEventDrivenChannel("FineTP");
        channel.register(INSTANCE);
        FMLCommonHandler.instance().bus().register(INSTANCE);
        MinecraftForge.EVENT_BUS.register(new Deaths());
    }

    /** Passes the deaths of players on to the button back. */
    public static final class Deaths {

        @SubscribeEvent
        public void onDeath(LivingDeathEvent event) {
            // Deaths before start, or while no Back could be built, are dropped.
            if (!started || back == null) {
                return;
            }
            if (!(event.entityLiving instanceof EntityPlayerMP)) {
                return;
            }
            // Failures inside back are swallowed so they never break the death event for other
            // listeners.
            try {
                back.died((EntityPlayerMP) event.entityLiving);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Without Bukkit, started stays false, so every handler returns early and the admin command is
     * never registered.
     */
    public static void start(FMLServerStartingEvent event, File dir) {
        configDir = dir;
        if (!Bk.available()) {
            FineTeleport.LOG.info("FineTeleport: no Bukkit on this server, the window of teleports is off");
            return;
        }
        started = true;
        ticks = 0;
        event.registerServerCommand(new AdminCommand());
        load();
        // Binding to plugins waits for the first tick, through connectPending.
        connectPending = true;
    }

    /** Reads config and texts; is also part of /fineteleport reload. */
    private static void load() {
        // Each call builds new favorites, recents and auto objects. Warps and Players keep the
        // recents and auto they were built with until connect runs again, which is why reload
        // calls connect right after load.
        cfg = ServerConfig.load(new File(configDir, "fineteleport-server.cfg"));
        texts = Texts.load(new File(configDir, "texts.properties"));
        favorites = new Favorites(new File(configDir, "favorites"));
        recents = new Recents(new File(configDir, "recent"), cfg);
        auto = new AutoAccept(new File(configDir, "autoaccept"), cfg, texts);
    }

    /** Binds to the plugins; repeated calls bind again. */
    private static void connect() {
        // Cleared first, so a failing plugin does not make every later tick call connect again.
        connectPending = false;
        try {
            warps = new Warps(cfg, texts, recents);
        } catch (RuntimeException e) {
            warps = null;
            FineTeleport.LOG.warn("FineTeleport: MyWarp not reached, warps off", e);
        }
        // Called even when warps is null.
        recents.hook(warps);
        try {
            homes = new Homes(cfg, texts);
        } catch (RuntimeException e) {
            homes = null;
            FineTeleport.LOG.warn("FineTeleport: MyHome not reached, homes off", e);
        }
        // The previous Players is closed before it is replaced.
        if (players != null) {
            players.close();
        }
        try {
            players = new Players(cfg, texts, auto);
        } catch (RuntimeException e) {
            players = null;
            FineTeleport.LOG.warn("FineTeleport: Essentials not reached, teleport requests off", e);
        }
        // The old Back is kept so its recorded deaths move into the new one through keepDeaths. If
        // the new construction throws, back becomes null and those deaths are not kept.
        Back old = back;
        try {
            back = new Back(cfg, texts);
            if (old != null) {
                back.keepDeaths(old);
            }
        } catch (RuntimeException e) {
            back = null;
            FineTeleport.LOG.warn("FineTeleport: Essentials not reached, the button back off", e);
        }
        FineTeleport.LOG.info("FineTeleport: window of teleports " + (cfg.enabled ? "on" : "off (config)")
                + ", warps " + ((warps != null && warps.on()) ? "on" : "off")
                + ", homes " + ((homes != null && homes.on()) ? "on" : "off")
                + ", players " + ((players != null && players.on()) ? "on" : "off")
                + ", back " + ((back != null && back.on()) ? "on" : "off")
                + ", recent warps " + (cfg.recent ? cfg.recentMax : 0)
                + ", extra buttons " + cfg.extras.size());
    }

    /** Whether a plugin turned on in the config is still not reached. */
    private static boolean missing() {
        // True when a feature enabled in cfg has no bridge, or its bridge reports off. Only this
        // decides the timed retries in onTick.
        return (cfg.warps && (warps == null || !warps.on()))
                || (cfg.homes && (homes == null || !homes.on()))
                || (cfg.tpa && (players == null || !players.on()))
                || (cfg.back && (back == null || !back.on()));
    }

    /**
     * cfg, texts and favorites stay set. Clearing started is what makes every handler ignore later
     * events.
     */
    public static void stop() {
        started = false;
        TASKS.clear();
        GAPS.clear();
        warps = null;
        homes = null;
        if (players != null) {
            players.close();
        }
        players = null;
        back = null;
        Recents.unhook();
        recents = null;
        auto = null;
    }

    @SubscribeEvent
    public void onPacket(FMLNetworkEvent.ServerCustomPacketEvent event) {
        if (!started) {
            return;
        }
        // The player is taken on the network thread and captured by the queued lambda.
        final EntityPlayerMP player = ((NetHandlerPlayServer) event.handler).field_147369_b;
        try {
            ByteBuf data = event.packet.payload();
            // Payload layout: an op byte, which is all STATE carries. ACTION adds an action byte,
            // two strings and a flags byte. Other ops are ignored, and a read past the end is
            // logged without queuing anything.
            final byte op = data.readByte();
            if (op == Proto.STATE) {
                TASKS.add(() -> state(player, false));
            } else if (op == Proto.ACTION) {
                final byte action = data.readByte();
                final String first = Proto.str(data);
                final String second = Proto.str(data);
                // readByte sign-extends, so a flags byte of 0x80 becomes -128. Masks like A_ON
                // still test only the low bits.
                final int flags = data.readByte();
                TASKS.add(() -> act(player, action, first, second, flags));
            }
        } catch (RuntimeException e) {
            FineTeleport.LOG.warn("FineTeleport: broken packet from " + player.func_70005_c_());
        }
    }

    /** No Bukkit calls from the network thread - only here, on the server thread. */
    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both the START and END phases; only END is counted and handled.
        if (event.phase != TickEvent.Phase.END || !started) {
            return;
        }
        ticks++;
        /* A few retries while a plugin turned on in the config is still missing. */
        if (connectPending || ((ticks == 200 || ticks == 1200 || ticks == 6000) && missing())) {
            // At 20 ticks per second the retries fall at 10 s, 1 min and 5 min after start.
            connect();
        }
        Runnable task;
        // At most 32 tasks run per tick; the rest wait for later ticks. One failing task is logged
        // and does not stop the others.
        for (int i = 0; i < 32 && (task = TASKS.poll()) != null; i++) {
            try {
                task.run();
            } catch (RuntimeException e) {
                FineTeleport.LOG.warn("FineTeleport: a request failed", e);
            }
        }
        if (players != null && !connectPending) {
            try {
                players.tick();
            } catch (RuntimeException e) {
                FineTeleport.LOG.warn("FineTeleport: the request cards failed", e);
            }
        }
        if (recents != null && !connectPending) {
            try {
                recents.tick();
            } catch (RuntimeException e) {
                FineTeleport.LOG.warn("FineTeleport: the recent warps failed", e);
            }
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Per-player data is dropped at logout so these maps do not grow with every player who
        // ever joined.
        if (started && favorites != null) {
            GAPS.remove(event.player.func_110124_au());
            favorites.forget(event.player.func_110124_au());
        }
        if (started && players != null) {
            players.forget(event.player.func_110124_au());
        }
        if (started && recents != null) {
            recents.forget(event.player.func_110124_au());
        }
    }

    private static boolean online(EntityPlayerMP player) {
        // Requires a live connection handler and membership in the server's player list. This
        // catches players who left after their task was queued.
        return player.field_71135_a != null
                && MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.contains(player);
    }

    private static long[] gaps(EntityPlayerMP p) {
        // New entries start at zero, so a player's first action and first state always pass the
        // gap checks.
        return GAPS.computeIfAbsent(p.func_110124_au(), k -> new long[2]);
    }

    /** Whole state in one packet; unforced sends keep a gap per player. */
    private static void state(EntityPlayerMP p, boolean forced) {
        // No state is sent while the window is disabled, the player is gone, or binding is still
        // pending with no warps or homes.
        if (!cfg.enabled || !online(p) || (warps == null && homes == null && connectPending)) {
            return;
        }
        long now = System.currentTimeMillis();
        long[] g = gaps(p);
        // Forced sends skip the check but still update g[1]. Example: with stateGapMs 500 and the
        // last state at 10000, an unforced request at 10300 gives 300 < 500 and is dropped.
        if (!forced && now - g[1] < cfg.stateGapMs) {
            return;
        }
        final Object bp = Bk.player(p);
        if (bp == null) {
            return;
        }
        // The timestamp is recorded only once a Bukkit player exists, so a failed lookup does not
        // start a gap.
        g[1] = now;
        Favorites.Of fav = favorites.of(p.func_110124_au());

        // Field order must match the client reader: version, time, name, world, three limits,
        // warps, homes, visible names, groups, extras, players, back, recents, auto-accept.
        ByteBuf body = Unpooled.buffer();
        body.writeShort(Proto.VERSION);
        body.writeLong(now);
        Proto.str(body, p.func_70005_c_());
        Proto.str(body, Warps.world(bp));
        body.writeShort(cfg.nameMax);
        body.writeShort(cfg.welcomeMax);
        body.writeShort(cfg.favoritesMax);

        // A placeholder of the same shape keeps later fields aligned when the bridge is absent.
        if (warps != null) {
            warps.write(body, p, bp, fav);
        } else {
            empty(body, true);
        }
        if (homes != null) {
            homes.write(body, p, bp, fav);
        } else {
            empty(body, false);
        }

        /* Who to teleport to shrinks to those the player can see. */
        List<String> visible = online(p, bp);
        // The same visible list is reused by the players and auto-accept blocks.
        Proto.strs(body, visible);
        Proto.strs(body, groups());

        /* Only the extra buttons this player has the permission for. */
        List<ServerConfig.Extra> extras = new ArrayList<>();
        for (ServerConfig.Extra e : cfg.extras) {
            if (!e.permission.isEmpty() && !Bk.has(bp, e.permission)) {
                continue;
            }
            extras.add(e);
        }
        // The count is written after filtering, so it matches the entries that follow.
        Proto.varint(body, extras.size());
        for (ServerConfig.Extra e : extras) {
            Proto.str(body, e.id);
            Proto.str(body, e.title);
            Proto.str(body, e.tooltip);
            body.writeBoolean(e.close);
        }

        if (players != null) {
            players.write(body, p, bp, visible);
        } else {
            Players.empty(body,
                    "\u0417\u0430\u043f\u0440\u043e\u0441\u044b \u043d\u0430 \u0442\u0435\u043b\u0435\u043f\u043e\u0440\u0442 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b: \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0441\u0442\u0438 \u0432 \u043b\u043e\u0433\u0435 \u0441\u0435\u0440\u0432\u0435\u0440\u0430.");
        }
        if (back != null) {
            back.write(body, p, bp);
        } else {
            Back.empty(body,
                    "\u041a\u043d\u043e\u043f\u043a\u0430 \u00ab\u041d\u0430\u0437\u0430\u0434\u00bb \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430: \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0441\u0442\u0438 \u0432 \u043b\u043e\u0433\u0435 \u0441\u0435\u0440\u0432\u0435\u0440\u0430.");
        }
        // recents is written even when warps is null; it receives whatever warps currently is.
        recents.write(body, p, bp, warps);
        // Auto-accept data is sent only while teleport requests are on; otherwise an empty block
        // stands in.
        if (players != null && players.on()) {
            auto.write(body, p, visible);
        } else {
            AutoAccept.empty(body);
        }

        // Proto.pack wraps the body with the STATE op, while the RESULT reply in act writes its
        // type byte itself.
        channel.sendTo(new FMLProxyPacket(Proto.pack(Proto.STATE, body), "FineTP"), p);
    }

    /** The whole block of warps or homes when there is no plugin behind it. */
    private static void empty(ByteBuf out, boolean isWarps) {
        // Mirrors the layout that warps.write and homes.write produce: the warps form has six
        // shorts, five strings and a varint, the homes form a boolean, a string and a varint.
        out.writeInt(0);
        Proto.str(out,
                "\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u043f\u043b\u0430\u0433\u0438\u043d\u043e\u043c, \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0441\u0442\u0438 \u0432 \u043b\u043e\u0433\u0435 \u0441\u0435\u0440\u0432\u0435\u0440\u0430.");
        out.writeInt(0);
        if (isWarps) {
            for (int i = 0; i < 6; i++) {
                out.writeShort(0);
            }
            Proto.str(out, "");
            Proto.str(out, "");
            Proto.str(out, "");
            Proto.varint(out, 0);
            Proto.str(out, "");
            Proto.str(out, "");
        } else {
            out.writeBoolean(false);
            Proto.str(out, "");
            Proto.varint(out, 0);
        }
    }

    /** Other online players this player can see, sorted by name. */
    private static List<String> online(EntityPlayerMP p, Object bp) {
        List<String> out = new ArrayList<>();
        for (Object o : MinecraftServer.func_71276_C().func_71203_ab().field_72404_b) {
            EntityPlayerMP other = (EntityPlayerMP) o;
            // The player and anyone without a Bukkit counterpart or hidden from them are skipped.
            // Sorting is case-insensitive, e.g. alex, Bob, carl.
            if (other == p) {
                continue;
            }
            Object ob = Bk.player(other);
            if (ob == null || !Bk.canSee(bp, ob)) {
                continue;
            }
            out.add(other.func_70005_c_());
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    private static List<String> groups() {
        // A non-empty shown list wins outright and groupsHidden is then ignored; otherwise all
        // Bukkit groups minus the hidden ones are returned.
        if (!cfg.groupsShown.isEmpty()) {
            return new ArrayList<>(cfg.groupsShown);
        }
        List<String> out = new ArrayList<>();
        for (String g : Bk.groups()) {
            if (!cfg.groupsHidden.contains(g)) {
                out.add(g);
            }
        }
        return out;
    }

    private static void act(EntityPlayerMP p, byte op, String first, String second, int flags) {
        if (!cfg.enabled || !online(p)) {
            return;
        }
        long now = System.currentTimeMillis();
        long[] g = gaps(p);
        // A one-element array lets the bridges set a log line; left empty, nothing is logged.
        final String[] log = {""};
        Result r;
        // A refusal for speed does not update g[0], so repeated clicks do not extend the wait.
        // Example: with actionGapMs 1000 and the last action at 5000, a click at 5400 is refused
        // and one at 6000 is accepted.
        if (now - g[0] < cfg.actionGapMs) {
            r = Result.fail(texts.get("fail.too_fast"));
        } else {
            g[0] = now;
            Object bp = Bk.player(p);
            try {
                if (bp == null) {
                    r = Result.fail(texts.get("fail.generic"));
                } else if (op >= Proto.W_GO && op <= Proto.W_SEND) {
                    r = warps == null
                            ? Result.fail(texts.get("fail.no_plugin", "plugin", cfg.warpPlugin))
                            : warps.act(p, bp, op, first, second, flags, log);
                } else if (op >= Proto.H_GO && op <= Proto.H_CLEAR) {
                    r = homes == null
                            ? Result.fail(texts.get("fail.no_plugin", "plugin", cfg.homePlugin))
                            : homes.act(p, bp, op, first, second, flags, log);
                } else if (op == Proto.FAVORITE) {
                    // A_ON in flags chooses add, its absence remove.
                    r = favorite(p, first, (flags & Proto.A_ON) != 0);
                } else if (op == Proto.EXTRA) {
                    r = extra(p, bp, first, log);
                } else if (op >= Proto.P_TPA && op <= Proto.P_AUTO) {
                    r = players == null
                            ? Result.fail(texts.get("fail.no_plugin", "plugin", cfg.tpaPlugin))
                            : players.act(p, bp, op, first, second, flags, log);
                } else if (op == Proto.B_BACK) {
                    r = back == null
                            ? Result.fail(texts.get("fail.no_plugin", "plugin", cfg.backPlugin))
                            : back.act(p, bp, log);
                } else {
                    r = Result.fail(texts.get("fail.generic"));
                }
            } catch (RuntimeException e) {
                FineTeleport.LOG.warn("FineTeleport: action " + op + " of " + p.func_70005_c_()
                        + " failed", e);
                r = Result.fail(texts.get("fail.error"));
            }
        }
        if (cfg.logActions && !log[0].isEmpty()) {
            FineTeleport.LOG.info("FineTeleport: " + p.func_70005_c_() + " " + log[0]
                    + " -> " + (r.ok ? "done" : "refused") + ": " + r.text.replace('\n', ' '));
        }
        // Checked again after the action, so no reply goes to a player who is no longer listed.
        if (!online(p)) {
            return;
        }
        ByteBuf out = Unpooled.buffer();
        // Reply layout: type RESULT, the echoed op, ok, close, text, select. It is followed by a forced
        // state, so the window refreshes right after every action.
        out.writeByte(Proto.RESULT);
        // The op is echoed so the client can match the result to its request; flags are not
        // echoed.
        out.writeByte(op);
        out.writeBoolean(r.ok);
        out.writeBoolean(r.close);
        Proto.str(out, r.text);
        Proto.str(out, r.select);
        channel.sendTo(new FMLProxyPacket(out, "FineTP"), p);
        // Forced, so the state gap cannot hold back the refresh.
        state(p, true);
    }

    /** Adds or removes a warp (w:) or home (h:) key in the favorites of the player. */
    private static Result favorite(EntityPlayerMP p, String key, boolean on) {
        // Keys must be 3 to 80 characters with a w: or h: prefix: w: alone (2 characters) is
        // refused, w:a is accepted.
        if (key == null || key.length() < 3 || key.length() > 80
                || !(key.startsWith("w:") || key.startsWith("h:"))) {
            return Result.fail(texts.get("fail.generic"));
        }
        // A false return from set is reported as a full list, with cfg.favoritesMax as the limit.
        if (!favorites.set(p.func_110124_au(), p.func_70005_c_(), key, on, cfg.favoritesMax)) {
            return Result.fail(texts.get("fail.favorites_full", "max", String.valueOf(cfg.favoritesMax)));
        }
        return Result.ok("");
    }

    private static Result extra(EntityPlayerMP p, Object bp, String id, String[] log) {
        // The first extra with a matching id is used. Its permission is checked again here because
        // a client can send any id.
        for (ServerConfig.Extra e : cfg.extras) {
            if (!e.id.equals(id)) {
                continue;
            }
            if (!e.permission.isEmpty() && !Bk.has(bp, e.permission)) {
                return Result.fail(texts.get("fail.generic"));
            }
            // A leading slash is added when missing, e.g. spawn becomes /spawn. The line is then
            // dispatched with the player as the sender.
            String line = e.command.startsWith("/") ? e.command : "/" + e.command;
            log[0] = line;
            MinecraftServer.func_71276_C().func_71187_D().func_71556_a(p, line);
            // The result carries e.close, so the extra's setting decides whether the window
            // closes.
            return new Result(true, texts.get("ok.extra", "target", line), e.close, "");
        }
        return Result.fail(texts.get("fail.generic"));
    }

    /** /fineteleport reload and /fineteleport status - for the operator, not for the window. */
    private static final class AdminCommand extends CommandBase {

        @Override
        public String func_71517_b() {
            return "fineteleport";
        }

        @Override
        public String func_71518_a(ICommandSender sender) {
            return "/fineteleport reload|status";
        }

        @Override
        public int func_82362_a() {
            // Permission level 2 is required to run the command.
            return 2;
        }

        @Override
        public void func_71515_b(ICommandSender sender, String[] args) {
            // Any argument other than a single reload, including none, prints the status.
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                load();
                // connect runs at once here rather than through connectPending.
                connect();
                sender.func_145747_a(new ChatComponentText("FineTeleport: config, texts and plugins read again."));
            } else {
                sender.func_145747_a(new ChatComponentText("FineTeleport 1.3.0"
                        + ": window " + (cfg.enabled ? "on" : "off")
                        + ", warps " + ((warps != null && warps.on()) ? "on" : "off")
                        + ", homes " + ((homes != null && homes.on()) ? "on" : "off")
                        + ", players " + ((players != null && players.on())
                        ? "on" + (players.cards() ? ", cards" : "") + (cfg.auto ? ", auto-accept" : "") : "off")
                        + ", back " + ((back != null && back.on()) ? "on" : "off")
                        + ", recent " + (cfg.recent ? cfg.recentMax : 0)
                        + ", buttons " + cfg.extras.size()));
            }
        }
    }
}

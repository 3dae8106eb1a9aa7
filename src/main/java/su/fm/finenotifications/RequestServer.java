package su.fm.finenotifications;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * Server side of the yes/no requests: shows a dialog on the player's client and runs the matching callback
 * when the player answers, when the request expires or when the player leaves.
 */
public final class RequestServer {

    /**
     * Only this instance is registered for events; all state is static, so it is shared by every
     * caller.
     */
    static final RequestServer INSTANCE = new RequestServer();

    // answers accepted per player per second; further ones within the same second are dropped
    private static final int ANSWERS_PER_SECOND = 8;

    /** Guards {@code PENDING}, {@code CAPABLE} and {@code RATE}. */
    private static final Object LOCK = new Object();

    /**
     * Insertion order means expired requests are swept, and their onClose callbacks run, oldest
     * first.
     */
    private static final Map<Integer, Pending> PENDING = new LinkedHashMap<>();
    private static final Map<UUID, Integer> CAPABLE = new HashMap<>();
    private static final Map<UUID, long[]> RATE = new HashMap<>();

    /** Messages from clients, handled on the server thread at the end of each tick. */
    private static final Queue<Runnable> INBOX = new ConcurrentLinkedQueue<>();

    private static final Random RANDOM = new Random();
    /**
     * The first id starts somewhere in 1..16777216.
     */
    private static int lastId = 1 + RANDOM.nextInt(0x01000000);

    private RequestServer() {
    }

    /** Forgets all pending requests, capable clients and answer rates. */
    static void reset() {
        synchronized (LOCK) {
            PENDING.clear();
            CAPABLE.clear();
            RATE.clear();
        }
        // The inbox is a concurrent queue and needs no lock. Tasks still queued from before the
        // reset are dropped with it.
        INBOX.clear();
    }

    /** Requests are enabled and this player's client has announced that it can show them. */
    public static boolean supports(EntityPlayerMP player) {
        if (player == null || FineNotifications.config == null || !FineNotifications.config.requests) {
            return false;
        }
        synchronized (LOCK) {
            return CAPABLE.containsKey(player.func_110124_au());
        }
    }

    /** The request protocol the client announced in its hello; 0 if none. */
    static int protocol(EntityPlayerMP player) {
        if (player == null) {
            return 0;
        }
        synchronized (LOCK) {
            Integer p = CAPABLE.get(player.func_110124_au());
            return p == null ? 0 : p;
        }
    }

    /** The online player with this name, ignoring case; {@code null} if there is none. */
    public static EntityPlayerMP online(String name) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null || name == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        java.util.List<EntityPlayerMP> all = server.func_71203_ab().field_72404_b;
        for (EntityPlayerMP player : all) {
            if (player.func_70005_c_().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    private static EntityPlayerMP online(UUID id) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        java.util.List<EntityPlayerMP> all = server.func_71203_ab().field_72404_b;
        for (EntityPlayerMP player : all) {
            if (player.func_110124_au().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Asks the player.
     *
     * @param timeoutSeconds seconds to wait; 0 or less uses the configured default, larger values are capped
     *     at the configured maximum;
     * @param onYes          the player answered "yes"; {@code null} is allowed;
     * @param onNo           the player answered "no"; {@code null} is allowed;
     * @param onClose        timed out or the player left without answering.
     * @return the request's id; {@code 0} - the request was not shown (the player is not capable, the text is empty,
     *     too many requests are already waiting for him, or requests are disabled) - and none of the callbacks
     *     will run, and {@code cancel(0)} does nothing.
     */
    public static int ask(EntityPlayerMP player, String title, String text, int timeoutSeconds,
                          Runnable onYes, Runnable onNo, Runnable onClose, Map<String, ?> options) {
        ServerConfig config = FineNotifications.config;
        if (!supports(player) || text == null || text.trim().isEmpty()) {
            return 0;
        }
        // For example, 0 uses requestSeconds, and 300 with a maximum of 120 gives 120.
        int seconds = timeoutSeconds <= 0 ? config.requestSeconds : Math.min(config.requestMaxSeconds, timeoutSeconds);
        String caption = title == null || title.trim().isEmpty() ? config.requestTitle : title.trim();
        String icon = IconFiles.resolve(player, option(options, "icon", ""));
        String yes = option(options, "yes", config.requestYes);
        String no = option(options, "no", config.requestNo);
        String tag = option(options, "tag", "");
        String payload = text.trim();
        if (payload.length() > 512) {
            payload = payload.substring(0, 512);
        }
        if (caption.length() > 96) {
            caption = caption.substring(0, 96);
        }
        // The deadline is in wall-clock milliseconds: 30 s asked at now gives now + 30000.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        int id;
        synchronized (LOCK) {
            // This counts only this player's requests by scanning every pending one, under the
            // same lock that guards the insert.
            int waiting = 0;
            for (Pending pending : PENDING.values()) {
                if (pending.owner.equals(player.func_110124_au())) {
                    waiting++;
                }
            }
            if (waiting >= config.requestMaxQueued) {
                return 0;
            }
            // Ids still pending are skipped, so two live requests never share an id.
            do {
                // step by a random 1..7, wrapping back to 1 near the int limit
                lastId = lastId >= 0x7ffffffe ? 1 : lastId + 1 + RANDOM.nextInt(7);
            } while (PENDING.containsKey(lastId));
            id = lastId;
            PENDING.put(id, new Pending(id, player.func_110124_au(), player.func_70005_c_(),
                    tag, deadline, onYes, onNo, onClose));
        }
        // the client gets the timeout in milliseconds
        FineNotifications.network.sendTo(new RequestMessages.Show(id, seconds * 1000, caption, icon,
                payload, yes, no, 0), player);
        if (config.requestLog) {
            FineNotifications.LOG.info("FineNotifications: request #" + id
                    + (tag.isEmpty() ? "" : " (" + tag + ")") + " to " + player.func_70005_c_()
                    + " for " + seconds + " s: " + payload.replace('\n', ' '));
        }
        return id;
    }

    private static String option(Map<String, ?> options, String key, String fallback) {
        Object value = options == null ? null : options.get(key);
        return value == null ? fallback == null ? "" : fallback : String.valueOf(value);
    }

    /**
     * Withdraws the request. The callbacks will not run, the dialog closes on the player's screen.
     *
     * @return there was such a request (not answered by then and not expired).
     */
    public static boolean cancel(int id) {
        Pending pending;
        synchronized (LOCK) {
            pending = PENDING.remove(id);
        }
        if (pending == null) {
            return false;
        }
        // The dismiss is sent only if the owner is still online; the withdrawn request's callbacks
        // are dropped with it.
        dismiss(pending.owner, pending.id);
        return true;
    }

    /** Is the request still waiting for an answer. */
    public static boolean pending(int id) {
        synchronized (LOCK) {
            return PENDING.containsKey(id);
        }
    }

    private static void dismiss(UUID owner, int id) {
        EntityPlayerMP player = online(owner);
        if (player != null && player.field_71135_a != null) {
            FineNotifications.network.sendTo(new RequestMessages.Dismiss(id), player);
        }
    }

    // --- from the client (queued here, handled on the server thread) -------------------------------

    static void hello(EntityPlayerMP player, int protocol) {
        // When 1024 messages are already queued, further ones are dropped unhandled.
        if (INBOX.size() >= 1024) {
            return;
        }
        INBOX.add(() -> {
            // A hello with protocol below 1, or from a connection already gone, leaves the player
            // unable to receive requests.
            if (protocol < 1 || player.field_71135_a == null) {
                return;
            }
            boolean fresh;
            synchronized (LOCK) {
                // put returns the previous protocol, so only the first hello of a session is
                // logged. A later hello overwrites the protocol.
                fresh = CAPABLE.put(player.func_110124_au(), protocol) == null;
            }
            if (fresh && FineNotifications.config.requestLog) {
                FineNotifications.LOG.info("FineNotifications: " + player.func_70005_c_()
                        + " shows requests (client protocol " + protocol + ")");
            }
        });
    }

    static void answer(EntityPlayerMP player, int id, boolean yes) {
        if (INBOX.size() >= 1024) {
            return;
        }
        INBOX.add(() -> onAnswer(player, id, yes));
    }

    private static void onAnswer(EntityPlayerMP player, int id, boolean yes) {
        // A reconnected player is a new object. Answers queued by the previous session fail this
        // identity check and are dropped.
        if (player.field_71135_a == null || online(player.func_110124_au()) != player) {
            return; // the player has left; logging out already ran the callbacks
        }
        long now = System.currentTimeMillis();
        String name = player.func_70005_c_();
        Pending done = null;
        // logging and callbacks happen after the lock is released
        Pending timedOut = null;
        String reason = null;
        synchronized (LOCK) {
            // rate[0] is the start of the current one-second window and rate[1] the answers
            // counted in it.
            long[] rate = RATE.computeIfAbsent(player.func_110124_au(), k -> new long[2]);
            if (now - rate[0] > 1000) {
                rate[0] = now;
                rate[1] = 0;
            }
            // For example, the ninth answer within 1000 ms is dropped silently: no log, no
            // dismiss, and the request stays pending.
            if (++rate[1] > ANSWERS_PER_SECOND) {
                return;
            }
            Pending pending = PENDING.get(id);
            if (pending == null) {
                reason = "no such request";
            } else if (!pending.owner.equals(player.func_110124_au())) {
                reason = "the request is of " + pending.ownerName + ", not his";
            } else if (now > pending.deadline) {
                reason = "expired";
                PENDING.remove(id);
                timedOut = pending;
            } else {
                PENDING.remove(id);
                done = pending;
            }
        }
        // Refused answers are logged even when requestLog is off.
        if (done == null) {
            FineNotifications.LOG.info("FineNotifications: " + name + " answered request #" + id
                    + " " + (yes ? "yes" : "no") + " -> refused: " + reason);
            // close the dialog anyway so it does not stay open
            FineNotifications.network.sendTo(new RequestMessages.Dismiss(id), player);
            if (timedOut != null) {
                run(timedOut.onClose, timedOut);
            }
            return;
        }
        if (FineNotifications.config.requestLog) {
            FineNotifications.LOG.info("FineNotifications: " + name + " answered request #" + id
                    + (done.tag.isEmpty() ? "" : " (" + done.tag + ")")
                    + ": " + (yes ? "yes" : "no"));
        }
        FineNotifications.network.sendTo(new RequestMessages.Dismiss(id), player);
        // The dialog is dismissed before the callback runs, so a failing callback still closes it.
        run(yes ? done.onYes : done.onNo, done);
    }

    /** Runs a callback; an exception from it is logged instead of propagating. */
    private static void run(Runnable callback, Pending pending) {
        if (callback == null) {
            return;
        }
        try {
            callback.run();
        } catch (Throwable t) {
            FineNotifications.LOG.warn("FineNotifications: the answer to request #" + pending.id
                    + (pending.tag.isEmpty() ? "" : " (" + pending.tag + ")") + " failed", t);
        }
    }

    // --- tick ------------------------------------------------------------------------------------

    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // At most 256 messages are handled per tick; the rest wait in the queue for the next tick.
        for (int done = 0, batch = 256; done < batch; done++) {
            Runnable task = INBOX.poll();
            if (task == null) {
                break;
            }
            // a failing message is logged and the rest still run
            try {
                task.run();
            } catch (RuntimeException e) {
                FineNotifications.LOG.warn("FineNotifications: a request message failed", e);
            }
        }
        // Expired requests are collected under the lock and their callbacks run afterwards. A
        // callback that calls ask or cancel then does not modify PENDING while it is being
        // iterated.
        long now = System.currentTimeMillis();
        List<Pending> timedOut = null;
        synchronized (LOCK) {
            Iterator<Pending> it = PENDING.values().iterator();
            while (it.hasNext()) {
                Pending pending = it.next();
                if (now > pending.deadline) {
                    it.remove();
                    if (timedOut == null) {
                        timedOut = new ArrayList<>();
                    }
                    timedOut.add(pending);
                }
            }
        }
        if (timedOut == null) {
            return;
        }
        for (Pending pending : timedOut) {
            // The dialog is closed on the client before onClose runs.
            dismiss(pending.owner, pending.id);
            if (FineNotifications.config.requestLog) {
                FineNotifications.LOG.info("FineNotifications: request #" + pending.id
                        + (pending.tag.isEmpty() ? "" : " (" + pending.tag + ")")
                        + " of " + pending.ownerName + " expired");
            }
            run(pending.onClose, pending);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout clears every per-player record, so a rejoining client must send hello again
        // before it can get requests.
        UUID id = event.player.func_110124_au();
        List<Pending> gone = new ArrayList<>();
        synchronized (LOCK) {
            CAPABLE.remove(id);
            IconFiles.forget(id);
            RATE.remove(id);
            Iterator<Pending> it = PENDING.values().iterator();
            while (it.hasNext()) {
                Pending pending = it.next();
                if (pending.owner.equals(id)) {
                    it.remove();
                    gone.add(pending);
                }
            }
        }
        // No dismiss is sent here, because the player is already leaving.
        for (Pending pending : gone) {
            // the player left without answering
            run(pending.onClose, pending);
        }
    }

    /** What is waiting for an answer from the player. */
    private static final class Pending {
        final int id;
        final UUID owner;
        final String ownerName;
        final String tag;
        final long deadline;
        final Runnable onYes;
        final Runnable onNo;
        final Runnable onClose;

        Pending(int id, UUID owner, String ownerName, String tag, long deadline,
                Runnable onYes, Runnable onNo, Runnable onClose) {
            this.id = id;
            this.owner = owner;
            this.ownerName = ownerName;
            this.tag = tag;
            this.deadline = deadline;
            this.onYes = onYes;
            this.onNo = onNo;
            this.onClose = onClose;
        }
    }
}

package su.fm.finemail.server;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.network.NetworkRegistry;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;

import su.fm.finelib.server.Notes;
import su.fm.finemail.FineMail;
import su.fm.finemail.net.Proto;

/**
 * Server side of FineMail. Packets arrive on the netty thread and are queued
 * as tasks that run on the server tick; everything held for a specific player
 * (handshake, state timing, delays and the send dedup) lives in its session.
 */
public final class MailServer {

    private static final Notes NOTES = new Notes(FineMail.LOG,
            "FineMail: no FineNotifications 1.2+ on the server, the letters are told by a line in the chat");

    private static final MailServer INSTANCE = new MailServer();

    private static cpw.mods.fml.common.network.FMLEventChannel channel;

    private static final Queue<Runnable> TASKS = new ConcurrentLinkedQueue<Runnable>();

    /** Session of a player: a handshake, state timing, delays. */
    private static final class Session {

        final java.util.UUID id;
        final String name;
        final long joinAt;
        /** The client spoke the protocol, otherwise it is a plain vanilla one. */
        boolean hello;

        /**
         * The join notice has been handled; until then notices about new letters
         * only update the counter.
         */
        boolean joinDone;

        /** Id of the current FineNotifications card, 0 if there is none. */
        int card;

        /** New letters under this card, for the line “N more”. */
        int cardNew;

        /** Last number of unread sent to the client. */
        int lastCount = -1;

        /** Last action request time (gap). */
        long lastAction;

        /** Last state send time. */
        long lastState;

        /**
         * Successful send results by nonce: a repeated send with the same nonce gets
         * the same result instead of a second letter. Failed sends are not remembered,
         * so a retry after an error passes normally.
         */
        final java.util.Map<Long, Result> nonces = new java.util.LinkedHashMap<Long, Result>() {
            private static final long serialVersionUID = 1L;

            // Runs after each put in insertion order, so at most 32 nonces are kept: the 33rd
            // success drops the oldest.
            protected boolean removeEldestEntry(java.util.Map.Entry<Long, Result> eldest) {
                return size() > 32;
            }
        };

        Session(EntityPlayerMP p) {
            id = p.func_110124_au();
            name = p.func_70005_c_();
            joinAt = System.currentTimeMillis();
        }
    }

    private static final Map<java.util.UUID, Session> SESSIONS = new HashMap<java.util.UUID, Session>();

    /** Signatures of the user files of Essentials from the last check, in lower case. */
    private static final Map<String, Long> SIGNATURES = new HashMap<String, Long>();

    private static File configDir;
    private static boolean started;
    private static boolean connectPending;
    private static int ticks;

    // configuration / the current backend (replaced with /finemail reload)
    private static ServerConfig cfg;
    private static Texts texts;
    private static Store store;
    private static Mail mail;
    private static final Names NAMES = new Names();

    /** Why the mail is not on: for the line “not ready ...” and “off”. */
    private static String off = "";

    /** Already said in the log that there is no 2.13 — not to repeat every retry. */
    private static boolean gaveUp;

    /** Patterns of Essentials chat lines that FineMail clients hide. */
    private static List<String> hidden = new ArrayList<String>();

    private MailServer() {
    }

    public static cpw.mods.fml.common.network.FMLEventChannel channel() {
        return channel;
    }

    public static void open() {
        channel = NetworkRegistry.INSTANCE.newEventDrivenChannel("FineMail");
        channel.register(INSTANCE);
        FMLCommonHandler.instance().bus().register(INSTANCE);
    }

    public static void start(FMLServerStartingEvent event, File dir) {
        configDir = dir;
        started = true;
        ticks = 0;
        event.registerServerCommand(new AdminCommand());
        load();
        connectPending = true;
        off = "starting";
    }

    private static void load() {
        cfg = ServerConfig.load(new File(configDir, "finemail-server.cfg"));
        texts = Texts.load(new File(configDir, "texts.properties"));
        // The old store is flushed before it is replaced, so pending writes survive a reload.
        if (store != null) store.flush();
        store = new Store(new File(configDir, "boxes"));
    }

    /**
     * Connects the letters to the mail of Essentials 2.13 (or says why it can't)
     * and sends a fresh hello to the players that already spoke the protocol.
     */
    private static void connect(boolean last) {
        connectPending = false;
        Ess ess = null;
        // Source "own" never looks for Essentials.
        if (!cfg.source.equals("own")) {
            Ess e = new Ess(cfg.essentialsPlugin);
            if (e.on()) {
                ess = e;
            } else if (cfg.source.equals("essentials") || Bk.pluginExists(cfg.essentialsPlugin) || !last) {
                // "essentials" mode, the plugin is there without its API yet, or it is still early — wait, do not fall back
                mail = null;
                off = "starting";
                // Keeps "starting" for the first 6000 ticks. After that it gives up once, and
                // gaveUp keeps the warning from repeating.
                if (ticks < 20 * 300 || gaveUp) return;
                gaveUp = true;
                off = "no " + cfg.essentialsPlugin + " 2.13 (" + e.off + ")";
                FineMail.LOG.warn("FineMail: source " + cfg.source + ", but " + e.off + ": the mail is off until /finemail reload finds it");
                return;
            }
            // "auto" without Essentials — we keep our own files
        }
        gaveUp = false;
        NAMES.build(ess == null);
        mail = new Mail(cfg, texts, store, ess, NAMES, MailServer::delivered);
        off = "";
        // Cleared so that the first poll after a connect compares every user afresh.
        SIGNATURES.clear();
        hidden = new ArrayList<String>();
        // Extra hidden patterns are added only with the Essentials backend.
        if (ess != null && cfg.hideEssentialsLines) hidden.addAll(ess.noticePatterns());
        if (ess != null) hidden.addAll(cfg.extraHidden);

        FineMail.LOG.info("FineMail: " + (cfg.enabled ? "on" : "off (config)")
                + ", letters in " + (ess != null
                ? "the mail of " + ess.name + " " + ess.version + " (+ dates, read marks, sent box in config/finehub/finemail/boxes)"
                : "config/finehub/finemail/boxes (own source)")
                + ", read " + node(cfg.permRead) + ", send " + node(cfg.permSend)
                + ", limits " + cfg.textMax + " chars, " + cfg.inboxMax + " in a box"
                + ", " + cfg.sendGapSeconds + " s between letters, " + (cfg.sendsPerHour > 0 ? cfg.sendsPerHour + " an hour" : "no hourly limit")
                + ", cards " + (cfg.cards ? (NOTES.available() ? "on (FineNotifications, api " + NOTES.version() + ")" : "off (no FineNotifications 1.2+)") : "off (config)")
                + ", chat lines of Essentials hidden for FineMail clients: " + hidden.size()
                + (ess != null && ess.mailCommandDisabled() ? "; /mail is disabled in Essentials" : ""));

        // The mail state and the hidden lines may have changed: refresh the clients.
        for (Session s : SESSIONS.values()) {
            EntityPlayerMP p = player(s.id);
            if (p != null && s.hello) hello(p, s);
        }
    }

    private static String node(String n) {
        // A null or blank node means everybody.
        return n == null || n.trim().isEmpty() ? "everybody" : n.trim();
    }

    public static void stop() {
        if (store != null) store.flush();
        // Cancels every shown card before the sessions are dropped.
        for (Session s : SESSIONS.values()) NOTES.cancel(s.card);
        started = false;
        TASKS.clear();
        SESSIONS.clear();
        SIGNATURES.clear();
        mail = null;
    }

    /** Does the mail serve now (there is a backend and the config allows it). */
    private static boolean usable() {
        return started && cfg.enabled && mail != null;
    }

    // ---- packet ------------------------------------------------------------

    @SubscribeEvent
    public void onPacket(cpw.mods.fml.common.network.FMLNetworkEvent.ServerCustomPacketEvent event) {
        if (!started) return;
        EntityPlayerMP player = ((NetHandlerPlayServer) event.handler).field_147369_b;
        try {
            io.netty.buffer.ByteBuf data = event.packet.payload();
            byte op = data.readByte();
            switch (op) {
                case Proto.C_HELLO: {
                    // The version short is optional; a bare hello counts as version 0.
                    int version = data.readableBytes() >= 2 ? data.readShort() : 0;
                    // Tasks are queued only after the whole packet was read, so a truncated packet
                    // queues nothing.
                    TASKS.add(() -> onHello(player, version));
                    break;
                }
                case Proto.C_STATE: {
                    boolean names = data.readBoolean();
                    TASKS.add(() -> state(player, names, false));
                    break;
                }
                case Proto.C_READ: {
                    int id = data.readInt();
                    boolean read = data.readBoolean();
                    // The lambda reads the mail field when the task runs on the tick, not when the
                    // packet arrives, so a reload in between uses the new backend.
                    TASKS.add(() -> act(player, op, () -> mail.mark(player.func_70005_c_(), id, read), 0L));
                    break;
                }
                case Proto.C_SEND: {
                    long nonce = data.readLong();
                    String to = Proto.str(data);
                    String subject = Proto.str(data);
                    String text = Proto.str(data);
                    TASKS.add(() -> send(player, nonce, to, subject, text));
                    break;
                }
                case Proto.C_DELETE: {
                    byte box = data.readByte();
                    int id = data.readInt();
                    TASKS.add(() -> act(player, op, () -> mail.delete(player.func_70005_c_(), box, id), 0L));
                    break;
                }
                case Proto.C_DELETE_READ: {
                    TASKS.add(() -> act(player, op, () -> mail.deleteRead(player.func_70005_c_()), 0L));
                    break;
                }
                default:
                    break;
            }
        } catch (RuntimeException e) {
            FineMail.LOG.warn("FineMail: broken packet from " + player.func_70005_c_());
        }
    }

    private static void send(EntityPlayerMP p, io.netty.buffer.ByteBuf out) {
        // Tasks run later than their packets, so the player may have left by now; then nothing is
        // sent.
        if (!online(p)) return;
        channel.sendTo(new cpw.mods.fml.common.network.internal.FMLProxyPacket(out, "FineMail"), p);
    }

    private static boolean online(EntityPlayerMP p) {
        // Online means the player has a net handler and is in the server's player list.
        return p.field_71135_a != null
                && net.minecraft.server.MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.contains(p);
    }

    private static EntityPlayerMP player(java.util.UUID id) {
        // Linear scan over online players; null when the player is offline.
        for (EntityPlayerMP p : Names.online()) if (p.func_110124_au().equals(id)) return p;
        return null;
    }

    private static Session session(EntityPlayerMP p) {
        return SESSIONS.computeIfAbsent(p.func_110124_au(), k -> new Session(p));
    }

    private static boolean mayRead(EntityPlayerMP p) {
        return Bk.has(p, cfg.permRead);
    }

    /**
     * The client spoke the protocol: reply with the mail flags, the Essentials
     * lines to hide and the current counter.
     */
    private static void onHello(EntityPlayerMP p, int version) {
        if (!online(p)) return;
        Session s = session(p);
        s.hello = true;
        hello(p, s);
    }

    private static void hello(EntityPlayerMP p, Session s) {
        io.netty.buffer.ByteBuf out = Unpooled.buffer();
        out.writeByte(Proto.S_HELLO);
        out.writeShort(Proto.VERSION);
        boolean on = usable();
        // H_ON: the mail works. H_HIDE: the client should hide Essentials lines; set only when on
        // and the list is not empty.
        out.writeInt((on ? Proto.H_ON : 0) | (on && !hidden.isEmpty() ? Proto.H_HIDE : 0));
        // When off, an empty list is sent, so the client hides nothing.
        Proto.strs(out, on ? hidden : new ArrayList<String>());
        int unread = on && mayRead(p) ? mail.unread(p.func_70005_c_()) : 0;
        out.writeInt(unread);
        // Remembered so that count() does not repeat the same number.
        s.lastCount = unread;
        send(p, out);
    }

    /** Send the counter to the client, only if it has actually changed (or always). */
    private static void count(EntityPlayerMP p, Session s, boolean always) {
        if (s == null || !s.hello || !usable()) return;
        int unread = mayRead(p) ? mail.unread(p.func_70005_c_()) : 0;
        if (!always && unread == s.lastCount) return;
        s.lastCount = unread;
        io.netty.buffer.ByteBuf out = Unpooled.buffer();
        out.writeByte(Proto.S_COUNT);
        out.writeInt(unread);
        send(p, out);
    }

    /** Full mail status for the client. */
    private static void state(EntityPlayerMP p, boolean names, boolean forced) {
        if (!online(p) || !started) return;
        Session ses = session(p);
        long now = System.currentTimeMillis();
        // Drops a plain state request within 300 ms of the last one. Forced sends after an action
        // and requests for names always pass.
        if (!forced && !names && now - ses.lastState < 300L) return; // suppress a burst of state requests
        ses.lastState = now;

        String me = p.func_70005_c_();
        io.netty.buffer.ByteBuf body = Unpooled.buffer();
        body.writeShort(Proto.VERSION);
        body.writeLong(now);
        Proto.str(body, me);

        boolean on = usable();
        boolean read = on && mayRead(p);
        boolean write = on && Bk.has(p, cfg.permSend);
        boolean muted = on && mail.essentials() && cfg.respectMute && Ess.muted(mail.ess.user(p));
        // F_READ: may read, F_SEND: may send, F_ESSENTIALS: the Essentials backend, F_CARDS: the
        // client supports cards, F_MUTED: muted in Essentials.
        int flags = (on ? Proto.F_ON : 0)
                | (read ? Proto.F_READ : 0)
                | (write ? Proto.F_SEND : 0)
                | (on && mail.essentials() ? Proto.F_ESSENTIALS : 0)
                | (on && cfg.cards && NOTES.supports(p) ? Proto.F_CARDS : 0)
                | (muted ? Proto.F_MUTED : 0);
        body.writeInt(flags);
        // the reason why the mail can't be used
        String note = "";
        // The first matching reason wins; a player who may read and a working mail get an empty
        // note.
        if (!started || cfg == null || !cfg.enabled) {
            note = texts == null ? "" : texts.get("fail.off");
        } else if (mail == null) {
            note = off.equals("starting") ? texts.get("fail.starting") : texts.get("fail.off");
        } else if (!read) {
            note = texts.get("fail.no_read", "node", cfg.permRead);
        }
        Proto.str(body, note);

        body.writeShort(cfg.subjectMax);
        body.writeShort(cfg.textMax);
        body.writeShort(cfg.linesMax);
        body.writeShort(cfg.inboxMax);
        body.writeInt(on ? mail.waitSeconds(me, now) : 0);
        body.writeShort(cfg.sendGapSeconds);

        Box b = read ? mail.sync(me, null) : null;
        List<Letter> inbox = b == null ? new ArrayList<Letter>() : b.inbox;
        Proto.varint(body, inbox.size());
        for (Letter l : inbox) {
            body.writeInt(l.id);
            // Letters from the server are shown as "Server". Inbox text is passed through
            // Bk.strip; sent text is passed unchanged.
            Proto.str(body, l.fromServer() ? "Server" : l.from);
            body.writeLong(l.time);
            body.writeByte((l.read ? Proto.L_READ : 0) | (l.subject ? Proto.L_SUBJECT : 0) | (l.fromServer() ? Proto.L_SERVER : 0));
            Proto.str(body, Bk.strip(l.text));
        }
        List<Letter> sent = b == null ? new ArrayList<Letter>() : b.sent;
        Proto.varint(body, sent.size());
        for (Letter l : sent) {
            body.writeInt(l.id);
            Proto.str(body, l.to);
            body.writeLong(l.time);
            // Sent letters always carry the read bit.
            body.writeByte(Proto.L_READ | (l.subject ? Proto.L_SUBJECT : 0));
            Proto.str(body, l.text);
        }

        // addressee lists — only when the names were asked for and only with the right to write
        body.writeBoolean(names && write);
        if (names && write) {
            List<String> online = new ArrayList<String>();
            for (EntityPlayerMP o : Names.online()) {
                // The player and anyone they cannot see are left out.
                if (o == p) continue;
                if (!Bk.canSee(p, o)) continue;
                online.add(o.func_70005_c_());
            }
            online.sort(String.CASE_INSENSITIVE_ORDER);
            Proto.strs(body, online);
            Proto.strs(body, known(me, online));
        }

        send(p, Proto.pack(Proto.S_STATE, body));
        count(p, ses, false);
    }

    /** Players known to the server, but currently offline, as possible addressees. */
    private static List<String> known(String me, List<String> online) {
        // The name list is rebuilt when older than 10 minutes (600000 ms).
        if (System.currentTimeMillis() - NAMES.builtAt() > 600_000L) NAMES.build(!mail.essentials());
        Set<String> skip = new HashSet<String>();
        // Lower case with Locale.ROOT, so the player and online names are not repeated among
        // offline ones.
        skip.add(me.toLowerCase(java.util.Locale.ROOT));
        for (String o : online) skip.add(o.toLowerCase(java.util.Locale.ROOT));
        // Case-insensitive, so names differing only in case collapse into one entry.
        TreeSet<String> out = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        if (mail.essentials()) {
            for (String k : mail.ess.knownKeys()) {
                if (!skip.contains(k)) out.add(NAMES.real(k));
            }
        } else {
            for (String n : NAMES.played()) {
                if (!skip.contains(n.toLowerCase(java.util.Locale.ROOT))) out.add(n);
            }
        }
        List<String> list = new ArrayList<String>(out);
        // After sorting, keeps the first knownMax names alphabetically.
        return list.size() > cfg.knownMax ? list.subList(0, cfg.knownMax) : list;
    }

    private static void act(EntityPlayerMP p, byte op, Action action, long nonce) {
        if (!online(p)) return;
        Session s = session(p);
        long now = System.currentTimeMillis();
        Result r;
        if (!usable()) {
            r = Result.fail(mail == null && started && cfg.enabled && off.equals("starting")
                    ? texts.get("fail.starting") : texts.get("fail.off"));
        } else if (!mayRead(p)) {
            r = Result.fail(texts.get("fail.no_read", "node", cfg.permRead));
        } else if (now - s.lastAction < cfg.actionGapMs && op != Proto.C_READ) {
            r = Result.fail(texts.get("fail.too_fast"));
        } else {
            s.lastAction = now;
            try {
                r = action.run();
            } catch (RuntimeException e) {
                FineMail.LOG.warn("FineMail: action " + op + " of " + p.func_70005_c_() + " failed", e);
                r = Result.fail(texts.get("fail.error"));
            }
        }
        result(p, op, r, nonce);
        // Every action, refused or not, is followed by the result and then a fresh forced state.
        state(p, false, true);
    }

    private static void result(EntityPlayerMP p, byte op, Result r, long nonce) {
        io.netty.buffer.ByteBuf out = Unpooled.buffer();
        out.writeByte(Proto.S_RESULT);
        out.writeByte(op);
        out.writeBoolean(r.ok);
        Proto.str(out, r.text);
        out.writeLong(nonce);
        out.writeInt(r.select);
        out.writeByte(r.box);
        send(p, out);
    }

    /** Send a letter with a dedup by nonce; a repeated request does not send it twice. */
    private static void send(EntityPlayerMP p, long nonce, String to, String subject, String text) {
        if (!online(p)) return;
        Session s = session(p);
        // Nonce 0 means no dedup. A known nonce replays the stored result without the gap check
        // and without a second letter.
        Result before = nonce == 0 ? null : s.nonces.get(nonce);
        if (before != null) {
            result(p, Proto.C_SEND, before, nonce);
            state(p, false, true);
            return;
        }
        // A one-slot array because the lambda cannot assign a local. It stays null when act
        // refused before running the action or the action threw.
        Result[] keep = new Result[1];
        act(p, Proto.C_SEND, () -> {
            Result r = mail.send(p, to, subject, text);
            keep[0] = r;
            return r;
        }, nonce);
        // Only successful results are remembered, so a retry after any failure really sends.
        if (keep[0] != null && keep[0].ok && nonce != 0) s.nonces.put(nonce, keep[0]);
    }

    // ---- notices and counter -----------------------------------------------

    /** A new letter has arrived for the player — count, notify. */
    private static void delivered(String nick, Letter l) {
        EntityPlayerMP p = Names.player(nick);
        if (p == null) return;
        Session s = SESSIONS.get(p.func_110124_au());
        if (s == null || !s.hello || !mayRead(p)) return;
        count(p, s, false);
        // The counter is updated first, so it stays right even while the join notice is pending.
        if (!s.joinDone) return; // still joining; the join notice will tell about it
        String from = l.fromServer() ? "" : l.from;
        if (cfg.cards && NOTES.supports(p)) {
            // a card is still shown: replace it with one counting the new letters
            if (s.card != 0 && NOTES.pending(s.card)) {
                NOTES.cancel(s.card);
                s.cardNew++;
            } else {
                s.cardNew = 1;
            }
            String text = s.cardNew > 1
                    ? texts.get("card.more", "n", String.valueOf(s.cardNew), "player", from.isEmpty() ? "сервера" : from)
                    : (from.isEmpty() ? texts.get("card.new_server") : texts.get("card.new", "player", from));
            String preview = preview(l);
            card(p, s, text + (preview.isEmpty() ? "" : "\n&7" + preview), l.id);
        } else if (cfg.chatLines) {
            chat(p, texts.get("chat.new", "player", from.isEmpty() ? "сервера" : from), l.id);
        }
    }

    /** The first line of the text of a letter for a card, shortened to 48 chars. */
    private static String preview(Letter l) {
        String t = Bk.strip(l.text).trim();
        int nl = t.indexOf('\n');
        if (nl >= 0) t = t.substring(0, nl).trim();
        // Longer than 48 chars gives 45 chars plus "...", 48 in total.
        return t.length() > 48 ? t.substring(0, 45) + "..." : t;
    }

    /**
     * A card about mail (FineNotifications 1.2+); “Open” opens the given
     * letter in the client, any outcome clears the card of the session.
     */
    private static void card(EntityPlayerMP p, Session s, String text, int letter) {
        java.util.Map<String, String> options = new HashMap<String, String>();
        if (!cfg.cardIcon.trim().isEmpty()) options.put("icon", cfg.cardIcon.trim());
        options.put("yes", texts.get("card.open"));
        options.put("no", texts.get("card.later"));
        options.put("tag", "mail");
        // The callbacks keep only the UUID and look the session and player up again when they
        // fire, because the player may have left or rejoined with a new session.
        java.util.UUID id = s.id;
        s.card = NOTES.ask(p, texts.get("card.title"), text, cfg.cardSeconds,
                () -> {
                    Session now = SESSIONS.get(id);
                    if (now != null) {
                        now.card = 0;
                        now.cardNew = 0;
                    }
                    EntityPlayerMP pl = player(id);
                    if (pl != null) open(pl, letter);
                },
                () -> {
                    Session now = SESSIONS.get(id);
                    if (now != null) {
                        now.card = 0;
                        now.cardNew = 0;
                    }
                },
                () -> {
                    Session now = SESSIONS.get(id);
                    if (now != null) {
                        now.card = 0;
                        now.cardNew = 0;
                    }
                },
                options);
    }

    private static void open(EntityPlayerMP p, int letter) {
        io.netty.buffer.ByteBuf out = Unpooled.buffer();
        out.writeByte(Proto.S_OPEN);
        out.writeInt(letter);
        send(p, out);
    }

    /**
     * A notice line in the chat: {open} in the text becomes a clickable link
     * that runs /mailmenu with the letter.
     */
    private static void chat(EntityPlayerMP p, String line, int letter) {
        // '&' becomes the section sign for colour codes. Only the first {open} becomes a link.
        String text = line.replace('&', '\u00a7');
        int at = text.indexOf("{open}");
        net.minecraft.util.IChatComponent c = new net.minecraft.util.ChatComponentText(at >= 0 ? text.substring(0, at) : text);
        if (at >= 0) {
            net.minecraft.util.ChatComponentText link = new net.minecraft.util.ChatComponentText(texts.get("chat.open").replace('&', '\u00a7'));
            link.func_150256_b().func_150241_a(new net.minecraft.event.ClickEvent(net.minecraft.event.ClickEvent.Action.RUN_COMMAND, "/mailmenu " + letter));
            link.func_150256_b().func_150209_a(new net.minecraft.event.HoverEvent(net.minecraft.event.HoverEvent.Action.SHOW_TEXT,
                    new net.minecraft.util.ChatComponentText("Открыть почту")));
            c.func_150257_a(link);
            String rest = text.substring(at + "{open}".length());
            if (!rest.isEmpty()) c.func_150257_a(new net.minecraft.util.ChatComponentText(rest));
        }
        p.func_145747_a(c);
    }

    /** A one-time notice about mail for a player who has joined. */
    private static void joinNotices(long now) {
        // Iterates over a copy of the sessions.
        for (Session s : new ArrayList<Session>(SESSIONS.values())) {
            if (s.joinDone) continue;
            long since = now - s.joinAt;
            EntityPlayerMP p = player(s.id);
            // Nothing is decided before joinDelaySeconds have passed since the login.
            if (p == null || since < cfg.joinDelaySeconds * 1000L) continue;
            // Give the client time to say hello, and FineNotifications time to show up
            // on the client, before the notice is decided.
            boolean cards = cfg.cards && NOTES.supports(p);
            // A client without hello gets 20 s. After that joinDone is set and nothing is sent, as
            // for a vanilla client.
            if (!s.hello && since < 20_000L) continue; // no hello yet
            // If FineNotifications is on the server but this client does not report it yet, waits
            // up to 12 s before choosing chat lines.
            if (s.hello && !cards && cfg.cards && NOTES.available() && since < 12_000L)
                continue; // cards may still become supported by this client
            // Set before the remaining checks, so the join notice is decided exactly once; later
            // letters go through delivered.
            s.joinDone = true;
            if (!s.hello || !mayRead(p)) continue;
            int unread = mail.unread(p.func_70005_c_());
            // Forced, because the hello may have sent the same number before the join delay.
            count(p, s, true); // send the counter even if it has not changed
            if (unread <= 0) continue;
            String n = String.valueOf(unread);
            if (cards) {
                // With 0 here, a letter arriving while the join card is shown makes cardNew 1 and
                // shows the single-letter text.
                s.cardNew = 0; // the join card does not count new letters
                // Letter 0: "Open" on the join card opens no specific letter.
                card(p, s, texts.get("card.join", "n", n, "letters", texts.letters(unread)), 0);
            } else if (cfg.chatLines) {
                chat(p, texts.get("chat.join", "n", n, "letters", texts.letters(unread)), 0);
            }
        }
    }

    /**
     * The poll of Essentials: a box is synced only when the signature of the
     * cached user has changed.
     */
    private static void poll() {
        if (mail == null || !mail.essentials()) return;
        for (Object u : mail.ess.cachedUsers()) {
            String nick = Ess.userName(u);
            if (nick.isEmpty()) continue;
            String key = nick.toLowerCase(java.util.Locale.ROOT);
            long sig = Ess.signature(u);
            // put returns the previous signature. Unchanged users are skipped, and a first
            // sighting with signature 0 is only recorded.
            Long before = SIGNATURES.put(key, sig);
            if (before != null && before == sig) continue;
            if (before == null && sig == 0L) continue;
            List<Letter> fresh = new ArrayList<Letter>();
            String real = NAMES.real(nick);
            // A box counts as known if its signature was seen before or a stored box file exists.
            // A first sync only fills the box and sends no notices.
            boolean had = before != null || store.exists(real);
            Box b = mail.sync(real, fresh);
            EntityPlayerMP p = Names.player(real);
            if (p == null) continue;
            Session s = SESSIONS.get(p.func_110124_au());
            // Only boxes known before report their new letters; a first sync only fills the box.
            if (had) for (Letter l : fresh) delivered(real, l);
            if (s != null) count(p, s, false);
            if (b.dirty) store.save(b);
        }
    }

    @SubscribeEvent
    public void onTick(cpw.mods.fml.common.gameevent.TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase, and only while started.
        if (event.phase != cpw.mods.fml.common.gameevent.TickEvent.Phase.END || !started) return;
        ticks++;
        // The first tick after start always connects. Until then retries run every 20 ticks, and
        // only while ticks <= 6000 (5 minutes at 20 tps) and before giving up. The argument
        // becomes true from tick 200, and only then may "auto" fall back to its own files.
        if (connectPending || (mail == null && !gaveUp && ticks % 20 == 0 && ticks <= 20 * 300)) {
            // Counted in ticks since the start, so that Essentials has time to come up
            // before the own files are used instead.
            connect(ticks >= 200);
        }
        Runnable task;
        // At most 64 queued requests run per tick; the rest wait for the next tick. A request that
        // throws is logged and does not stop the ones after it.
        for (int i = 0; i < 64 && (task = TASKS.poll()) != null; i++) {
            try {
                task.run();
            } catch (RuntimeException e) {
                FineMail.LOG.warn("FineMail: a request failed", e);
            }
        }
        // Join notices, polling and flushing run only with a backend and the mail enabled.
        if (mail == null || !cfg.enabled) return;
        try {
            if (ticks % 10 == 0) joinNotices(System.currentTimeMillis());
            if (ticks % cfg.pollTicks == 0) poll();
            // Flushes every 1200 ticks, one minute at 20 tps.
            if (ticks % (20 * 60) == 0) store.flush();
        } catch (RuntimeException e) {
            FineMail.LOG.warn("FineMail: the notices failed", e);
        }
    }

    @SubscribeEvent
    public void onLogin(cpw.mods.fml.common.gameevent.PlayerEvent.PlayerLoggedInEvent event) {
        if (!started || !(event.player instanceof EntityPlayerMP)) return;
        EntityPlayerMP p = (EntityPlayerMP) event.player;
        // A login always starts a fresh session; session() creates one lazily only if this was
        // missed.
        SESSIONS.put(p.func_110124_au(), new Session(p));
        NAMES.seen(p.func_70005_c_());
    }

    @SubscribeEvent
    public void onLogout(cpw.mods.fml.common.gameevent.PlayerEvent.PlayerLoggedOutEvent event) {
        if (!started) return;
        Session s = SESSIONS.remove(event.player.func_110124_au());
        // A card still shown is cancelled with the session.
        if (s != null) NOTES.cancel(s.card);
    }

    private interface Action {
        Result run();
    }

    /** `/finemail reload` and a line about the status. */
    private static final class AdminCommand extends CommandBase {

        @Override
        public String func_71517_b() {
            return "finemail";
        }

        @Override
        public String func_71518_a(ICommandSender sender) {
            return "/finemail reload|status";
        }

        @Override
        public int func_82362_a() {
            // Permission level 2.
            return 2;
        }

        @Override
        public void func_71515_b(ICommandSender sender, String[] args) {
            // Anything but exactly "reload" prints the status.
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                load();
                // Resets gaveUp so a failed reload may warn again. true allows the fallback to own
                // files.
                gaveUp = false;
                connect(true);
                sender.func_145747_a(new net.minecraft.util.ChatComponentText("FineMail: config, texts and Essentials read again: " + status()));
                return;
            }
            sender.func_145747_a(new net.minecraft.util.ChatComponentText("FineMail 1.0.1: " + status()));
        }

        private static String status() {
            int clients = 0;
            for (Session s : SESSIONS.values()) if (s.hello) clients++;
            return (cfg.enabled ? "on" : "off")
                    + ", " + (mail == null ? "not ready (" + off + ")" : (mail.essentials() ? "letters in Essentials" : "own files"))
                    + ", boxes " + store.files() + " (" + store.cached() + " in memory)"
                    + ", players with FineMail " + clients
                    + ", cards " + (cfg.cards && NOTES.available() ? "on" : "off");
        }
    }
}

package su.fm.finemail.client;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;

import su.fm.finemail.FineMail;
import su.fm.finemail.net.Proto;
import su.fm.finemail.server.MailServer;

/** The client part of the FineMail protocol and the state the window reads. */
public final class MailClient {

    static final MailClient INSTANCE = new MailClient();

    /** Default chat lines of Essentials about mail; each pattern must match the whole line. */
    private static final List<String> DEFAULT_HIDDEN = Arrays.asList(
            Pattern.quote("У Вас есть") + "\\s*\\d+\\s*"
                    + Pattern.quote("новых писем! Введите /mail read для просмотра своей почты."),
            Pattern.quote("Нет новых писем."),
            Pattern.quote("You have") + "\\s*\\d+\\s*"
                    + Pattern.quote("messages! Type /mail read to view your mail."),
            Pattern.quote("You have no new mail.")
    );

    /**
     * Handlers write these fields and the window and FineHub read them; each is replaced whole,
     * never changed in place.
     */
    static volatile State state;
    static volatile boolean serverHas;
    /** Set by the server's answer to hello. */
    static volatile boolean ready;
    /** Sent hello to the server, do not send again during this connection. */
    static volatile boolean helloSent;
    static volatile int unread;
    /** Millisecond of the last request for the state. */
    static volatile long askedAt;
    /** Names of players online and known; the server sends them only on request. */
    static volatile List<String> online = Collections.emptyList();
    static volatile List<String> known = Collections.emptyList();
    /** Millisecond of the last request with names. */
    static volatile long namesAt;
    /** The last phrase of the server about an operation. */
    static volatile String message = "";
    /** Whether that phrase tells of a success. */
    static volatile boolean messageOk;
    /** Millisecond the phrase came; 0 — none. */
    static volatile long messageAt;
    /** The last answered operation and its nonce, so the window recognizes its own answer. */
    static volatile byte lastOp;
    static volatile long lastNonce;
    /** The letter and its box the server asked the window to select. */
    static volatile int select;
    static volatile byte selectBox;
    /** Millisecond an operation was sent; 0 — nothing waits. */
    static volatile long busyAt;

    /** Compiled patterns of hidden lines and whether to hide; each is replaced whole on update. */
    private static volatile List<Pattern> hidden = compile(DEFAULT_HIDDEN);
    private static volatile boolean hide = true;
    /** finemail-hidden.txt in the module's folder, rewritten at each join. */
    private static File hiddenFile;
    /** How many lines were hidden and the last of them, for the debug line. */
    static volatile int hiddenCount;
    static volatile String lastHidden = "";

    private MailClient() {}

    /** Reads the patterns saved at the last join; without the file the defaults stay. */
    static void loadHidden(File configDir) {
        hiddenFile = new File(configDir, "finemail-hidden.txt");
        // Without the file the defaults and hide = true stay as they are.
        if (!hiddenFile.isFile()) {
            return;
        }
        try {
            List<String> lines = Files.readAllLines(hiddenFile.toPath(), StandardCharsets.UTF_8);
            List<String> pats = new ArrayList<>();
            boolean on = true;
            for (String l : lines) {
                // The last "#hide=" line wins; 6 is the length of "#hide=", and anything but
                // "true", in any case, reads as false.
                if (l.startsWith("#hide=")) {
                    on = Boolean.parseBoolean(l.substring(6).trim());
                } else if (!l.trim().isEmpty() && !l.startsWith("#")) {
                    pats.add(l.trim());
                }
            }
            hide = on;
            // A file with no pattern lines leaves an empty list, so nothing is hidden even with
            // hide on.
            hidden = compile(pats);
        } catch (IOException | RuntimeException e) {
            // On a read error both hide and the patterns keep their previous values.
            FineMail.LOG.warn("FineMail: " + hiddenFile + " not read: " + e);
        }
    }

    private static void saveHidden(boolean on, List<String> pats) {
        // Null until loadHidden ran.
        if (hiddenFile == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add("# FineMail: the chat lines of the server's Essentials about mail to hide (Java regular expressions of the whole line).");
        lines.add("# Written by the server at each join; the next join uses them before the server answers.");
        // The same "#hide=" key loadHidden reads back.
        lines.add("#hide=" + on);
        lines.addAll(pats);
        try {
            Files.write(hiddenFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Not saved: the next join writes it again.
        }
    }

    private static List<Pattern> compile(List<String> pats) {
        List<Pattern> out = new ArrayList<>();
        for (String p : pats) {
            try {
                out.add(Pattern.compile(p));
            } catch (PatternSyntaxException e) {
                // A bad pattern is dropped and the rest stay in use.
                FineMail.LOG.warn("FineMail: bad line pattern " + p + ": " + e.getDescription());
            }
        }
        return out;
    }

    /** Formatting is stripped and each pattern must match the whole trimmed line. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onChat(ClientChatReceivedEvent event) {
        // Three switches must all allow hiding: the server has the mod, it asked to hide, and the
        // player's config agrees.
        if (!serverHas || !hide || !ClientConfig.hideEssentialsLines || event.message == null) {
            return;
        }
        String line = EnumChatFormatting.func_110646_a(event.message.func_150260_c());
        if (line == null) {
            return;
        }
        line = line.trim();
        for (Pattern p : hidden) {
            if (p.matcher(line).matches()) {
                event.setCanceled(true);
                hiddenCount++;
                lastHidden = line;
                return;
            }
        }
    }

    /** Asks the server for the state, with the names of players if {@code names}. */
    static void ask(boolean names) {
        askedAt = System.currentTimeMillis();
        if (names) {
            // namesAt moves only with requests that ask for names.
            namesAt = askedAt;
        }
        send(Unpooled.buffer().writeByte(Proto.C_STATE).writeBoolean(names));
    }

    /**
     * Not marked busy, unlike delete and send.
     */
    static void markRead(int id, boolean read) {
        send(Unpooled.buffer().writeByte(Proto.C_READ).writeInt(id).writeBoolean(read));
    }

    static void delete(byte box, int id) {
        busyAt = System.currentTimeMillis();
        send(Unpooled.buffer().writeByte(Proto.C_DELETE).writeByte(box).writeInt(id));
    }

    static void deleteRead() {
        busyAt = System.currentTimeMillis();
        send(Unpooled.buffer().writeByte(Proto.C_DELETE_READ));
    }

    static void sendLetter(long nonce, String to, String subject, String text) {
        busyAt = System.currentTimeMillis();
        ByteBuf out = Unpooled.buffer();
        out.writeByte(Proto.C_SEND);
        out.writeLong(nonce);
        Proto.str(out, to);
        Proto.str(out, subject);
        Proto.str(out, text);
        send(out);
    }

    /** An operation still waits for its answer, at most five seconds. */
    static boolean busy() {
        // Example: busyAt 1000 and now 6000 is not busy any more. Requests dropped by send get no
        // answer, so busy() simply runs out after five seconds.
        return busyAt != 0 && System.currentTimeMillis() - busyAt < 5_000L;
    }

    private static void send(ByteBuf data) {
        // Only with a player in the world, an open channel and a server that has the mod.
        if (Minecraft.func_71410_x().field_71439_g == null || MailServer.channel() == null || !serverHas) {
            return;
        }
        MailServer.channel().sendToServer(new FMLProxyPacket(data, "FineMail"));
    }

    /** Forget the state when you leave the server, so that the next join asks fresh data. */
    static void clear() {
        // The hidden patterns and the hide flag survive, so they still apply at the next join
        // until the server's hello replaces them.
        state = null;
        ready = false;
        helloSent = false;
        unread = 0;
        message = "";
        messageAt = 0;
        busyAt = 0;
        select = 0;
        online = Collections.emptyList();
        known = Collections.emptyList();
        namesAt = 0;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Works once per tick, at the end phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();

        if (!helloSent && serverHas && mc.field_71439_g != null && mc.field_71441_e != null) {
            // Set before sending so the hello goes only once per connection; clear resets it on
            // disconnect.
            helloSent = true;
            send(Unpooled.buffer().writeByte(Proto.C_HELLO).writeShort(Proto.VERSION));
        }

        MailMenu.tick();
        debug(mc);
    }

    /**
     * JVM property {@code finemail.debug}: path of a file where the client's state is written every half
     * second while {@link GuiMail} is not open. Without the property nothing is written.
     */
    static final String DEBUG = System.getProperty("finemail.debug");
    private static long debugAt;

    /** One line describing the state of the client side. */
    static String debugLine() {
        return "client unread " + unread
                + " ready " + ready + " serverHas " + serverHas
                + " hidden " + hiddenCount + " lasthidden " + lastHidden.replace(' ', '_')
                + " names " + online.size() + "/" + known.size()
                + " message " + (messageOk ? "ok " : "no ")
                + message.replace(' ', '_').replace('\n', '|') + "\n";
    }

    private static void debug(Minecraft mc) {
        long now = System.currentTimeMillis();

        // At most one write per 500 ms, and none while GuiMail is open.
        if (DEBUG == null || mc.field_71462_r instanceof GuiMail || now - debugAt < 500L) {
            return;
        }
        debugAt = now;
        try {
            // Overwrites the file each time, so it holds only the latest state.
            Files.write(new File(DEBUG).toPath(),
                    ("screen " + (mc.field_71462_r == null ? "none" : mc.field_71462_r.getClass().getName()) + "\n"
                            + debugLine()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // Only a debug aid.
        }
    }

    @SubscribeEvent
    public void onPacket(FMLNetworkEvent.ClientCustomPacketEvent event) {
        try {
            // The fields are read in the order the server writes them, and all reads happen here,
            // before the lambdas; the lambdas only assign values already read.
            ByteBuf data = event.packet.payload();
            byte op = data.readByte();
            Minecraft mc = Minecraft.func_71410_x();

            switch (op) {
                case Proto.S_HELLO: {
                    // hello: version, flags, patterns of hidden lines, unread count
                    int version = data.readShort();
                    int flags = data.readInt();
                    List<String> pats = Proto.strs(data);
                    int n = data.readInt();
                    // H_ON sets ready and H_HIDE sets hide; H_ON | H_HIDE sets both.
                    boolean on = (flags & Proto.H_ON) != 0;
                    boolean hideNow = (flags & Proto.H_HIDE) != 0;
                    // A version mismatch is only logged; the values are applied anyway.
                    if (version != Proto.VERSION) {
                        FineMail.LOG.warn("FineMail: the server speaks version " + version + ", this client " + Proto.VERSION);
                    }
                    mc.func_152344_a(() -> {
                        ready = on;
                        unread = n;
                        hide = hideNow;
                        hidden = compile(pats);
                        saveHidden(hideNow, pats);
                    });
                    break;
                }
                case Proto.S_STATE: {
                    // the state of the mail
                    State s = State.read(Proto.unpack(data));
                    s.receivedAt = System.currentTimeMillis();
                    if (s.version != Proto.VERSION) {
                        FineMail.LOG.warn("FineMail: the server speaks version " + s.version + ", this client " + Proto.VERSION);
                    }
                    mc.func_152344_a(() -> {
                        // On a version mismatch the state is stored, but its counts and names are not used.
                        state = s;
                        if (s.version == Proto.VERSION) {
                            unread = s.unread();
                            if (s.hasNames) {
                                online = s.online;
                                known = s.known;
                            }
                        }
                    });
                    break;
                }
                case Proto.S_COUNT: {
                    // unread count
                    int n = data.readInt();
                    mc.func_152344_a(() -> {
                        // A refresh is asked only when the count grows and the window is open.
                        boolean more = n > unread;
                        unread = n;
                        // A new letter while the window is open: ask for the fresh state.
                        if (more && mc.field_71462_r instanceof GuiMail) {
                            ask(false);
                        }
                    });
                    break;
                }
                case Proto.S_RESULT: {
                    // result of an operation
                    byte action = data.readByte();
                    boolean ok = data.readBoolean();
                    String text = Proto.str(data);
                    long nonce = data.readLong();
                    int sel = data.readInt();
                    byte selBox = data.readByte();
                    // The nonce lets the window tell the answer to its own click from others.
                    mc.func_152344_a(() -> {
                        busyAt = 0;
                        lastOp = action;
                        lastNonce = nonce;
                        // An empty phrase of a success keeps the previous phrase.
                        if (!text.isEmpty() || !ok) {
                            message = text;
                            messageOk = ok;
                            messageAt = System.currentTimeMillis();
                        }
                        // Where the server asks, the window selects a letter.
                        if (ok && sel != 0) {
                            select = sel;
                            selectBox = selBox;
                        }
                        if (mc.field_71462_r instanceof GuiMail) {
                            ((GuiMail) mc.field_71462_r).result(action, ok, nonce);
                        }
                    });
                    break;
                }
                case Proto.S_OPEN: {
                    // open the window at a letter
                    int id = data.readInt();
                    mc.func_152344_a(() -> MailMenu.openAt(id));
                    break;
                }
                // Unknown operations are ignored.
                default:
                    break;
            }
        } catch (Exception e) {
            FineMail.LOG.warn("FineMail: broken answer of the server", e);
        }
    }

    @SubscribeEvent
    public void onDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        // Like the packet handlers, clear goes through func_152344_a.
        Minecraft.func_71410_x().func_152344_a(MailClient::clear);
    }
}

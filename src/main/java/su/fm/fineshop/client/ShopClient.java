/*
 * Client half of the shop protocol: it builds request packets that start with an opcode byte,
 * decodes server replies, and keeps the last shop state, wallet, result message and history in
 * static volatile fields that the shop screen reads. Every request goes through send, which drops
 * it unless field_71439_g is set, a channel exists and serverHas is true. onPacket reads each
 * reply's fields at once, then passes the field updates as lambdas to func_152344_a instead of
 * applying them inline. onTick sends the hello once per session, and a disconnect runs clear so
 * the next session starts from empty fields.
 */
package su.fm.fineshop.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;

import su.fm.finelib.price.Fmt;
import su.fm.finelib.price.Match;
import su.fm.fineshop.FineShop;
import su.fm.fineshop.model.Codec;
import su.fm.fineshop.net.Proto;
import su.fm.fineshop.server.ShopServer;

/**
 * клиентская сторона магазина: запросы к серверу и принятые от него ответы
 */
public final class ShopClient {
    /**
     * The constructor is private, so the event handlers below can only be reached through this one
     * instance.
     */
    static final ShopClient INSTANCE = new ShopClient();

    /**
     * Shared source for the random operation nonces.
     */
    private static final Random RANDOM = new Random();

    /**
     * Last shop state decoded from S_STATE; null before the first one arrives and after clear.
     */
    static volatile State state;

    /**
     * Gate for send: while false, every request is dropped, including the hello in onTick.
     */
    static volatile boolean serverHas;

    /**
     * Set from the flag carried by S_HELLO; clear resets it to false.
     */
    static volatile boolean ready;
    /**
     * Keeps onTick from sending C_HELLO more than once per session; only clear allows another
     * hello.
     */
    static volatile boolean helloSent;
    /**
     * Time of the last open or wallet request.
     */
    static volatile long askedAt;

    /** null - сервер не прислал значение */
    static volatile BigDecimal money;
    /**
     * Follows the same null rule as money; wallet always replaces both together.
     */
    static volatile BigDecimal donate;
    /**
     * Takes true when the wallet object has no donateUp key.
     */
    static volatile boolean donateUp = true;
    static volatile long walletAt;

    /** последнее сообщение сервера */
    static volatile String message = "";
    /**
     * True when message came from a successful result.
     */
    static volatile boolean messageOk;
    static volatile long messageAt;
    /**
     * Nonce and op name of the last S_RESULT, whether or not it matched pending.
     */
    static volatile long lastNonce;
    static volatile String lastOp = "";

    /** отправленная операция, ответ на которую еще не пришел; 0 - нет такой */
    static volatile long pending;
    /**
     * Send time of pending, so busy can stop waiting after 8 seconds.
     */
    static volatile long pendingAt;

    static volatile int selectTab;
    static volatile int selectLot;

    /** последний принятый ответ на запрос истории */
    static volatile JsonObject history;
    /** номер последнего запроса истории */
    static volatile long historySeq;
    /**
     * Send time of the last history request; 0 means none, which historyWaiting treats as not
     * waiting.
     */
    static volatile long historyAskedAt;
    /**
     * Text of the last failed history reply; empty when there is none.
     */
    static volatile String historyError = "";
    /**
     * Not volatile; it is read and increased only in askHistory, so the first request gets 1.
     */
    private static long historyCounter;


    private ShopClient() {
    }

    /**
     * Replaces money and donate together, so an object that carries only money sets donate back to
     * null even if it had a value. Called for S_WALLET replies and from State.read when a state
     * embeds a wallet.
     */
    static void wallet(JsonObject w) {
        money = w.has("money") ? Codec.dec(w, "money") : null;
        donate = w.has("donate") ? Codec.dec(w, "donate") : null;
        donateUp = Codec.bool(w, "donateUp", true);
        walletAt = System.currentTimeMillis();
    }

    static void opened() {
        // Stamped before sending, so askedAt changes even when send drops the packet.
        askedAt = System.currentTimeMillis();

        // Every request starts with one opcode byte, one of the C_ codes in Proto.
        send(Unpooled.buffer().writeByte(Proto.C_OPEN));
    }

    static void closed() {
        send(Unpooled.buffer().writeByte(Proto.C_CLOSE));
    }

    static void askWallet() {
        askedAt = System.currentTimeMillis();

        send(Unpooled.buffer().writeByte(Proto.C_WALLET));
    }

    /** случайный ненулевой ник операции */
    private static long nonce() {
        long n = RANDOM.nextLong();

        // pending uses 0 to mean no operation, so a zero draw is remapped to 1 and a real nonce
        // never equals it.
        return n == 0 ? 1 : n;
    }

    /** операция ушла, ответа еще нет и прошло меньше 8 секунд */
    static boolean busy() {
        // After 8000 ms without an answer this turns false even though pending still holds the
        // nonce; sent at 1000, it is busy at 8999 and not busy at 9000.
        return pending != 0 && System.currentTimeMillis() - pendingAt < 8000;
    }

    /** возвращает ник отправленной покупки */
    static long buy(int lot, int ver, int alt, int units) {
        long n = nonce();

        // pending is set before sending, so busy turns true even when send drops the packet.
        pending = n;
        pendingAt = System.currentTimeMillis();

        // Layout: byte C_BUY, long nonce and four ints, 1 + 8 + 16 = 25 bytes.
        ByteBuf out = Unpooled.buffer();

        out.writeByte(Proto.C_BUY);
        out.writeLong(n);
        out.writeInt(lot);
        out.writeInt(ver);
        out.writeInt(alt);
        out.writeInt(units);

        send(out);

        return n;
    }

    /** одна и та же покупка дважды, с одним и тем же ником */
    static void buyTwice(int lot, int ver, int alt, int units) {
        // Unlike buy, this leaves pending untouched and returns nothing; one nonce is drawn for
        // both packets, so the two payloads are identical.
        long n = nonce();

        for (int i = 0; i < 2; i++) {
            ByteBuf out = Unpooled.buffer();

            out.writeByte(Proto.C_BUY);
            out.writeLong(n);
            out.writeInt(lot);
            out.writeInt(ver);
            out.writeInt(alt);
            out.writeInt(units);

            send(out);
        }
    }

    static long askHistory(JsonObject query) {
        // Sequential numbers rather than random nonces, so a reply can be matched against
        // historySeq and every reply to an older request counts as stale.
        long n = ++historyCounter;

        historySeq = n;
        historyAskedAt = System.currentTimeMillis();

        ByteBuf out = Unpooled.buffer();

        out.writeByte(Proto.C_HISTORY);
        out.writeLong(n);
        // A null query goes out as an empty JSON object.
        Proto.text(out, query == null ? "{}" : query.toString());

        send(out);

        return n;
    }

    /** ответ на последний запрос истории еще не пришел и прошло меньше 8 секунд */
    static boolean historyWaiting() {
        // Waiting means a request was made and the stored reply is missing or carries another seq;
        // with historySeq 3 and a stored seq of 2 it stays waiting until 8 seconds pass.
        return historyAskedAt > 0 && (history == null || Codec.lnum(history, "seq", 0L) != historySeq)
                && System.currentTimeMillis() - historyAskedAt < 8000;
    }

    /**
     * Like buy, it marks its nonce pending; the op name goes out as a str and the args as JSON
     * text, with null args sent as {}.
     */
    static long admin(String op, JsonObject args) {
        long n = nonce();

        pending = n;
        pendingAt = System.currentTimeMillis();

        ByteBuf out = Unpooled.buffer();

        out.writeByte(Proto.C_ADMIN);
        out.writeLong(n);
        Proto.str(out, op);
        Proto.text(out, args == null ? "{}" : args.toString());

        send(out);

        return n;
    }

    /** шлет, только если игрок в мире, канал есть и сервер с модом */
    private static void send(ByteBuf data) {
        if (Minecraft.func_71410_x().field_71439_g == null) {
            return;
        }

        if (ShopServer.channel() == null) {
            return;
        }

        if (!serverHas) {
            return;
        }

        ShopServer.channel()
                .sendToServer(new FMLProxyPacket(data, "FineShop"));
    }

    /**
     * Resets the session fields only; serverHas, historySeq, historyCounter, lastNonce, lastOp,
     * the selection and donateUp keep their values, so history numbering keeps counting across
     * sessions.
     */
    static void clear() {
        state = null;
        ready = false;
        helloSent = false;
        money = null;
        donate = null;
        message = "";
        messageAt = 0;
        pending = 0;
        history = null;
        historyError = "";
        historyAskedAt = 0;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the work runs once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.func_71410_x();

        // рукопожатие - один раз, когда игрок и мир уже есть
        if (!helloSent && serverHas && mc.field_71439_g != null && mc.field_71441_e != null) {
            // Set before sending, so a hello dropped because channel() is null is not retried
            // until clear.
            helloSent = true;

            send(Unpooled.buffer()
                    .writeByte(Proto.C_HELLO)
                    .writeShort(Proto.VERSION));
        }

        // ShopMenu.tick opens the screen that an earlier S_OPEN asked for.
        ShopMenu.tick();

        debug(mc);
    }

    @SubscribeEvent
    public void onPacket(FMLNetworkEvent.ClientCustomPacketEvent event) {
        try {
            ByteBuf data = event.packet.payload();

            // The first byte selects the reply; unknown codes fall to default and are ignored.
            switch (data.readByte()) {
                case Proto.S_HELLO: {
                    // Each field is read here, before the lambda, because the payload is consumed
                    // in order and the lambda captures only finished values.
                    int version = data.readShort();
                    boolean on = data.readBoolean();

                    if (version != Proto.VERSION) {
                        FineShop.LOG.warn("FineShop: the server speaks version "
                                + version + ", this client " + Proto.VERSION);
                    }

                    // ready changes only inside the lambda, like every other field update below.
                    Minecraft.func_71410_x().func_152344_a(() -> ready = on);

                    break;
                }
                case Proto.S_STATE: {
                    // Only the text is taken here; parsing and the version check run inside the
                    // lambda.
                    String json = Proto.unpacked(data);

                    Minecraft.func_71410_x().func_152344_a(() -> {
                        State s = State.read(json);

                        // Stamped with the client clock when the state is decoded.
                        s.receivedAt = System.currentTimeMillis();

                        if (s.version != Proto.VERSION) {
                            FineShop.LOG.warn("FineShop: the server speaks version "
                                    + s.version + ", this client " + Proto.VERSION);
                        }

                        // The whole State object is replaced at once, so a reader of state sees
                        // either the old object or the new one.
                        state = s;

                        Minecraft mc = Minecraft.func_71410_x();

                        if (mc.field_71462_r instanceof GuiShop) {
                            ((GuiShop) mc.field_71462_r).stateChanged();
                        }
                    });

                    break;
                }
                case Proto.S_WALLET: {
                    String json = Proto.unpacked(data);

                    Minecraft.func_71410_x().func_152344_a(
                            () -> wallet(new JsonParser().parse(json).getAsJsonObject()));

                    break;
                }
                case Proto.S_RESULT: {
                    // Layout: long nonce, boolean ok, str text, str op name, int tab, int lot.
                    long nonce = data.readLong();
                    boolean ok = data.readBoolean();
                    String text = Proto.str(data);
                    String what = Proto.str(data);
                    int tab = data.readInt();
                    int lot = data.readInt();

                    Minecraft mc = Minecraft.func_71410_x();

                    mc.func_152344_a(() -> {
                        // Only the reply to the pending nonce clears it; a reply to any other
                        // nonce leaves busy as it was.
                        if (nonce == pending) {
                            pending = 0;
                        }

                        lastNonce = nonce;
                        lastOp = what;

                        // пустой текст при успехе сообщение не меняет
                        if (!text.isEmpty() || !ok) {
                            // A failure always overwrites the message, so a failure with empty
                            // text blanks it.
                            message = text;
                            messageOk = ok;
                            messageAt = System.currentTimeMillis();
                        }

                        if (mc.field_71462_r instanceof GuiShop) {
                            ((GuiShop) mc.field_71462_r).result(what, ok, tab, lot);
                        }
                    });

                    break;
                }
                case Proto.S_OPEN: {
                    Minecraft mc = Minecraft.func_71410_x();

                    // Only a flag is set here; ShopMenu.tick opens the screen on a later client
                    // tick.
                    mc.func_152344_a(ShopMenu::open);

                    break;
                }
                case Proto.S_HISTORY: {
                    String json = Proto.unpacked(data);

                    Minecraft.func_71410_x().func_152344_a(() -> {
                        JsonObject o = new JsonParser().parse(json)
                                .getAsJsonObject();

                        boolean ok = Codec.bool(o, "ok", false);

                        // An error text is kept even from a stale reply, while only a reply
                        // carrying the latest seq is stored as history.
                        if (!ok) {
                            historyError = Codec.str(o, "text", "");
                        }

                        // принимается только ответ на последний запрос
                        if (Codec.lnum(o, "seq", 0L) == historySeq) {
                            if (ok) {
                                // A current successful reply clears the error left by an earlier
                                // failure.
                                historyError = "";
                            }

                            history = o;

                            Minecraft mc = Minecraft.func_71410_x();

                            if (mc.field_71462_r instanceof GuiShop) {
                                ((GuiShop) mc.field_71462_r).historyCame();
                            }
                        }
                    });

                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            // A short or malformed packet ends here with a warning instead of leaving the network
            // handler.
            FineShop.LOG.warn("FineShop: broken answer of the server", e);
        }
    }

    @SubscribeEvent
    public void onDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        // clear goes through func_152344_a like the packet updates.
        Minecraft.func_71410_x().func_152344_a(ShopClient::clear);
    }

    // файл отладочного снимка, из свойства fineshop.debug
    static final String DEBUG = System.getProperty("fineshop.debug");
    /**
     * Time of the last snapshot write; debug writes at most once per 500 ms.
     */
    private static long debugAt;

    static String debugLine() {
        // history is read once into h so every field below comes from the same object, even if a
        // reply replaces it meanwhile. Spaces in the message become underscores and newlines
        // become |, so the message stays one token on one line.
        JsonObject h = history;

        return "client ready " + ready + " serverHas " + serverHas
                + " money " + (money == null ? "null" : Fmt.plain(money))
                + " donate " + (donate == null ? "null" : Fmt.plain(donate))
                + " pending " + pending + " message " + (messageOk ? "ok " : "no ") + message.replace(' ', '_').replace('\n', '|')
                + "\nhistory seq " + historySeq + " got " + (h == null ? "none"
                : Codec.lnum(h, "seq", 0L) + " " + (Codec.bool(h, "ok", false) ? "ok" : "no")
                + " who " + Codec.str(h, "who", "-")
                + " total " + Codec.num(h, "total", -1)
                + " rows " + (h.has("rows") ? h.getAsJsonArray("rows").size() : 0))
                + " error " + historyError.replace(' ', '_') + "\n" + historyRows(h);
    }

    static String historyRows(JsonObject h) {
        // Each row becomes one line starting with hrow; missing keys print as ?, - or 0, and each
        // pay entry is described through Codec.comp with its spaces turned into underscores.
        if (h == null || !h.has("rows")) {
            return "";
        }

        StringBuilder b = new StringBuilder();

        for (JsonElement e : h.getAsJsonArray("rows")) {
            JsonObject r = e.getAsJsonObject();

            b.append("hrow ").append(Codec.str(r, "s", "?"))
                    .append(' ').append(Codec.str(r, "p", "?"))
                    .append(" op ").append(Codec.str(r, "op", "-"))
                    .append(" lot ").append(Codec.num(r, "lot", 0))
                    .append(' ').append(Codec.str(r, "i", "?")).append(':').append(Codec.num(r, "m", 0))
                    .append(" g ").append(Codec.lnum(r, "g", 0L))
                    .append(" pay");

            if (r.has("pay")) {
                for (JsonElement c : r.getAsJsonArray("pay")) {
                    b.append(' ').append(Codec.comp(c.getAsJsonObject()).describe(1).replace(' ', '_'));
                }
            }

            b.append(" rf ").append(Codec.str(r, "rf", "-"))
                    .append(" why ").append(GuiShop.render(Codec.str(r, "why", "-")).replace(' ', '_'))
                    .append('\n');
        }

        return b.toString();
    }

    /** свободные слоты и сумма предметов инвентаря по id:meta */
    static String invLine() {
        Minecraft mc = Minecraft.func_71410_x();

        if (mc.field_71439_g == null) {
            return "";
        }

        // A TreeMap keeps the keys sorted, so the line has the same order between writes.
        Map<String, Integer> inv = new TreeMap<>();
        int free = 0;

        // Null slots count as free; the rest are summed by key, so two stacks of one key with
        // sizes 10 and 5 print as key=15. Stacks with field_77990_d set get a +nbt suffix and are
        // summed apart.
        for (ItemStack it : mc.field_71439_g.field_71071_by.field_70462_a) {
            if (it == null) {
                free++;
            } else {
                inv.merge(Match.idOf(it.func_77973_b()) + ":" + it.func_77960_j()
                        + (it.field_77990_d == null ? "" : "+nbt"), it.field_77994_a, Integer::sum);
            }
        }

        StringBuilder sb = new StringBuilder("inv free ").append(free);

        for (Map.Entry<String, Integer> e : inv.entrySet()) {
            sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
        }

        return sb.append('\n').toString();
    }

    private static void debug(Minecraft mc) {
        long now = System.currentTimeMillis();

        // Nothing is written unless the fineshop.debug property was set, nor while a GuiShop is
        // the current screen.
        if (DEBUG == null || mc.field_71462_r instanceof GuiShop) {
            return;
        }

        if (now - debugAt < 500) {
            return;
        }

        debugAt = now;

        try {
            // The file is rewritten whole each time, and write errors are ignored, so the tick
            // goes on regardless.
            Files.write(new File(DEBUG).toPath(),
                    ("screen " + (mc.field_71462_r == null ? "none" : mc.field_71462_r.getClass().getName()) + "\n"
                            + debugLine() + invLine()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }
}

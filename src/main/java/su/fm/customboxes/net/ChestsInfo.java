/*
 * Carries the box screen state from server to client. A leading full flag chooses the layout. With
 * it off, only enabled and title follow, and fromBytes leaves every other field at its initial
 * value, such as seq -1 and balance NaN. With it on, timings, money, key counts, the per-kind
 * list, a message, a text map and the history flag follow. The handler gives the decoded message
 * to proxy.chestsInfo through proxy.onMainThread.
 */
package su.fm.customboxes.net;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import su.fm.customboxes.CustomBoxes;

public class ChestsInfo implements IMessage {

    /**
     * One entry per box kind; toBytes writes them in list order, and fromBytes rebuilds them in
     * that same order.
     */
    public static final class Kind {
        public String name = "";
        public int cart;
        public int inv;
        public int left = -1;
        public boolean needkey;
        public double price;
        public String limitLine = "";
    }

    /** Without the flag only title and enabled are carried. */
    public boolean full;

    public boolean enabled;
    public String title = "";

    // -- the rest: only when full is set --

    public int seq = -1;
    public int batch;
    public int spinMs;
    public int batchSpinMs;
    public boolean sounds;
    public boolean cartKnown;
    public boolean countInventory;
    public boolean buy;
    /**
     * NaN remains on the receiver whenever full is off, because fromBytes returns before the
     * balance read.
     */
    public double balance = Double.NaN;
    public String moneyIcon = "";
    public String currency = "";
    public int keysCart;
    public int keysInv;
    public final List<Kind> kinds = new ArrayList<>();
    public String message = "";
    public boolean bad;
    /**
     * LinkedHashMap keeps insertion order, so entries are written and rebuilt in the order they
     * were put. If a key arrives twice, the later value wins.
     */
    public final Map<String, String> texts = new LinkedHashMap<>();
    public boolean historyOn;

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeBoolean(full);
        buf.writeBoolean(enabled);
        ByteBufUtils.writeUTF8String(buf, title);
        if (!full) {
            return;
        }
        buf.writeInt(seq);
        // batch goes as one byte and is read back signed, so it round-trips only within -128..127.
        buf.writeByte(batch);
        buf.writeInt(spinMs);
        buf.writeInt(batchSpinMs);
        buf.writeBoolean(sounds);
        buf.writeBoolean(cartKnown);
        buf.writeBoolean(countInventory);
        buf.writeBoolean(buy);
        buf.writeDouble(balance);
        ByteBufUtils.writeUTF8String(buf, moneyIcon);
        ByteBufUtils.writeUTF8String(buf, currency);
        buf.writeInt(keysCart);
        buf.writeInt(keysInv);
        // The kind count and the text count are shorts read back signed, so each list round-trips
        // only up to 32767 entries.
        buf.writeShort(kinds.size());
        for (Kind k : kinds) {
            ByteBufUtils.writeUTF8String(buf, k.name);
            buf.writeInt(k.cart);
            buf.writeInt(k.inv);
            buf.writeInt(k.left);
            buf.writeBoolean(k.needkey);
            buf.writeDouble(k.price);
            // A null limitLine is sent as an empty string.
            ByteBufUtils.writeUTF8String(buf, k.limitLine == null ? "" : k.limitLine);
        }
        ByteBufUtils.writeUTF8String(buf, message);
        buf.writeBoolean(bad);
        buf.writeShort(texts.size());
        for (Map.Entry<String, String> e : texts.entrySet()) {
            ByteBufUtils.writeUTF8String(buf, e.getKey());
            ByteBufUtils.writeUTF8String(buf, e.getValue());
        }
        buf.writeBoolean(historyOn);
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        full = buf.readBoolean();
        enabled = buf.readBoolean();
        title = ByteBufUtils.readUTF8String(buf);
        if (!full) {
            return;
        }
        seq = buf.readInt();
        batch = buf.readByte();
        spinMs = buf.readInt();
        batchSpinMs = buf.readInt();
        sounds = buf.readBoolean();
        cartKnown = buf.readBoolean();
        countInventory = buf.readBoolean();
        buy = buf.readBoolean();
        balance = buf.readDouble();
        moneyIcon = ByteBufUtils.readUTF8String(buf);
        currency = ByteBufUtils.readUTF8String(buf);
        keysCart = buf.readInt();
        keysInv = buf.readInt();
        int n = buf.readShort();
        for (int i = 0; i < n; i++) {
            Kind k = new Kind();
            k.name = ByteBufUtils.readUTF8String(buf);
            k.cart = buf.readInt();
            k.inv = buf.readInt();
            k.left = buf.readInt();
            k.needkey = buf.readBoolean();
            k.price = buf.readDouble();
            k.limitLine = ByteBufUtils.readUTF8String(buf);
            kinds.add(k);
        }
        message = ByteBufUtils.readUTF8String(buf);
        bad = buf.readBoolean();
        int t = buf.readShort();
        for (int i = 0; i < t; i++) {
            // Java evaluates arguments left to right, so the key is read before the value,
            // matching the order toBytes wrote them in.
            texts.put(ByteBufUtils.readUTF8String(buf), ByteBufUtils.readUTF8String(buf));
        }
        // A missing trailing flag reads as false.
        historyOn = buf.isReadable() && buf.readBoolean();
    }

    public static class Handler implements IMessageHandler<ChestsInfo, IMessage> {
        @Override
        public IMessage onMessage(ChestsInfo message, MessageContext ctx) {
            CustomBoxes.proxy.onMainThread(() -> CustomBoxes.proxy.chestsInfo(message));
            return null;
        }
    }
}

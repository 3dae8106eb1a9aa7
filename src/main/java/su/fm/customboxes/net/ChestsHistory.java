/*
 * Carries a page of opening history from server to client: a header with seq, the all, enabled and
 * names flags and the sender's now time, then rows of time, player, own flag, kind, kind name,
 * tier, item stacks and a count of further stacks. toBytes stops adding rows once the buffer
 * passes maxBytes, then patches the real row count into a placeholder. fromBytes reads the same
 * layout, and the handler passes the result to proxy.chestsHistory through proxy.onMainThread.
 */
package su.fm.customboxes.net;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;

import su.fm.customboxes.CustomBoxes;

public class ChestsHistory implements IMessage {

    public static final class Row {
        public long at;
        public String player = "";
        public boolean own;
        public String kind = "";
        public String kindName = "";
        public int tier;
        public final List<ItemStack> stacks = new ArrayList<>();
        /** Stacks not carried as items - counted only. */
        public int more;
    }

    public int seq;
    public boolean all;
    public boolean enabled;
    public boolean names;
    public long now;
    public final List<Row> rows = new ArrayList<>();

    /** Payload size past which no further rows are written. */
    public int maxBytes = 30000;

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(seq);
        buf.writeBoolean(all);
        buf.writeBoolean(enabled);
        buf.writeBoolean(names);
        buf.writeLong(now);
        // The row count is only known after the size cap has been applied, so a zero short is
        // written here and overwritten by setShort once the loop ends.
        int countAt = buf.writerIndex();
        buf.writeShort(0);
        int n = 0;
        // The size test runs before each row, so the last row written may carry the payload past
        // maxBytes: with the writer index at 29990 and maxBytes 30000, one more whole row still
        // goes out.
        for (Row r : rows) {
            // A full page drops whole rows off the bottom, never half a row.
            if (buf.writerIndex() > maxBytes) {
                break;
            }
            buf.writeLong(r.at);
            ByteBufUtils.writeUTF8String(buf, r.player);
            buf.writeBoolean(r.own);
            ByteBufUtils.writeUTF8String(buf, r.kind);
            ByteBufUtils.writeUTF8String(buf, r.kindName);
            buf.writeByte(r.tier);
            // The stack count is one byte that fromBytes reads back signed, so it round-trips only
            // up to 127.
            buf.writeByte(r.stacks.size());
            for (ItemStack s : r.stacks) {
                ByteBufUtils.writeItemStack(buf, s);
            }
            buf.writeShort(r.more);
            n++;
        }
        buf.setShort(countAt, n);
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        seq = buf.readInt();
        all = buf.readBoolean();
        enabled = buf.readBoolean();
        names = buf.readBoolean();
        now = buf.readLong();
        // This count was patched in after the cap, so it matches the rows actually present rather
        // than rows.size() on the sender.
        int n = buf.readShort();
        for (int i = 0; i < n; i++) {
            Row r = new Row();
            r.at = buf.readLong();
            r.player = ByteBufUtils.readUTF8String(buf);
            r.own = buf.readBoolean();
            r.kind = ByteBufUtils.readUTF8String(buf);
            r.kindName = ByteBufUtils.readUTF8String(buf);
            r.tier = buf.readByte();
            int k = buf.readByte();
            for (int j = 0; j < k; j++) {
                ItemStack s = ByteBufUtils.readItemStack(buf);
                // Stacks whose item is unknown here are only counted in more.
                if (s == null || s.func_77973_b() == null) {
                    r.more++;
                } else {
                    r.stacks.add(s);
                }
            }
            // The sent more is added to the tally of unreadable stacks, so more holds both: 2
            // unreadable stacks plus a sent more of 3 gives 5.
            r.more += buf.readShort();
            rows.add(r);
        }
    }

    public static class Handler implements IMessageHandler<ChestsHistory, IMessage> {
        @Override
        public IMessage onMessage(ChestsHistory message, MessageContext ctx) {
            CustomBoxes.proxy.onMainThread(() -> CustomBoxes.proxy.chestsHistory(message));
            return null;
        }
    }
}

/*
 * Carries limit counters from server to client: a tooltip, the milliseconds until reset, and
 * parallel lists of limit names and remaining counts. The handler hands it to proxy.limits through
 * proxy.onMainThread.
 */
package su.fm.customboxes.net;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import su.fm.customboxes.CustomBoxes;

public class LimitsInfo implements IMessage {

    public String tooltip = "";
    public long msToReset;
    public final List<String> names = new ArrayList<>();
    /** Parallel to names. */
    public final List<Integer> lefts = new ArrayList<>();

    public LimitsInfo() {}

    /**
     * The list contents are added to this message's own lists, so later changes to the caller's
     * lists do not reach it. lefts must be at least as long as names, because toBytes indexes
     * lefts by each position in names.
     */
    public LimitsInfo(String tooltip, long msToReset, List<String> names, List<Integer> lefts) {
        this.tooltip = tooltip == null ? "" : tooltip;
        this.msToReset = msToReset;
        this.names.addAll(names);
        this.lefts.addAll(lefts);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, tooltip);
        buf.writeLong(msToReset);
        // Only the size of names is written, so entries of lefts beyond that size are not sent.
        buf.writeShort(names.size());
        for (int i = 0; i < names.size(); i++) {
            ByteBufUtils.writeUTF8String(buf, names.get(i));
            buf.writeInt(lefts.get(i));
        }
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        tooltip = ByteBufUtils.readUTF8String(buf);
        msToReset = buf.readLong();
        int n = buf.readShort();
        for (int i = 0; i < n; i++) {
            names.add(ByteBufUtils.readUTF8String(buf));
            lefts.add(buf.readInt());
        }
    }

    public static class Handler implements IMessageHandler<LimitsInfo, IMessage> {
        @Override
        public IMessage onMessage(LimitsInfo message, MessageContext ctx) {
            CustomBoxes.proxy.onMainThread(() -> CustomBoxes.proxy.limits(message));
            return null;
        }
    }
}

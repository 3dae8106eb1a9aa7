/*
 * Reports the result of one box opening from server to client: an id, the type name, each reward
 * stack with the index of its entry, the boxes and keys left, the limit left and two limit
 * strings. The constructor derives these from a BoxType and its rewards. toBytes writes stacks and
 * indices as interleaved pairs, and fromBytes keeps the two lists aligned by dropping both halves
 * of a pair whose item cannot be resolved. The handler passes the message to proxy.opened through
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

import net.minecraft.item.ItemStack;

import su.fm.customboxes.BoxType;
import su.fm.customboxes.CustomBoxes;

public class Opened implements IMessage {

    public int id;
    public String type;
    public final List<ItemStack> stacks = new ArrayList<ItemStack>();
    /** Parallel to stacks: index of each reward's entry in the box's entries. */
    public final List<Integer> lines = new ArrayList<Integer>();
    public int boxesLeft;
    public int keysLeft;
    public int limitLeft = -1;
    public String limitLine = "";
    public String limitButton = "";

    public Opened() {}

    public Opened(int id, BoxType type, List<BoxType.Reward> rewards, int boxesLeft, int keysLeft,
            int limitLeft, String limitLine, String limitButton) {
        this.id = id;
        this.type = type.name;
        for (BoxType.Reward r : rewards) {
            stacks.add(r.stack);
            // indexOf compares with equals. It gives the first match when an entry appears twice,
            // and -1 when the entry is not in type.entries; that -1 is sent unchanged.
            lines.add(type.entries.indexOf(r.entry));
        }
        this.boxesLeft = boxesLeft;
        this.keysLeft = keysLeft;
        this.limitLeft = limitLeft;
        this.limitLine = limitLine == null ? "" : limitLine;
        this.limitButton = limitButton == null ? "" : limitButton;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(id);
        ByteBufUtils.writeUTF8String(buf, type);
        // The reward count and each index are shorts read back signed, so indices above 32767
        // arrive negative.
        buf.writeShort(stacks.size());
        for (int i = 0; i < stacks.size(); i++) {
            ByteBufUtils.writeItemStack(buf, stacks.get(i));
            buf.writeShort(lines.get(i));
        }
        buf.writeInt(boxesLeft);
        buf.writeInt(keysLeft);
        buf.writeInt(limitLeft);
        ByteBufUtils.writeUTF8String(buf, limitLine);
        ByteBufUtils.writeUTF8String(buf, limitButton);
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        id = buf.readInt();
        type = ByteBufUtils.readUTF8String(buf);
        int n = buf.readShort();
        for (int i = 0; i < n; i++) {
            ItemStack stack = ByteBufUtils.readItemStack(buf);
            // The index is read before the null check, so the buffer stays aligned even when the
            // stack is skipped.
            int line = buf.readShort();
            // Skip rewards whose item is unknown here.
            if (stack == null || stack.func_77973_b() == null) continue;
            stacks.add(stack);
            lines.add(line);
        }
        boxesLeft = buf.readInt();
        keysLeft = buf.readInt();
        limitLeft = buf.readInt();
        limitLine = ByteBufUtils.readUTF8String(buf);
        limitButton = ByteBufUtils.readUTF8String(buf);
    }

    public static class Handler implements IMessageHandler<Opened, IMessage> {
        @Override
        public IMessage onMessage(Opened message, MessageContext ctx) {
            CustomBoxes.proxy.onMainThread(() -> CustomBoxes.proxy.opened(message));
            return null;
        }
    }
}

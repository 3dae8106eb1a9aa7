/*
 * Rewards are kept as one list of stacks and one list of entry indices per opening, with the outer
 * positions of both lists matching. The constructor builds both nested lists from BoxType rewards.
 * toBytes writes the opening count, then each opening's reward count and its interleaved stack and
 * index pairs, then limitLeft and seq. fromBytes rebuilds the same nesting, and the handler passes
 * it to proxy.chestsOpened through proxy.onMainThread.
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

/** Results of several openings of one box type in a single packet. */
public class OpenedBatch implements IMessage {

    public int id;
    public String type = "";
    public final List<List<ItemStack>> stacks = new ArrayList<List<ItemStack>>();
    public final List<List<Integer>> lines = new ArrayList<List<Integer>>();
    public int limitLeft = -1;
    public int seq;

    public OpenedBatch() {}

    public OpenedBatch(int id, BoxType type, List<List<BoxType.Reward>> openings, int limitLeft, int seq) {
        this.id = id;
        this.type = type.name;
        for (List<BoxType.Reward> o : openings) {
            List<ItemStack> s = new ArrayList<ItemStack>();
            List<Integer> l = new ArrayList<Integer>();
            for (BoxType.Reward r : o) {
                s.add(r.stack);
                // An entry missing from type.entries gives index -1, and a repeated entry gives
                // its first position.
                l.add(type.entries.indexOf(r.entry));
            }
            stacks.add(s);
            lines.add(l);
        }
        this.limitLeft = limitLeft;
        this.seq = seq;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(id);
        ByteBufUtils.writeUTF8String(buf, type);
        // The opening count is one byte read back signed, so it round-trips only up to 127
        // openings.
        buf.writeByte(stacks.size());
        for (int i = 0; i < stacks.size(); i++) {
            List<ItemStack> s = stacks.get(i);
            buf.writeShort(s.size());
            for (int j = 0; j < s.size(); j++) {
                ByteBufUtils.writeItemStack(buf, s.get(j));
                buf.writeShort(lines.get(i).get(j));
            }
        }
        buf.writeInt(limitLeft);
        buf.writeInt(seq);
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        id = buf.readInt();
        type = ByteBufUtils.readUTF8String(buf);
        int n = buf.readByte();
        for (int i = 0; i < n; i++) {
            List<ItemStack> s = new ArrayList<ItemStack>();
            List<Integer> l = new ArrayList<Integer>();
            int m = buf.readShort();
            for (int j = 0; j < m; j++) {
                ItemStack stack = ByteBufUtils.readItemStack(buf);
                // Reading the index before the skip keeps the stream aligned. A skipped reward
                // removes one element from both s and l, so an opening can arrive short or empty
                // but still gets its own list, and outer positions stay in step with the sender.
                int line = buf.readShort();
                if (stack == null || stack.func_77973_b() == null) continue;
                s.add(stack);
                l.add(line);
            }
            stacks.add(s);
            lines.add(l);
        }
        limitLeft = buf.readInt();
        seq = buf.readInt();
    }

    public static class Handler implements IMessageHandler<OpenedBatch, IMessage> {
        @Override
        public IMessage onMessage(OpenedBatch message, MessageContext ctx) {
            CustomBoxes.proxy.onMainThread(() -> CustomBoxes.proxy.chestsOpened(message));
            return null;
        }
    }
}

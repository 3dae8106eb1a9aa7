/*
 * Main server-to-client status packet. It holds why it was sent, the current and total days, the
 * auto flag, milliseconds to the next day, the per-day history, and the rolled items with their
 * rarity names. Both this handler and RewardMessage's handler pass it to ClientDaily.status.
 */
package ru.lorlano.dailyrewards.network;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.item.ItemStack;

import ru.lorlano.dailyrewards.client.ClientDaily;

public class StatusMessage implements IMessage {

    /**
     * Values for reason; they travel as a single byte.
     */
    public static final int ANSWER = 0;
    public static final int LOGIN = 1;
    public static final int NEW_DAY = 2;
    public static final int CLAIMED = 3;

    public int reason;
    public int day;
    public int totalDays;
    public boolean auto;
    public long msToNext;
    public Map<Integer, ItemStack> history = new HashMap<>();
    public List<ItemStack> rolls = new ArrayList<>();
    public List<String> rarities = new ArrayList<>();

    @Override
    public void fromBytes(ByteBuf buf) {
        reason = buf.readByte();
        day = buf.readInt();
        totalDays = buf.readInt();
        auto = buf.readBoolean();
        msToNext = buf.readLong();
        // Counts travel as signed shorts, so a map or list above 32767 entries would not
        // round-trip.
        int n = buf.readShort();
        for (int i = 0; i < n; i++) {
            int d = buf.readInt();
            ItemStack it = ByteBufUtils.readItemStack(buf);
            // History entries whose stack is null, or whose func_77973_b is null, are dropped, so
            // history can end up smaller than the count read.
            if (it != null && it.func_77973_b() != null) {
                history.put(d, it);
            }
        }
        n = buf.readShort();
        // Each roll is a stack followed by its rarity name. A bad stack is kept as null rather
        // than skipped, so rolls and rarities stay index-aligned.
        for (int i = 0; i < n; i++) {
            ItemStack it = ByteBufUtils.readItemStack(buf);
            String r = ByteBufUtils.readUTF8String(buf);
            // защита от битых предметов
            rolls.add(it != null && it.func_77973_b() != null ? it : null);
            rarities.add(r);
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeByte(reason);
        buf.writeInt(day);
        buf.writeInt(totalDays);
        buf.writeBoolean(auto);
        buf.writeLong(msToNext);

        buf.writeShort(history.size());
        for (Map.Entry<Integer, ItemStack> e : history.entrySet()) {
            buf.writeInt(e.getKey());
            ByteBufUtils.writeItemStack(buf, e.getValue());
        }

        buf.writeShort(rolls.size());
        for (int i = 0; i < rolls.size(); i++) {
            ByteBufUtils.writeItemStack(buf, rolls.get(i));
            // Rolls beyond the end of rarities are sent with "COMMON", so the reader gets one name
            // per roll.
            ByteBufUtils.writeUTF8String(buf, i < rarities.size() ? rarities.get(i) : "COMMON");
        }
    }

    public static class Handler implements IMessageHandler<StatusMessage, IMessage> {
        @Override
        public IMessage onMessage(StatusMessage message, MessageContext ctx) {
            ClientDaily.status(message);
            return null;
        }
    }
}

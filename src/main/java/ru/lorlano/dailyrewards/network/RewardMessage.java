/*
 * Server-to-client packet with the current reward day, the rolled items and their rarities, the
 * total number of days, the per-day history, and the lower bound of each rarity tier. On receipt
 * the client applies the bounds to its own Rarity constants, and the handler repacks everything
 * into a LOGIN StatusMessage for ClientDaily.status.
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
import ru.lorlano.dailyrewards.client.util.RewardUtilsClient;
import ru.lorlano.dailyrewards.server.util.RewardUtilsServer;

public class RewardMessage implements IMessage {
    private int day;
    private List<ItemStack> items = new ArrayList<>();
    private int totalDays;
    private java.util.Map<Integer, ItemStack> stats = new HashMap<>();
    private List<RewardUtilsServer.Rarity> raritiesServer = new ArrayList<>();
    private List<RewardUtilsClient.Rarity> raritiesClient = new ArrayList<>();

    public RewardMessage() {
    }

    public RewardMessage(int day,
                         List<ItemStack> items,
                         List<RewardUtilsServer.Rarity> rarities,
                         int totalDays,
                         Map<Integer, ItemStack> stats) {
        this.day = day;
        // The lists and the map are stored by reference, not copied.
        this.items = items;
        this.raritiesServer = rarities;
        this.totalDays = totalDays;
        this.stats = stats;
    }


    @Override
    public void fromBytes(ByteBuf buf) {
        // Reads one bound per client Rarity constant in declaration order, while toBytes writes
        // one per server constant. Both enums therefore need the same number and order of
        // constants. The bounds overwrite state shared by the client enum.
        for (RewardUtilsClient.Rarity rarity : RewardUtilsClient.Rarity.values()) {
            int minBound = buf.readInt();
            rarity.setMinBound(minBound);
        }
        this.day = buf.readInt();
        int size = buf.readInt();
        for (int i = 0; i < size; i++) {
            items.add(ByteBufUtils.readItemStack(buf));
        }
        // Reuses the item count. toBytes writes one name per raritiesServer entry, so that list
        // must be as long as items. valueOf throws IllegalArgumentException for a name the client
        // enum lacks.
        for (int i = 0; i < size; i++) {
            String rarityName = ByteBufUtils.readUTF8String(buf);
            raritiesClient.add(RewardUtilsClient.Rarity.valueOf(rarityName));
        }
        this.totalDays = buf.readInt();
        // History follows as a count and then day/item pairs; for two entries the layout is 2,
        // day, stack, day, stack.
        size = buf.readInt();
        for (int i = 0; i < size; i++) {
            int day = buf.readInt();
            ItemStack item = ByteBufUtils.readItemStack(buf);
            stats.put(day, item);
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        for (RewardUtilsServer.Rarity rarity : RewardUtilsServer.Rarity.values()) {
            buf.writeInt(rarity.getMinBound());
        }
        buf.writeInt(this.day);
        buf.writeInt(this.items.size());
        for (ItemStack item : this.items) {
            ByteBufUtils.writeItemStack(buf, item);
        }
        for (RewardUtilsServer.Rarity rarity : this.raritiesServer) {
            ByteBufUtils.writeUTF8String(buf, rarity.name());
        }
        buf.writeInt(this.totalDays);
        buf.writeInt(this.stats.size());
        for (Map.Entry<Integer, ItemStack> e : this.stats.entrySet()) {
            int day = e.getKey();
            ItemStack item = e.getValue();
            buf.writeInt(day);
            ByteBufUtils.writeItemStack(buf, item);
        }
    }

    public static class Handler implements IMessageHandler<RewardMessage, IMessage> {
        @Override
        public IMessage onMessage(RewardMessage message, MessageContext ctx) {
            // Превращаем в StatusMessage и шлём в ClientDaily.status()
            StatusMessage m = new StatusMessage();
            // Fixed values are used here: auto is reported as on and the time to the next day as
            // zero, whatever the server state.
            m.reason = StatusMessage.LOGIN;
            m.day = message.day;
            m.totalDays = message.totalDays;
            m.auto = true;
            m.msToNext = 0L;
            m.history.putAll(message.stats);
            m.rolls.addAll(message.items);
            for (RewardUtilsClient.Rarity r : message.raritiesClient) m.rarities.add(r.name());
            ClientDaily.status(m);
            return null;
        }
    }
}

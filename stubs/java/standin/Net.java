// The host's connection between the client and the server in one process: every custom packet is
// encoded to bytes, queued, and decoded and handled on the other side at its next tick; chat lines travel
// the same way.
package standin;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.network.FMLEventChannel;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.client.C01PacketChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.IChatComponent;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;

public final class Net {
    public static final Map<String, SimpleNetworkWrapper> simple = new HashMap<String, SimpleNetworkWrapper>();
    public static final Map<String, FMLEventChannel> channels = new HashMap<String, FMLEventChannel>();
    /** Channels served by the Bukkit side (plugin messaging): what arrives there from a client. */
    public static final Map<String, BiConsumer<EntityPlayerMP, byte[]>> pluginChannels = new HashMap<String, BiConsumer<EntityPlayerMP, byte[]>>();
    /** The server-side player of the host's client, while it is logged in. */
    public static EntityPlayerMP linked;
    private static final List<Runnable> toServer = new ArrayList<Runnable>(), toClient = new ArrayList<Runnable>();
    /** Channel names of the packets sent to players that have no client, for the console. */
    public static final Map<String, List<String>> dropped = new HashMap<String, List<String>>();

    public static List<EntityPlayerMP> players() {
        MinecraftServer s = MinecraftServer.func_71276_C();
        List<EntityPlayerMP> l = new ArrayList<EntityPlayerMP>();
        if (s != null) for (Object o : s.func_71203_ab().field_72404_b) l.add((EntityPlayerMP) o);
        return l;
    }

    private static byte[] bytes(ByteBuf buf) {
        byte[] b = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), b);
        return b;
    }

    public static void toClient(EntityPlayerMP player, final String channel, ByteBuf buf) {
        final byte[] data = bytes(buf);
        // Only the linked player has a client; a packet for any other player is not sent, and its
        // channel name is kept in dropped under that player's name.
        if (player != linked) {
            synchronized (dropped) {
                dropped.computeIfAbsent(player.func_70005_c_(), k -> new ArrayList<String>()).add(channel);
            }
            return;
        }
        queue(toClient, () -> {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.net == null) return;
            SimpleNetworkWrapper w = simple.get(channel);
            // If a simple wrapper and an event channel share a name, both of them receive their
            // own copy of the bytes.
            if (w != null) w.receive(Unpooled.wrappedBuffer(data), Side.CLIENT, null);
            FMLEventChannel c = channels.get(channel);
            if (c != null) c.post(new FMLNetworkEvent.ClientCustomPacketEvent(
                    new FMLProxyPacket(Unpooled.wrappedBuffer(data), channel), mc.net));
        });
    }

    public static void toServer(final String channel, ByteBuf buf) {
        final byte[] data = bytes(buf);
        final EntityPlayerMP from = linked;
        if (from == null) return;
        queue(toServer, () -> {
            // A packet queued before its sender left, or before the sender's handler is gone, is
            // discarded when it is delivered.
            if (from.field_71135_a == null || linked != from) return;
            SimpleNetworkWrapper w = simple.get(channel);
            if (w != null) w.receive(Unpooled.wrappedBuffer(data), Side.SERVER, from.field_71135_a);
            FMLEventChannel c = channels.get(channel);
            if (c != null) c.post(new FMLNetworkEvent.ServerCustomPacketEvent(
                    new FMLProxyPacket(Unpooled.wrappedBuffer(data), channel), from.field_71135_a));
            BiConsumer<EntityPlayerMP, byte[]> plugin = pluginChannels.get(channel);
            if (plugin != null) plugin.accept(from, data);
        });
    }

    /** A chat line typed by the host's player. */
    public static void chatToServer(final String message) {
        final EntityPlayerMP from = linked;
        if (from == null) return;
        queue(toServer, () -> {
            if (linked == from) from.field_71135_a.func_147354_a(new C01PacketChatMessage(message));
        });
    }

    /** A chat line for a player: to the client of the host's player, else into the player's list. */
    public static void chat(EntityPlayerMP player, final IChatComponent message) {
        if (player != linked) {
            synchronized (player.heard) {
                player.heard.add(message.func_150260_c());
            }
            return;
        }
        queue(toClient, () -> {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.net == null) return;
            ClientChatReceivedEvent e = new ClientChatReceivedEvent(message);
            if (!MinecraftForge.EVENT_BUS.post(e) && e.message != null) mc.field_71456_v.print(e.message);
        });
    }

    private static void queue(List<Runnable> q, Runnable r) {
        synchronized (q) {
            q.add(r);
        }
    }

    /** Runs what was queued for one side, on that side. */
    public static void deliver(Side side) {
        // The queue is copied and cleared under the lock, so anything queued while these run waits
        // for the next delivery.
        List<Runnable> q = side == Side.SERVER ? toServer : toClient, now;
        synchronized (q) {
            now = new ArrayList<Runnable>(q);
            q.clear();
        }
        Side old = FMLCommonHandler.instance().setEffectiveSide(side);
        try {
            for (Runnable r : now) r.run();
        } finally {
            FMLCommonHandler.instance().setEffectiveSide(old);
        }
    }

    /** Drops what is in flight, as a closed connection does. */
    public static void clear() {
        synchronized (toServer) {
            toServer.clear();
        }
        synchronized (toClient) {
            toClient.clear();
        }
    }
}

// Stand-in for FML's SimpleNetworkWrapper: messages are encoded with a discriminator byte, carried by the
// host's queues and decoded and handled on the other side at its next tick; a handler's reply goes back.
package cpw.mods.fml.common.network.simpleimpl;

import cpw.mods.fml.relauncher.Side;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import standin.Net;

public class SimpleNetworkWrapper {
    private final String name;
    private final Map<Class<?>, Integer> ids = new HashMap<Class<?>, Integer>();
    private final Map<Integer, Class<? extends IMessage>> types = new HashMap<Integer, Class<? extends IMessage>>();
    private final Map<Integer, IMessageHandler<IMessage, IMessage>> handlers = new HashMap<Integer, IMessageHandler<IMessage, IMessage>>();
    private final Map<Integer, Side> sides = new HashMap<Integer, Side>();

    public SimpleNetworkWrapper(String name) {
        this.name = name;
        Net.simple.put(name, this);
    }

    @SuppressWarnings("unchecked")
    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            Class<? extends IMessageHandler<REQ, REPLY>> handler, Class<REQ> message, int discriminator, Side side) {
        try {
            handlers.put(discriminator, (IMessageHandler<IMessage, IMessage>) handler.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot create message handler " + handler.getName(), e);
        }
        types.put(discriminator, message);
        ids.put(message, discriminator);
        // These maps are keyed by discriminator alone, so registering one discriminator for both
        // sides keeps only the last handler and side, while FML lets the same message have a
        // handler on each side.
        sides.put(discriminator, side);
    }

    private ByteBuf encode(IMessage message) {
        Integer id = ids.get(message.getClass());
        if (id == null) throw new IllegalArgumentException("message not registered: " + message.getClass().getName());
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(id);
        message.toBytes(buf);
        return buf;
    }

    public void sendTo(IMessage message, EntityPlayerMP player) { Net.toClient(player, name, encode(message)); }

    public void sendToAll(IMessage message) {
        for (EntityPlayerMP p : Net.players()) sendTo(message, p);
    }

    public void sendToServer(IMessage message) { Net.toServer(name, encode(message)); }

    /** Host: decodes and handles a message that arrived on the given side. */
    public void receive(ByteBuf buf, Side side, NetHandlerPlayServer server) {
        int id = buf.readByte();
        Class<? extends IMessage> type = types.get(id);
        if (type == null || sides.get(id) != side) return;
        IMessage msg;
        try {
            msg = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot create message " + type.getName(), e);
        }
        msg.fromBytes(buf);
        IMessage reply = handlers.get(id).onMessage(msg, new MessageContext(side, server));
        if (reply == null) return;
        if (side == Side.SERVER) sendTo(reply, server.field_147369_b);
        else sendToServer(reply);
    }
}

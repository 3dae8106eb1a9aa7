// Stand-in for FML's FMLEventChannel: packets go through the host's queues; received ones are posted on the channel's bus.
package cpw.mods.fml.common.network;

import cpw.mods.fml.common.eventhandler.EventBus;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;
import net.minecraft.entity.player.EntityPlayerMP;
import standin.Net;

public class FMLEventChannel {
    final String name;
    final EventBus bus = new EventBus();

    FMLEventChannel(String name) {
        this.name = name;
        Net.channels.put(name, this);
    }

    public void register(Object handler) { bus.register(handler); }

    public void unregister(Object handler) { bus.unregister(handler); }

    public void sendTo(FMLProxyPacket packet, EntityPlayerMP player) { Net.toClient(player, name, packet.payload()); }

    public void sendToServer(FMLProxyPacket packet) { Net.toServer(name, packet.payload()); }

    /** Host: a packet arrived on this channel. */
    public void post(FMLNetworkEvent.CustomPacketEvent<?> event) { bus.post(event); }
}

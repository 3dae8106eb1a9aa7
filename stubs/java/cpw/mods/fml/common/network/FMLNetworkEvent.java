// Stand-in for FML's FMLNetworkEvent: connection events and received custom packets.
package cpw.mods.fml.common.network;

import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.NetHandlerPlayServer;

public class FMLNetworkEvent extends Event {
    public static class ClientConnectedToServerEvent extends FMLNetworkEvent {
    }

    public static class ClientDisconnectionFromServerEvent extends FMLNetworkEvent {
    }

    /**
     * This stub has no reply field, unlike FML's CustomPacketEvent, which has one for a packet to
     * send back.
     */
    public static class CustomPacketEvent<H> extends FMLNetworkEvent {
        public final FMLProxyPacket packet;
        public final H handler;

        CustomPacketEvent(FMLProxyPacket packet, H handler) { this.packet = packet; this.handler = handler; }
    }

    public static class ClientCustomPacketEvent extends CustomPacketEvent<NetHandlerPlayClient> {
        public ClientCustomPacketEvent(FMLProxyPacket packet, NetHandlerPlayClient handler) { super(packet, handler); }
    }

    public static class ServerCustomPacketEvent extends CustomPacketEvent<NetHandlerPlayServer> {
        public ServerCustomPacketEvent(FMLProxyPacket packet, NetHandlerPlayServer handler) { super(packet, handler); }
    }
}

// Stand-in for Personalize's client NetworkManager: packets to and from the server on the "Personalize" channel.
package com.denr01.personalize.network;

import com.denr01.personalize.network.packets.Packet;
import com.denr01.personalize.server.Personalize;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class NetworkManager {
    private static final NetworkManager INSTANCE = new NetworkManager();

    public static NetworkManager instance() { return INSTANCE; }

    public void SendPacket(Packet packet) {
        ByteBuf out = Unpooled.buffer();
        out.writeByte(0);
        new PacketMessage(packet).toBytes(out);
        Personalize.channel.sendToServer(new FMLProxyPacket(out, "Personalize"));
    }

    @SubscribeEvent
    public void onPacket(FMLNetworkEvent.ClientCustomPacketEvent event) {
        ByteBuf in = event.packet.payload();
        if (in.readByte() != 0) return;
        PacketMessage message = new PacketMessage();
        message.fromBytes(in);
        if (message.packet != null) message.packet.handleClient();
    }
}

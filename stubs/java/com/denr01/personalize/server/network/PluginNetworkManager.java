// Stand-in for Personalize's server network: packets to a player (kind byte 0, then a PacketMessage) and from players.
package com.denr01.personalize.server.network;

import com.denr01.personalize.network.PacketMessage;
import com.denr01.personalize.network.packets.Packet;
import com.denr01.personalize.server.Personalize;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.UncheckedIOException;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;

public class PluginNetworkManager {
    public void SendToPlayer(EntityPlayerMP player, Packet packet) {
        ByteBuf out = Unpooled.buffer();
        out.writeByte(0);
        try {
            new PacketMessage(packet).toBytes(out);
        } catch (UncheckedIOException e) {
            Personalize.LOG.error("Personalize: " + packet.getClass().getSimpleName() + " not sent to "
                    + player.func_70005_c_() + ": " + e.getCause());
            return;
        }
        Personalize.channel.sendTo(new FMLProxyPacket(out, "Personalize"), player);
    }

    @SubscribeEvent
    public void onPacket(FMLNetworkEvent.ServerCustomPacketEvent event) {
        ByteBuf in = event.packet.payload();
        if (in.readByte() != 0) return;
        PacketMessage message = new PacketMessage();
        message.fromBytes(in);
        if (message.packet != null && Personalize.get() != null)
            message.packet.handleServer(((NetHandlerPlayServer) event.handler).field_147369_b);
    }
}

// Stand-in for Personalize's PacketPutOnModel: the player puts an owned model on, or takes it off.
package com.denr01.personalize.network.packets;

import com.denr01.personalize.server.Personalize;

import net.minecraft.entity.player.EntityPlayerMP;

public class PacketPutOnModel extends Packet {
    public String ModelID;

    public void handleServer(EntityPlayerMP player) { Personalize.get().putOn(player, ModelID); }
}

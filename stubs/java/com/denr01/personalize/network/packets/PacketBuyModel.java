// Stand-in for Personalize's PacketBuyModel: the player buys a model at its Price.
package com.denr01.personalize.network.packets;

import com.denr01.personalize.server.Personalize;

import net.minecraft.entity.player.EntityPlayerMP;

public class PacketBuyModel extends Packet {
    public String ModelID;

    public void handleServer(EntityPlayerMP player) { Personalize.get().buy(player, ModelID); }
}

// Stand-in for Personalize's Packet: a message of its network, carried as its class name and its JSON.
package com.denr01.personalize.network.packets;

import net.minecraft.entity.player.EntityPlayerMP;

public abstract class Packet {
    /** On the client, when it arrived from the server. */
    public void handleClient() {
    }

    /** On the server, when it arrived from a player. */
    public void handleServer(EntityPlayerMP player) {
    }
}

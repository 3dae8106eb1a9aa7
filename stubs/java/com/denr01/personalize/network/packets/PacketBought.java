// Stand-in for Personalize's list of the models a player owns, sent to him.
package com.denr01.personalize.network.packets;

import com.denr01.personalize.ModelManager;

import java.util.Set;

public class PacketBought extends Packet {
    public Set<String> Bought;

    public void handleClient() { ModelManager.get().setBought(Bought); }
}

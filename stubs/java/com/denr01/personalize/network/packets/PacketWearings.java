// Stand-in for Personalize's list of the models one player wears, sent to every player.
package com.denr01.personalize.network.packets;

import com.denr01.personalize.ModelManager;

import java.util.Set;

public class PacketWearings extends Packet {
    public String Player;
    public Set<String> Wearing;

    public void handleClient() { ModelManager.get().setWearing(Player, Wearing); }
}

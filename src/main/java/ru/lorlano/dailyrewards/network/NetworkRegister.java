/*
 * Creates the shared "dailyrewards" channel and registers every message type on it. getNetwork
 * returns null until the constructor has run, and each new instance replaces the static channel.
 */
package ru.lorlano.dailyrewards.network;

import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

public class NetworkRegister {

    private static SimpleNetworkWrapper network;

    public NetworkRegister() {
        network = NetworkRegistry.INSTANCE.newSimpleChannel("dailyrewards");
        registerMessages();
    }

    private void registerMessages() {
        // Discriminators 0 to 5 identify each packet type on the wire and must match between
        // client and server. The Side argument names the side whose handler receives the packet.
        network.registerMessage(ApplyMessage.Handler.class, ApplyMessage.class, 0, Side.SERVER);
        network.registerMessage(RewardMessage.Handler.class, RewardMessage.class, 1, Side.CLIENT);
        network.registerMessage(StatusRequest.Handler.class, StatusRequest.class, 2, Side.SERVER);
        network.registerMessage(SetAutoMessage.Handler.class, SetAutoMessage.class, 3, Side.SERVER);
        network.registerMessage(StatusMessage.Handler.class, StatusMessage.class, 4, Side.CLIENT);
        network.registerMessage(SectionsMessage.Handler.class, SectionsMessage.class, 5, Side.CLIENT);
    }

    public static SimpleNetworkWrapper getNetwork() {
        return network;
    }
}

/*
 * Registers the network channel, then builds ClientLogic or ServerLogic for FML's effective side.
 * Both are given the same directory.
 */
package ru.lorlano.dailyrewards;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.relauncher.Side;

import java.io.File;

import ru.lorlano.dailyrewards.client.logic.ClientLogic;
import ru.lorlano.dailyrewards.network.NetworkRegister;
import ru.lorlano.dailyrewards.server.logic.ServerLogic;

public class SidedLogic {

    public SidedLogic(File file) {
        Side side = FMLCommonHandler.instance().getEffectiveSide();
        new NetworkRegister();
        if (side == Side.CLIENT) {
            new ClientLogic(file);
        } else new ServerLogic(file);
    }

}

/*
 * On each player login, sends section data to that player and then runs the daily login handling.
 */
package ru.lorlano.dailyrewards.server.event;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;

import net.minecraft.entity.player.EntityPlayerMP;

import ru.lorlano.dailyrewards.api.SectionsServer;
import ru.lorlano.dailyrewards.server.Daily;

public class JoinServerEvent {

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Only server-side player instances are handled; other player types are ignored.
        if (e.player instanceof EntityPlayerMP) {
            SectionsServer.send((EntityPlayerMP) e.player);
            Daily.login((EntityPlayerMP) e.player);
        }
    }

}

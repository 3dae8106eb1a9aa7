/*
 * Runs periodic work from the server tick and forwards player logouts to the daily logic. On each
 * tick, waiters are ticked before the daily logic.
 */
package ru.lorlano.dailyrewards.server.event;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.entity.player.EntityPlayerMP;

import ru.lorlano.dailyrewards.server.Daily;
import ru.lorlano.dailyrewards.server.util.Waiters;

public class RewardTicker {

    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent e) {
        // Server tick events fire in both the START and END phases, so filtering to END runs the
        // work once per tick.
        if (e.phase == TickEvent.Phase.END) {
            Waiters.tick();
            Daily.tick();
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.player instanceof EntityPlayerMP) {
            Daily.logout((EntityPlayerMP) e.player);
        }
    }

}

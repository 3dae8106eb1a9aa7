/*
 * Client-side hub for daily reward state. Network handlers call status and sections, which queue
 * their work onto the client thread; status stores the latest StatusMessage and its arrival time
 * in static fields that the open screen and the tick handler read. On a login or new-day status
 * with pending rolls, it either schedules an automatic screen open 3000 ms later or shows a hint,
 * and onClientTick opens the screen once that time has passed. The remaining methods open the
 * screen or send requests to the server, and onConnect clears cached state for each new
 * connection.
 */
package ru.lorlano.dailyrewards.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;

import net.minecraft.client.Minecraft;

import ru.lorlano.dailyrewards.api.RewardsSections;
import ru.lorlano.dailyrewards.client.gui.DailyHint;
import ru.lorlano.dailyrewards.client.gui.GuiDaily;
import ru.lorlano.dailyrewards.network.ApplyMessage;
import ru.lorlano.dailyrewards.network.NetworkRegister;
import ru.lorlano.dailyrewards.network.SectionsMessage;
import ru.lorlano.dailyrewards.network.SetAutoMessage;
import ru.lorlano.dailyrewards.network.StatusMessage;
import ru.lorlano.dailyrewards.network.StatusRequest;

public final class ClientDaily {
    /**
     * Latest status, null until the first one arrives and again after each reconnect; setAuto
     * edits its auto flag in place.
     */
    public static StatusMessage last;
    public static long receivedAt;
    /**
     * Time in milliseconds at which the automatic open fires; -1 means nothing is pending.
     */
    private static long openAt = -1L;

    public static void status(final StatusMessage m) {
        // The update runs as a queued client task, so the static fields and the screen are only
        // touched on the game thread.
        Minecraft.func_71410_x().func_152344_a(() -> ClientDaily.onStatus(m));
    }

    private static void onStatus(final StatusMessage m) {
        final Minecraft mc = Minecraft.func_71410_x();
        last = m;
        ClientDaily.receivedAt = Minecraft.func_71386_F();
        // An already open rewards screen is refreshed before the prompt logic runs.
        if (mc.field_71462_r instanceof GuiDaily) {
            ((GuiDaily)mc.field_71462_r).status(m);
        }
        // Only a non-empty rolls list with reason LOGIN or NEW_DAY prompts the player; auto mode opens the
        // screen 3000 ms later, otherwise a hint is shown.
        if (!m.rolls.isEmpty() && (m.reason == StatusMessage.LOGIN || m.reason == StatusMessage.NEW_DAY)) {
            if (m.auto) {
                ClientDaily.openAt = ClientDaily.receivedAt + 3000L;
            }
            else {
                DailyHint.show();
            }
        }
    }

    public static void open() {
        // The start section depends on whether the cached status has rolls and on the last section
        // viewed; request follows so the screen receives fresh status.
        Minecraft.func_71410_x().func_147108_a(new GuiDaily(false, RewardsSections.startSection(ClientDaily.last != null && !ClientDaily.last.rolls.isEmpty(), GuiDaily.lastSection), null));
        request();
    }

    public static void sections(final SectionsMessage m) {
        Minecraft.func_71410_x().func_152344_a(() -> RewardsSections.fromServer(m.order, m.openOn, m.dailyWhenWaiting));
    }

    public static void open(String section, String calendarItem) {
        Minecraft.func_71410_x().func_147108_a(new GuiDaily(false, section, calendarItem));
        request();
    }

    public static void request() {
        NetworkRegister.getNetwork().sendToServer(new StatusRequest());
    }

    public static void claim() {
        // The claim carries the current session's user name.
        NetworkRegister.getNetwork().sendToServer(new ApplyMessage(Minecraft.func_71410_x().func_110432_I().func_111285_a()));
    }

    public static void setAuto(final boolean on) {
        if (ClientDaily.last != null) {
            // The cached flag changes at once so the screen reflects the choice before the server
            // replies.
            ClientDaily.last.auto = on;
        }
        NetworkRegister.getNetwork().sendToServer(new SetAutoMessage(on));
    }

    @SubscribeEvent
    public void onClientTick(final TickEvent.ClientTickEvent event) {
        final Minecraft mc = Minecraft.func_71410_x();
        // Each of these cases leaves openAt set, so the open is retried every tick until no screen
        // is showing and a player exists. Example: a status received at 10000 gives openAt 13000;
        // a tick at 12999 returns here, and one at 13000 proceeds.
        if (event.phase != TickEvent.Phase.END || ClientDaily.openAt < 0L || Minecraft.func_71386_F() < ClientDaily.openAt || mc.field_71462_r != null || mc.field_71439_g == null) {
            return;
        }
        // Clearing openAt before the check makes a scheduled open fire at most once.
        ClientDaily.openAt = -1L;
        // A later status may have emptied the rolls since the open was scheduled.
        if (ClientDaily.last == null || ClientDaily.last.rolls.isEmpty()) {
            return;
        }
        mc.func_147108_a(new GuiDaily(true));
    }

    @SubscribeEvent
    public void onConnect(final FMLNetworkEvent.ClientConnectedToServerEvent event) {
        Minecraft.func_71410_x().func_152344_a(() -> {
            ClientDaily.last = null;
            ClientDaily.openAt = -1L;
            RewardsSections.reset();
        });
    }
}

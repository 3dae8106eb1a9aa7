/*
 * Subscribes to screen-open events; the handler body is empty, so each event passes through
 * unchanged.
 */
package ru.lorlano.dailyrewards.client.event;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.GuiOpenEvent;

public class GuiEvent {
    private Minecraft mc = Minecraft.func_71410_x();

    @SubscribeEvent
    public void onGuiOpen(GuiOpenEvent e) {
    }
}

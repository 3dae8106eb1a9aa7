// Stand-in for Personalize's client proxy: the client network, its window and the inventory button that opens it.
package com.denr01.personalize;

import com.denr01.personalize.gui.GuiButtonPersonalization;
import com.denr01.personalize.gui.PersonalizeGui;
import com.denr01.personalize.network.NetworkManager;
import com.denr01.personalize.server.Personalize;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class ClientProxy extends CommonProxy {
    private PersonalizeGui window;

    @Override
    public void init() {
        Personalize.channel.register(NetworkManager.instance());
        window = new PersonalizeGui();
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onInitGui(GuiScreenEvent.InitGuiEvent.Post event) {
        if (event.gui instanceof GuiInventory)
            event.buttonList.add(new GuiButtonPersonalization(77, event.gui.field_146294_l / 2 + 90, event.gui.field_146295_m / 2 - 83));
    }

    @SubscribeEvent
    public void onButton(GuiScreenEvent.ActionPerformedEvent.Pre event) {
        if (event.gui instanceof GuiInventory && event.button instanceof GuiButtonPersonalization)
            Minecraft.func_71410_x().func_147108_a(window);
    }
}

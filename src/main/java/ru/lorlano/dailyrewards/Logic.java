/*
 * Base for side-specific logic: a subclass implements registerSideEvent to set up its handlers,
 * and registerForgeAndFMLEvent subscribes one object to both the FML bus and the Forge event bus,
 * so a single handler can hold methods for either kind of event.
 */
package ru.lorlano.dailyrewards;

import cpw.mods.fml.common.FMLCommonHandler;

import net.minecraftforge.common.MinecraftForge;

/**
 * Base of the side logic: each side registers its own handlers.
 */
public abstract class Logic {

    public abstract void registerSideEvent();

    /**
     * Registers the handler on both buses: FML events (ticks, keys, login) and Forge events (GUI).
     */
    protected void registerForgeAndFMLEvent(Object handler) {
        FMLCommonHandler.instance().bus().register(handler);
        MinecraftForge.EVENT_BUS.register(handler);
    }
}

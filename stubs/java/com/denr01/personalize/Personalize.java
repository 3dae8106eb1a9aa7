// Stand-in for the Personalize mod (mod id Personalize): its channel "Personalize", its client and its server part.
package com.denr01.personalize;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppedEvent;
import cpw.mods.fml.common.network.NetworkRegistry;

import java.io.File;

@Mod(modid = "Personalize", name = "Personalize", version = "1.0")
public class Personalize {
    @SidedProxy(clientSide = "com.denr01.personalize.ClientProxy", serverSide = "com.denr01.personalize.CommonProxy")
    public static CommonProxy Proxy;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        com.denr01.personalize.server.Personalize.channel = NetworkRegistry.INSTANCE.newEventDrivenChannel("Personalize");
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        Proxy.init();
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        com.denr01.personalize.server.Personalize.start(new File(Loader.instance().getConfigDir(), "Personalization"));
    }

    @Mod.EventHandler
    public void serverStopped(FMLServerStoppedEvent event) {
        com.denr01.personalize.server.Personalize.stop();
    }
}

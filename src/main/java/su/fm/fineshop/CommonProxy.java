/*
 * Common lifecycle hooks that take FML events: init opens ShopServer, server start hands the event
 * and the fineshop module directory to ShopServer.start on a dedicated server, and stopping calls
 * ShopServer.stop.
 */
package su.fm.fineshop;

import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;

import su.fm.finelib.FineDirs;
import su.fm.fineshop.server.ShopServer;

/**
 * ClientProxy extends this and calls super in preInit and init, so ShopServer.open runs on the
 * client as well.
 */
public class CommonProxy {
    public void preInit(FMLPreInitializationEvent event) {
    }

    public void init(FMLInitializationEvent event) {
        ShopServer.open();
    }

    public void postInit(FMLPostInitializationEvent event) {
    }

    public void serverStarting(FMLServerStartingEvent event) {
        // The engine starts only on a dedicated server.
        if (event.getServer() != null && event.getServer().func_71262_S()) {
            ShopServer.start(event, FineDirs.module("fineshop"));
        }
    }

    public void serverStopping() {
        ShopServer.stop();
    }

    /** Client-only hint that the server also runs FineShop; a no-op here. */
    public void serverHasMod(boolean has) {
    }
}

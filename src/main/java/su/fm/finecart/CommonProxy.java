package su.fm.finecart;

import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;

import java.util.Map;

import su.fm.finecart.server.CartServer;
import su.fm.finelib.FineDirs;

/**
 * Proxy shared by both sides: drives the server half of the cart. Everything that needs the
 * screen is {@code ClientProxy}'s.
 */
public class CommonProxy {

    public void preInit(FMLPreInitializationEvent event) {
    }

    /**
     * Runs on both sides. ClientProxy calls this first, before it registers its handlers on the
     * channel.
     */
    public void init(FMLInitializationEvent event) {
        CartServer.open();
    }

    public void serverStarting(FMLServerStartingEvent event) {
        CartServer.start(FineDirs.module("finecart"), event);
    }

    /**
     * Called first while the server shuts down. stop() follows in serverStopped.
     */
    public void serverStopping() {
        CartServer.stopping();
    }

    public void serverStopped() {
        CartServer.stop();
    }

    /** The server's mod list; the client checks it for this mod. */
    public void serverMods(Map<String, String> mods) {
    }
}

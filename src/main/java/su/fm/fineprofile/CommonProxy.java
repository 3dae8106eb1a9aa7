package su.fm.fineprofile;

import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;

import su.fm.finelib.FineDirs;
import su.fm.fineprofile.server.ProfileServer;

/** Common side: the profile server opens in init and starts with a dedicated server. */
public class CommonProxy {

    public void preInit(FMLPreInitializationEvent event) {
    }

    public void init(FMLInitializationEvent event) {
        // Opens on every side; only the start below is limited to a dedicated server.
        ProfileServer.open();
    }

    public void postInit(FMLPostInitializationEvent event) {
    }

    public void serverStarting(FMLServerStartingEvent event) {
        // The server is null-checked first so that the second call cannot fail on it.
        if (event.getServer() != null && event.getServer().func_71262_S()) {
            // Singleplayer hosts its own world: the dispatcher is a network
            // service and stays with a dedicated server.
            ProfileServer.start(event, FineDirs.module("fineprofile"));
        }
    }

    public void serverStopped() {
        // Runs on every stop, including where the start above was skipped.
        ProfileServer.stop();
    }

    public void serverHasMod(boolean has) {
    }
}

package su.fm.finecosmetics;

import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;

import su.fm.finecosmetics.server.CosServer;
import su.fm.finelib.FineDirs;

/** Общая часть загрузчика модуля косметик. Серверная часть запускается только на
 *  выделенном сервере и только при загруженном Personalization. */
public class CommonProxy {

    /**
     * Empty on both sides; the client proxy overrides it to load its config.
     */
    public void preInit(FMLPreInitializationEvent event) {}

    public void init(FMLInitializationEvent event) {
        // Runs on both sides during init, before any server starts.
        CosServer.open();
    }

    public void postInit(FMLPostInitializationEvent event) {}

    public void serverStarting(FMLServerStartingEvent event) {
        // The server part starts only when both checks pass; otherwise start is never called.
        if(event.getServer() != null && event.getServer().func_71262_S()) {
            if(FineCosmetics.persLoaded()) {
                CosServer.start(event, FineDirs.module("finecosmetics"));
            } else {
                FineCosmetics.LOG.info("FineCosmetics: no Personalization on this server, "
                        + "the server part stays off");
            }
        }
    }

    public void serverStopping() {
        // Called even when start was skipped above.
        CosServer.stop();
    }

    /** Используется только на клиенте: есть ли этот мод на сервере. */
    public void serverHasMod(boolean serverHasMod) {}
}

package su.fm.finemail;

import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;

import su.fm.finelib.FineDirs;
import su.fm.finemail.server.MailServer;

/**
 * The common (server and client) part of the proxy. The server work lives in {@link MailServer}; the client
 * adds its part in {@link su.fm.finemail.client.ClientProxy}.
 */
public class CommonProxy {
    public void preInit(FMLPreInitializationEvent event) {}

    public void init(FMLInitializationEvent event) {
        // Runs on both sides and before the client's own init, which registers on
        // MailServer.channel() right after calling this.
        MailServer.open();
    }

    public void postInit(FMLPostInitializationEvent event) {}

    /** Starts the mail server only on a dedicated server. */
    public void serverStarting(FMLServerStartingEvent event) {
        if (event.getServer() != null && event.getServer().func_71262_S()) {
            MailServer.start(event, FineDirs.module("finemail"));
        }
    }

    public void serverStopped() {
        MailServer.stop();
    }

    /** Tells whether the joined server has the mod; only the client uses it. */
    public void serverHasMod(boolean has) {}
}

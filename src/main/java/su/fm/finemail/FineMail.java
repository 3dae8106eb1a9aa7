/*
 * Entry point of the mail mod: FML creates it and calls its handlers through the game's life, and
 * each handler forwards to proxy, which does the actual work on either side. checkRemote runs on
 * every connection, passes on whether the server side has this mod, and never refuses one.
 */
package su.fm.finemail;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppedEvent;
import cpw.mods.fml.common.network.NetworkCheckHandler;
import cpw.mods.fml.relauncher.Side;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Letters between players, online or not: the mod hands its events to the proxy. */
@Mod(modid = FineMail.MODID, name = "FineMail", version = Tags.VERSION)
public class FineMail {

    public static final String MODID = "finemail";

    public static final Logger LOG = LogManager.getLogger("FineMail");

    /**
     * FML sets this according to the side before any lifecycle event, to ClientProxy on a client
     * and CommonProxy on a dedicated server, so every handler below can use it.
     */
    @SidedProxy(clientSide = "su.fm.finemail.client.ClientProxy", serverSide = "su.fm.finemail.CommonProxy")
    public static CommonProxy proxy;

    /** Lets in any remote side; the client only notes whether the server runs FineMail. */
    @NetworkCheckHandler
    public boolean checkRemote(Map<String, String> mods, Side remote) {
        // mods maps the remote side's mod ids, so a server without this mod leads to
        // serverHasMod(false).
        if (remote == Side.SERVER && mods != null) proxy.serverHasMod(mods.containsKey(MODID));
        return true;
    }

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        proxy.preInit(event);
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        proxy.init(event);
    }

    @Mod.EventHandler
    public void postInit(FMLPostInitializationEvent event) {
        proxy.postInit(event);
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        proxy.serverStarting(event);
    }

    @Mod.EventHandler
    public void serverStopped(FMLServerStoppedEvent event) {
        proxy.serverStopped();
    }
}

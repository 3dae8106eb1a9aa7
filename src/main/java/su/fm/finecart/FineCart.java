/*
 * Mod entry point. Every lifecycle event is forwarded to proxy, which FML fills with a ClientProxy
 * on the client and a CommonProxy on a dedicated server. The network check accepts any remote mod
 * list and hands only the server's list to the proxy.
 */
package su.fm.finecart;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppedEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.common.network.NetworkCheckHandler;
import cpw.mods.fml.relauncher.Side;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The basket of the site in a window. Every event goes to the proxy: the server half is
 * CommonProxy's, the screen ClientProxy's.
 */
@Mod(modid = FineCart.MODID, name = "FineCart", version = Tags.VERSION, acceptedMinecraftVersions = "[1.7.10]")
public class FineCart {

    public static final String MODID = "finecart";
    public static final Logger LOG = LogManager.getLogger("FineCart");

    /**
     * FML fills this field from these class names, according to the side, before the handlers
     * below run.
     */
    @SidedProxy(clientSide = "su.fm.finecart.client.ClientProxy", serverSide = "su.fm.finecart.CommonProxy")
    public static CommonProxy proxy;

    /** Never refuses the connection; the client only notes whether the server has the cart. */
    @NetworkCheckHandler
    public boolean checkRemote(Map<String, String> mods, Side remote) {
        if (remote == Side.SERVER) proxy.serverMods(mods);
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
    public void serverStarting(FMLServerStartingEvent event) {
        proxy.serverStarting(event);
    }

    @Mod.EventHandler
    public void serverStopping(FMLServerStoppingEvent event) {
        // serverStopping and serverStopped pass no event object on, so the proxy learns only that
        // the phase has come.
        proxy.serverStopping();
    }

    @Mod.EventHandler
    public void serverStopped(FMLServerStoppedEvent event) {
        proxy.serverStopped();
    }
}

/*
 * Entry point of the profile and tops mod, built by FML, whose lifecycle handlers each forward
 * straight to proxy so the side-specific work stays there. The network check accepts every
 * connection and only records, on the proxy, whether the server listed this mod's id.
 */
package su.fm.fineprofile;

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

/** The profile and the tops of the server: the mod hands its events to the proxy. */
@Mod(modid = FineProfile.MODID, name = "FineProfile", version = Tags.VERSION)
public class FineProfile {

    public static final String MODID = "fineprofile";

    public static final Logger LOG = LogManager.getLogger("FineProfile");

    /**
     * FML fills this in according to the running side before preInit, so it is already set when
     * the handlers run.
     */
    @SidedProxy(clientSide = "su.fm.fineprofile.client.ClientProxy", serverSide = "su.fm.fineprofile.CommonProxy")
    public static CommonProxy proxy;

    /** Lets in any remote side; the client only notes whether the server runs FineProfile. */
    @NetworkCheckHandler
    public boolean checkRemote(Map<String, String> mods, Side remote) {
        // Only the server side's list matters; a missing map leaves the proxy untouched.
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

    /**
     * The event object is not handed on; the proxy only learns that the server stopped.
     */
    @Mod.EventHandler
    public void serverStopped(FMLServerStoppedEvent event) {
        proxy.serverStopped();
    }
}

/*
 * Mod entry point: each Forge life-cycle handler forwards to proxy, which FML sets to the client
 * or server class of the running side. The network check lets any server in and tells the proxy
 * whether this mod is present there. The stopped event, not stopping, is the last server event
 * passed on.
 */
package su.fm.finekits;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppedEvent;
import cpw.mods.fml.common.network.NetworkCheckHandler;
import cpw.mods.fml.relauncher.Side;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Меню наборов NBTKits: мод передает события своему прокси.
 */
@Mod(modid = FineKits.MODID, name = "FineKits", version = Tags.VERSION)
public class FineKits {

	public static final String MODID = "finekits";

	public static final Logger LOG = LogManager.getLogger("FineKits");

	/**
	 * FML assigns this before preInit, and the handlers below assume it is set.
	 */
	@SidedProxy(clientSide = "su.fm.finekits.client.ClientProxy", serverSide = "su.fm.finekits.CommonProxy")
	public static CommonProxy proxy;

	/**
	 * Пускает к любому серверу; клиент лишь запоминает, есть ли на нем FineKits.
	 */
	@NetworkCheckHandler
	public boolean checkRemote(Map<String, String> mods, Side remote) {
		// Only a remote server's mod list is used; a null list leaves the proxy uncalled.
		if (remote == Side.SERVER && mods != null)
			proxy.serverMods(mods.containsKey(MODID));
		// Always true, so a missing or different mod set never refuses the connection.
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
	public void serverStopped(FMLServerStoppedEvent event) {
		// The event object is not passed on; the proxy gets a plain call.
		proxy.serverStopped();
	}
}

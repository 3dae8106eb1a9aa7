/*
 * Mod entry point: each Forge life-cycle handler forwards its event to proxy, which FML fills with
 * the client or the server class for the running side. The network check lets the client join any
 * remote and only reports to the proxy whether the server carries this mod. persLoaded asks FML's
 * Loader about either id of Personalization.
 */
package su.fm.finecosmetics;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.common.network.NetworkCheckHandler;
import cpw.mods.fml.relauncher.Side;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Окно «Кастомизация» для мода Personalization: мод передаёт события своему прокси. */
@Mod(modid = FineCosmetics.MODID, name = "FineCosmetics", version = Tags.VERSION)
public class FineCosmetics {

    /**
     * The same id is looked up in the remote's mod list by checkRemote.
     */
    public static final String MODID = "finecosmetics";

    public static final Logger LOG = LogManager.getLogger("FineCosmetics");

    /**
     * FML fills this in before preInit with the class named for the running side, and every
     * handler below goes through it.
     */
    @SidedProxy(clientSide = "su.fm.finecosmetics.client.ClientProxy",
            serverSide = "su.fm.finecosmetics.CommonProxy")
    public static CommonProxy proxy;

    /** Загружен ли Personalization (под любым из двух его id). */
    public static boolean persLoaded() {
        // Either id counts, so both names of the mod are accepted.
        return Loader.isModLoaded("Personalize") || Loader.isModLoaded("Personalization");
    }

    /** Пускает к любому серверу; клиент лишь запоминает, есть ли на нём этот мод. */
    @NetworkCheckHandler
    public boolean checkRemote(Map<String, String> mods, Side remote) {
        // Only the handshake with a server is acted on. A null list is skipped rather than read as
        // the mod being absent.
        if (remote == Side.SERVER && mods != null) {
            proxy.serverHasMod(mods.containsKey(MODID));
        }
        // Returning true never blocks the connection, whatever mods the remote has.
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
    public void serverStopping(FMLServerStoppingEvent event) {
        // The stopping event itself is not passed on; the proxy gets a plain call.
        proxy.serverStopping();
    }
}

/*
 * Forge entry point of the mod. FML calls each annotated handler at its stage of the game's life,
 * and each handler passes the event straight to the proxy, whose class FML picks by side. The
 * network check does not decide whether to connect; it only tells that proxy whether the server
 * runs the mod.
 */
package su.fm.fineteleport;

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

/** Варпы, дома и запросы к игрокам в одном окне: мод передает события своему прокси. */
@Mod(modid = "fineteleport", name = "FineTeleport", version = Tags.VERSION)
public class FineTeleport {

  public static final Logger LOG = LogManager.getLogger("FineTeleport");

  /**
   * FML sets this field before preInit, so every handler below may use it. It holds CommonProxy on
   * a dedicated server and ClientProxy on the client.
   */
  @SidedProxy(clientSide = "su.fm.fineteleport.client.ClientProxy", serverSide = "su.fm.fineteleport.CommonProxy")
  public static CommonProxy proxy;

  /** Пускает к любому серверу; клиент лишь запоминает, есть ли на нем FineTeleport. */
  @NetworkCheckHandler
  public boolean checkRemote(Map<String, String> mods, Side remote) {
    // Side.SERVER means the other end is a server, so only a client records the flag, taken from
    // the server's mod list. A server checking a client skips this line.
    if (remote == Side.SERVER) proxy.serverHasMod(mods.containsKey("fineteleport"));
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
    // Unlike the other stages, the stop passes no event on to the proxy.
    proxy.serverStopped();
  }
}

package su.fm.fineteleport;

import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;

import su.fm.finelib.FineDirs;
import su.fm.fineteleport.server.TpServer;

/** Заготовка прокси: клиент докручивает свой init/preInit. */
public class CommonProxy {

  public void preInit(FMLPreInitializationEvent event) {}

  public void init(FMLInitializationEvent event) {
    // This runs on both sides. ClientProxy.init calls it first and then registers on
    // TpServer.channel().
    TpServer.open();
  }

  public void postInit(FMLPostInitializationEvent event) {}

  /** Клиент переопределяет: стоит ли мод на сервере. */
  public void serverHasMod(boolean has) {}

  /** Серверная часть поднимается только на выделенном сервере. */
  public void serverStarting(FMLServerStartingEvent event) {
    // The server part starts only when the server is present and the second check passes.
    // Otherwise TpServer is never started here.
    if (event.getServer() != null && event.getServer().func_71262_S()) {
      TpServer.start(event, FineDirs.module("fineteleport"));
    }
  }

  public void serverStopped() {
    TpServer.stop();
  }
}

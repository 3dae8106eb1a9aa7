package su.fm.finekits;

import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;

import java.io.File;

import su.fm.finekits.server.KitsServer;
import su.fm.finelib.FineDirs;

/**
 * Общая часть модуля; клиентскую сторону добавляет ClientProxy.
 */
public class CommonProxy {

	public void preInit(FMLPreInitializationEvent event) {
	}

	public void init(FMLInitializationEvent event) {
		KitsServer.open();
	}

	public void serverStarting(FMLServerStartingEvent event) {
		// The config file is read on every server start. The command is registered only when start
		// left KitsServer active.
		KitsServer.start(new File(FineDirs.module("finekits"), "finekits.cfg"));
		if (KitsServer.active())
			KitsServer.registerCommand(event);
	}

	/**
	 * Здесь ничего не делает; клиент запоминает, есть ли FineKits на сервере.
	 */
	public void serverMods(boolean hasKits) {
	}

	public void serverStopped() {
		KitsServer.stop();
	}
}

/*
 * Forge entry point, driven by FML events in lifecycle order. preInit keeps the config directory,
 * and postInit builds the client or server logic in the FineDirs module directory. Server start
 * makes sure a ServerLogic exists, registers the main command and logs the section settings.
 * Server stopping passes the shutdown on to Daily.
 */
package ru.lorlano.dailyrewards;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;

import java.io.File;

import org.apache.logging.log4j.LogManager;

import ru.lorlano.dailyrewards.api.SectionsServer;
import ru.lorlano.dailyrewards.server.Daily;
import ru.lorlano.dailyrewards.server.command.MainCommand;
import ru.lorlano.dailyrewards.server.logic.ServerConfig;
import ru.lorlano.dailyrewards.server.logic.ServerLogic;

import su.fm.finelib.FineDirs;

@Mod(modid = "dailyrewards", name = "Daily Rewards FM", version = "0.6.0-fm")
public class DailyRewards {

    private File directory;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent e) {
        this.directory = e.getModConfigurationDirectory();
    }

    @Mod.EventHandler
    public void postInit(FMLPostInitializationEvent e) {
        // The config files live in the module directory of FineDirs, not in the config directory.
        File modConfigDirectory = FineDirs.module(Constants.MODID);
        // The constructor registers the network channel and sets up the side logic; the object
        // itself is not kept.
        new SidedLogic(modConfigDirectory);
    }

    @Mod.EventHandler
    public void onServerStart(FMLServerStartingEvent e) {
        // A server started in the client's own process finds only ClientLogic from postInit; its
        // side logic is built here, once.
        if (ServerConfig.getConfiguration() == null) {
            new ServerLogic(FineDirs.module(Constants.MODID));
        }
        e.registerServerCommand(new MainCommand());
        // describe() reads the ServerConfig settings, so the line is logged only when a
        // configuration is loaded.
        if (ServerConfig.getConfiguration() != null) {
            LogManager.getLogger("DailyRewards")
                    .info("DailyRewards FM 0.5: " + SectionsServer.describe());
        }
    }

    @Mod.EventHandler
    public void onServerStopping(FMLServerStoppingEvent e) {
        // Runs on every server stop, including a server inside the client's own process.
        Daily.stopping();
    }
}

package ru.lorlano.dailyrewards.api;

import java.util.Arrays;

import net.minecraft.entity.player.EntityPlayerMP;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.lorlano.dailyrewards.network.NetworkRegister;
import ru.lorlano.dailyrewards.network.SectionsMessage;
import ru.lorlano.dailyrewards.server.logic.ServerConfig;

/**
 * Server side of the rewards window sections: reloads the section settings and sends them to the players.
 */
public final class SectionsServer {

    public static final int API = 1;

    private static final Logger LOG = LogManager.getLogger("DailyRewards");

    private SectionsServer() {}

    /**
     * Reload the config and send the sections to all players. It does not throw.
     *
     * @return a short description of the settings, or null if there is no config or the reload failed.
     */
    public static String reload() {
        // LinkageError is caught too, so callers get null instead of an error.
        try {
            if (ServerConfig.getConfiguration() == null) return null;
            // The config is reloaded before sendAll so players receive the new settings.
            ServerConfig.reloadConfigFile(ServerConfig.getConfiguration());
            sendAll();
            String line = describe();
            LOG.info("DailyRewards: " + line);
            return line;
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("DailyRewards: the sections were not reloaded: " + e);
            return null;
        }
    }

    /** A short line about the current section settings. */
    public static String describe() {
        return "sections " + String.join(", ", Arrays.asList(ServerConfig.getSectionOrder()))
                + "; opens on " + ServerConfig.getOpenOn()
                + (ServerConfig.isDailyWhenWaiting() ? "; the daily reward first when it waits" : "");
    }

    /**
     * Built fresh from the current config on each send.
     */
    static SectionsMessage message() {
        return new SectionsMessage(ServerConfig.getSectionOrder(), ServerConfig.getOpenOn(),
                ServerConfig.isDailyWhenWaiting());
    }

    /** Send the section settings to one player, if connected. */
    public static void send(EntityPlayerMP player) {
        try {
            // Sends only when there is a config and field_71135_a is set; a failed send is logged,
            // not thrown.
            if (ServerConfig.getConfiguration() != null && player.field_71135_a != null) {
                NetworkRegister.getNetwork().sendTo(message(), player);
            }
        } catch (RuntimeException e) {
            LOG.warn("DailyRewards: the sections were not sent to a player: " + e);
        }
    }

    /** Send the section settings to all players. */
    public static void sendAll() {
        try {
            if (ServerConfig.getConfiguration() != null) {
                // Nothing is sent while there is no config.
                NetworkRegister.getNetwork().sendToAll(message());
            }
        } catch (RuntimeException e) {
            LOG.warn("DailyRewards: the sections were not sent: " + e);
        }
    }
}

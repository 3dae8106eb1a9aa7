/*
 * Sets up the server side: loads config.cfg from the given directory into ServerConfig's static
 * settings, builds the player and reward utilities from that directory, then registers the join
 * and ticker handlers.
 */
package ru.lorlano.dailyrewards.server.logic;

import java.io.File;

import ru.lorlano.dailyrewards.Logic;
import ru.lorlano.dailyrewards.server.event.JoinServerEvent;
import ru.lorlano.dailyrewards.server.event.RewardTicker;
import ru.lorlano.dailyrewards.server.util.PlayerUtils;
import ru.lorlano.dailyrewards.server.util.RewardUtilsServer;

public class ServerLogic extends Logic {
    private File configDir;

    public ServerLogic(File configDirectory) {
        // Must be set first, because getConfigDirectory reads this field to find config.cfg.
        this.configDir = configDirectory;
        File file = new File(this.getConfigDirectory(), "config.cfg");
        new ServerConfig(file);
        new PlayerUtils(configDirectory);
        new RewardUtilsServer(configDirectory);

        this.registerSideEvent();
    }

    @Override
    public void registerSideEvent() {
        registerForgeAndFMLEvent(new JoinServerEvent());
        registerForgeAndFMLEvent(new RewardTicker());
    }

    private File getConfigDirectory() {
        return configDir;
    }
}

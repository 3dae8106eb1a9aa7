/*
 * Loads the given Forge config file, ensures a "checker" string entry exists in the general
 * category, and saves the file; the value read is discarded.
 */
package ru.lorlano.dailyrewards.client.logic;

import java.io.File;

import net.minecraftforge.common.config.Configuration;

public class ClientConfig
{
	public ClientConfig(File configf)
	{
		Configuration config = new Configuration(configf);
		readConfigFile(config);
	}

	private void readConfigFile(Configuration config)
	{
		config.load();

		config.getString("checker", "general", "yeah", "Please, check me softly, sempai!");

		config.save();
	}
}

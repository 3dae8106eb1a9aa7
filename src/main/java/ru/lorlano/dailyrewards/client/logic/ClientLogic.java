/*
 * Client-side setup: builds client_config.cfg inside the given directory, constructs RenderUtils,
 * then registers the GUI, key-binding and ClientDaily handlers through the inherited
 * registerForgeAndFMLEvent.
 */
package ru.lorlano.dailyrewards.client.logic;

import java.io.File;

import ru.lorlano.dailyrewards.Logic;
import ru.lorlano.dailyrewards.client.ClientDaily;
import ru.lorlano.dailyrewards.client.event.GuiEvent;
import ru.lorlano.dailyrewards.client.key.KeyBindings;
import ru.lorlano.dailyrewards.client.util.RenderUtils;

public class ClientLogic extends Logic
{
	public ClientLogic(File config)
	{
		// The argument is treated as a directory, and the file name is appended to it.
		File configFile = new File(config, "client_config.cfg");
		new ClientConfig(configFile);

		new RenderUtils();

		registerSideEvent();
	}

	@Override
	public void registerSideEvent()
	{
		registerForgeAndFMLEvent(new GuiEvent());
		registerForgeAndFMLEvent(new KeyBindings());
		registerForgeAndFMLEvent(new ClientDaily());
	}
}

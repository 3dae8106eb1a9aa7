// Stand-in for FML's FMLPreInitializationEvent.
package cpw.mods.fml.common.event;

import cpw.mods.fml.common.Loader;
import java.io.File;

public class FMLPreInitializationEvent extends FMLEvent {
    public File getModConfigurationDirectory() { return Loader.instance().getConfigDir(); }
}

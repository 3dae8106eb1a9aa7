// Stand-in for FML's NetworkRegistry: makes the channels whose packets the host carries.
package cpw.mods.fml.common.network;

import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;

public enum NetworkRegistry {
    INSTANCE;

    public SimpleNetworkWrapper newSimpleChannel(String name) { return new SimpleNetworkWrapper(name); }

    public FMLEventChannel newEventDrivenChannel(String name) { return new FMLEventChannel(name); }
}

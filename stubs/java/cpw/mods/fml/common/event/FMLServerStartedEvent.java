// Stand-in for FML's FMLServerStartedEvent.
package cpw.mods.fml.common.event;

public class FMLServerStartedEvent extends FMLEvent {
}

// Stand-in for FML's FMLLaunchHandler: the host is launched as a client.
package cpw.mods.fml.relauncher;

public class FMLLaunchHandler {
    public static Side side() { return Side.CLIENT; }
}

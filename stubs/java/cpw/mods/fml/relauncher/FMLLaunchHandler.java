// Stand-in for FML's FMLLaunchHandler: the host is launched as a client (its mixin set-up also asks as the server).
package cpw.mods.fml.relauncher;

public class FMLLaunchHandler {
    /** Host: the side the process is launched as; standin.Mixins sets it while it asks the late loaders per side. */
    public static Side launched = Side.CLIENT;

    public static Side side() { return launched; }
}

// Stand-in for FML's lifecycle event base: every lifecycle event runs on the client side of the host.
package cpw.mods.fml.common.event;

import cpw.mods.fml.relauncher.Side;

public class FMLEvent {
    /**
     * This is fixed to CLIENT, whereas FML's state events report the side the game runs on.
     */
    public Side getSide() { return Side.CLIENT; }
}

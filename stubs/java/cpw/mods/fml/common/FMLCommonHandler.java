// Stand-in for FML's FMLCommonHandler: the FML event bus and which side's work is running.
package cpw.mods.fml.common;

import cpw.mods.fml.common.eventhandler.EventBus;
import cpw.mods.fml.relauncher.Side;

public class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();
    private final EventBus bus = new EventBus();
    private Side effective = Side.CLIENT;

    public static FMLCommonHandler instance() { return INSTANCE; }

    public EventBus bus() { return bus; }

    /**
     * This is fixed to CLIENT, whereas FML reports the side the game runs on.
     */
    public Side getSide() { return Side.CLIENT; }

    /**
     * FML derives this from the current thread.
     */
    public Side getEffectiveSide() { return effective; }

    /** Host: marks whose work runs now; returns the side that ran before. */
    public Side setEffectiveSide(Side side) {
        Side old = effective;
        effective = side;
        return old;
    }
}

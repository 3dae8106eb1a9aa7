// Stand-in for FML's TickEvent: fired by the host at the start and end of each client and server tick.
package cpw.mods.fml.common.gameevent;

import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.relauncher.Side;

public class TickEvent extends Event {
    public enum Phase { START, END }

    public final Phase phase;

    /**
     * The side argument is dropped here, unlike FML's TickEvent, which keeps it in a public side
     * field.
     */
    public TickEvent(Side side, Phase phase) { this.phase = phase; }

    public static class ServerTickEvent extends TickEvent {
        public ServerTickEvent(Phase phase) { super(Side.SERVER, phase); }
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) { super(Side.CLIENT, phase); }
    }
}

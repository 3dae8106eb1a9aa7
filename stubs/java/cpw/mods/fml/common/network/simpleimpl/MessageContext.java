// Stand-in for FML's MessageContext: the side a message arrived on and its connection.
package cpw.mods.fml.common.network.simpleimpl;

import cpw.mods.fml.relauncher.Side;
import net.minecraft.network.NetHandlerPlayServer;

/**
 * There is no getClientHandler here, unlike FML's; only the server handler is kept.
 */
public class MessageContext {
    public final Side side;
    private final NetHandlerPlayServer server;

    public MessageContext(Side side, NetHandlerPlayServer server) { this.side = side; this.server = server; }

    public NetHandlerPlayServer getServerHandler() { return server; }
}

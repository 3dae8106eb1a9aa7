// Stand-in for FML's FMLProxyPacket: a custom payload on a named channel.
package cpw.mods.fml.common.network.internal;

import io.netty.buffer.ByteBuf;

public class FMLProxyPacket {
    private final ByteBuf payload;
    private final String channel;

    public FMLProxyPacket(ByteBuf payload, String channel) { this.payload = payload; this.channel = channel; }

    public ByteBuf payload() { return payload; }

    public String channel() { return channel; }
}

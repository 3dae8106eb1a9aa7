/*
 * Carries one picture from server to client. toBytes writes the name, a byte count and the raw
 * bytes, and fromBytes reads them in that order. The handler passes the picture to the proxy's
 * cache only when bytes were read and the name is a valid file name.
 */
package su.fm.finenotifications;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import su.fm.finelib.Png;

/**
 * Server → client: a picture for a {@code file:name} icon, handed to the client's
 * cache.
 */
public class IconMessage implements IMessage {

    String name;
    byte[] png;

    public IconMessage() {
    }

    IconMessage(String name, byte[] png) {
        this.name = name;
        this.png = png;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        name = ByteBufUtils.readUTF8String(buf);
        int length = buf.readInt();
        // A bad count leaves png null and reads no bytes; with MAX_BYTES at 30000, a count of
        // 30001 is refused.
        if (length <= 0 || length > IconFiles.MAX_BYTES || length > buf.readableBytes()) {
            png = null;
            return;
        }
        png = new byte[length];
        buf.readBytes(png);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, name);
        buf.writeInt(png.length);
        buf.writeBytes(png);
    }

    /** Client side: a cache on the proxy (a no-op on a dedicated server). */
    public static class Handler implements IMessageHandler<IconMessage, IMessage> {
        @Override
        public IMessage onMessage(IconMessage message, MessageContext ctx) {
            // The name is checked again here with the same "file:" prefix the icon spec uses.
            if (message.png != null && Png.fileName("file:" + message.name) != null) {
                FineNotifications.proxy.iconFile(message.name, message.png);
            }
            return null;
        }
    }
}

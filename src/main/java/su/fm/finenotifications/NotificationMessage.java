/*
 * Carries one encoded notice line from server to client: toBytes writes it as a UTF-8 string,
 * fromBytes reads it back, and Handler decodes it with Notice.decode and shows it.
 */
package su.fm.finenotifications;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

/** Server → client: a plain notice in its compact form, {@link Notice#encode()}. */
public class NotificationMessage implements IMessage {

    private String line;

    /**
     * FML builds the message with this constructor on receipt and then calls fromBytes, so it must
     * stay.
     */
    public NotificationMessage() {
    }

    public NotificationMessage(String line) {
        this.line = line;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Must read exactly what toBytes writes, a length-prefixed UTF-8 string.
        line = ByteBufUtils.readUTF8String(buf);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, line);
    }

    /** Client side: decode and show through the proxy (a no-op on a dedicated server). */
    public static class Handler implements IMessageHandler<NotificationMessage, IMessage> {
        @Override
        public IMessage onMessage(NotificationMessage message, MessageContext ctx) {
            // A line that does not decode, or a notice with empty text, is dropped.
            Notice notice = Notice.decode(message.line);
            if (notice != null && !notice.text.isEmpty()) {
                FineNotifications.proxy.show(notice);
            }
            // No reply is sent.
            return null;
        }
    }
}

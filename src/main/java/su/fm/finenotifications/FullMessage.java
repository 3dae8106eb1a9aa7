/*
 * Carries a whole notice from server to client. toBytes writes the kind letter, the seconds as a
 * short, then title, icon and text as UTF-8 strings, and fromBytes must read them back in exactly
 * that order. The client-side handler hands the rebuilt notice to the proxy.
 */
package su.fm.finenotifications;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

/** Server → client: a notice with its kind, time, title, icon and text. */
public class FullMessage implements IMessage {

    private Notice notice;

    public FullMessage() {
    }

    public FullMessage(Notice notice) {
        this.notice = notice;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        Notice.Kind kind = Notice.Kind.of(ByteBufUtils.readUTF8String(buf));
        // Seconds travel as a signed 16-bit value, so only -32768..32767 arrive unchanged; 40000
        // would arrive as -25536.
        int seconds = buf.readShort();
        String title = ByteBufUtils.readUTF8String(buf);
        String icon = ByteBufUtils.readUTF8String(buf);
        String text = ByteBufUtils.readUTF8String(buf);
        notice = new Notice(kind, seconds, title, icon, text);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, notice.kind.letter);
        buf.writeShort(notice.seconds);
        // A null title or icon goes out as an empty string, so the receiver sees "" rather than
        // null.
        ByteBufUtils.writeUTF8String(buf, notice.title == null ? "" : notice.title);
        ByteBufUtils.writeUTF8String(buf, notice.icon == null ? "" : notice.icon);
        ByteBufUtils.writeUTF8String(buf, notice.text);
    }

    /** Client side: show through the proxy (which is a no-op on a dedicated server). */
    public static class Handler implements IMessageHandler<FullMessage, IMessage> {
        @Override
        public IMessage onMessage(FullMessage message, MessageContext ctx) {
            // A notice with empty text is dropped and nothing is shown.
            if (!message.notice.text.isEmpty()) {
                FineNotifications.proxy.show(message.notice);
            }
            return null;
        }
    }
}

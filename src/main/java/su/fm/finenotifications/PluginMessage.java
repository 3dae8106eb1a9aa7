/*
 * Carries one text line, which the handler shows through the proxy as a ten-second SERVER notice.
 */
package su.fm.finenotifications;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

/** Текстовое сообщение с сервера, показывается как уведомление типа SERVER. */
public class PluginMessage implements IMessage {

    private String text;

    @Override
    public void fromBytes(ByteBuf buf) {
        String raw = ByteBufUtils.readUTF8String(buf);
        // Drops the extra space added by toBytes. An empty string stays empty instead of failing
        // on substring.
        text = raw.isEmpty() ? "" : raw.substring(1); // первый символ — служебный
    }

    @Override
    public void toBytes(ByteBuf buf) {
        // служебный пробел перед текстом; fromBytes отбрасывает первый символ
        ByteBufUtils.writeUTF8String(buf, " " + text);
    }

    public static class Handler implements IMessageHandler<PluginMessage, IMessage> {

        @Override
        public IMessage onMessage(PluginMessage message, MessageContext ctx) {
            // Blank text is skipped, and returning null sends no reply.
            if (!message.text.trim().isEmpty()) FineNotifications.proxy.show(new Notice(Notice.Kind.SERVER, 10, message.text));
            return null;
        }
    }
}

/*
 * Carries a refusal text from server to client, which the handler passes to proxy.refused through
 * proxy.onMainThread.
 */
package su.fm.customboxes.net;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import su.fm.customboxes.CustomBoxes;

public class Refused implements IMessage {

    public String text = "";

    public Refused() {}

    public Refused(String text) {
        // A null text is stored as an empty string, so toBytes always has a string to write.
        this.text = text == null ? "" : text;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, text);
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        text = ByteBufUtils.readUTF8String(buf);
    }

    public static class Handler implements IMessageHandler<Refused, IMessage> {
        @Override
        public IMessage onMessage(Refused message, MessageContext ctx) {
            CustomBoxes.proxy.onMainThread(() -> CustomBoxes.proxy.refused(message.text));
            return null;
        }
    }
}

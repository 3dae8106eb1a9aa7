/*
 * Carries a client's request to open another box of a named type. The handler replaces a name
 * longer than 64 characters with an empty string instead of dropping the message. It then queues
 * Opening.openAgain on CustomBoxes.serverQueue, which runs only if field_71135_a is set and
 * field_70128_L is false.
 */
package su.fm.customboxes.net;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

import su.fm.customboxes.CustomBoxes;
import su.fm.customboxes.Opening;

public class OpenAgain implements IMessage {

    private String type;

    public OpenAgain() {}
    public OpenAgain(String type) { this.type = type; }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, type);
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        type = ByteBufUtils.readUTF8String(buf);
    }

    public static class Handler implements IMessageHandler<OpenAgain, IMessage> {
        @Override
        public IMessage onMessage(OpenAgain message, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            // An over-long name still reaches Opening.openAgain, but as an empty string.
            String type = message.type.length() > 64 ? "" : message.type;
            CustomBoxes.serverQueue.add(() -> {
                if (player.field_71135_a != null && !player.field_70128_L)
                    Opening.openAgain(player, type);
            });
            return null;
        }
    }
}

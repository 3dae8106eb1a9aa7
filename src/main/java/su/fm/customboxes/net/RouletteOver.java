/*
 * Carries a client's notice that the roulette with a given id has finished. The handler queues
 * Opening.over on CustomBoxes.serverQueue for the player read from field_147369_b.
 */
package su.fm.customboxes.net;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

import su.fm.customboxes.CustomBoxes;
import su.fm.customboxes.Opening;

public class RouletteOver implements IMessage {

    private int id;

    public RouletteOver() {}
    public RouletteOver(int id) { this.id = id; }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(id);
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        id = buf.readInt();
    }

    public static class Handler implements IMessageHandler<RouletteOver, IMessage> {
        @Override
        public IMessage onMessage(RouletteOver message, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            CustomBoxes.serverQueue.add(() -> {
                // The test runs when the queued task executes and checks only that field_71135_a
                // is non-null.
                if (player.field_71135_a != null)
                    Opening.over(player, message.id);
            });
            return null;
        }
    }
}

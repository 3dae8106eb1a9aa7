/*
 * Client-to-server packet carrying one boolean. The server handler queues Daily.setAuto with that
 * value for the sending player on the main thread.
 */
package ru.lorlano.dailyrewards.network;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

import ru.lorlano.dailyrewards.server.Daily;
import ru.lorlano.dailyrewards.server.util.Waiters;

public class SetAutoMessage implements IMessage {
    private boolean on;

    public SetAutoMessage() {
    }

    public SetAutoMessage(boolean on) {
        this.on = on;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        this.on = buf.readBoolean();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeBoolean(this.on);
    }

    public static class Handler implements IMessageHandler<SetAutoMessage, IMessage> {
        @Override
        public IMessage onMessage(SetAutoMessage message, MessageContext ctx) {
            // There is no side check here. The packet is registered for the server side only, so
            // getServerHandler is used directly.
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            Waiters.onMainThread(() -> {
                // Checked again when the queued task runs, so the call is skipped if field_71135_a
                // is null by then.
                if (player.field_71135_a != null) {
                    Daily.setAuto(player, message.on);
                }
            });
            return null;
        }
    }
}

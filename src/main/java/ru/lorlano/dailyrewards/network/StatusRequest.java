/*
 * Empty client-to-server request that carries no bytes. On receipt the server queues Daily.request
 * for the sending player on the main thread. The request is skipped if the player's field_71135_a
 * is null when the task runs.
 */
package ru.lorlano.dailyrewards.network;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

import ru.lorlano.dailyrewards.server.Daily;
import ru.lorlano.dailyrewards.server.util.Waiters;

public class StatusRequest implements IMessage {
    public StatusRequest() {
    }

    @Override
    public void fromBytes(ByteBuf buf) {
    }

    @Override
    public void toBytes(ByteBuf buf) {
    }

    public static class Handler implements IMessageHandler<StatusRequest, IMessage> {
        @Override
        public IMessage onMessage(StatusRequest message, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            // The player is looked up in onMessage and captured by the queued task.
            Waiters.onMainThread(() -> {
                if (player.field_71135_a != null) {
                    Daily.request(player);
                }
            });
            return null;
        }
    }
}

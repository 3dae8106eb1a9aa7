/*
 * Client-to-server request to claim the daily reward. The packet carries a name string, but the
 * server handler does not read it and claims for the sending player. The claim is queued through
 * Waiters.onMainThread rather than run directly inside onMessage.
 */
package ru.lorlano.dailyrewards.network;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

import ru.lorlano.dailyrewards.server.Daily;
import ru.lorlano.dailyrewards.server.util.Waiters;

public class ApplyMessage implements IMessage {
    private String name;

    public ApplyMessage() {
    }

    public ApplyMessage(String name) {
        this.name = name;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        name = ByteBufUtils.readUTF8String(buf);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, name);
    }

    public static class Handler implements IMessageHandler<ApplyMessage, IMessage> {

        @Override
        public IMessage onMessage(ApplyMessage message, MessageContext ctx) {
            // The handler acts only when the packet is received on the server; on the client it
            // does nothing and sends no reply.
            if (ctx.side.isServer()) {
                EntityPlayerMP player = ctx.getServerHandler().field_147369_b;

                Waiters.onMainThread(() -> {
                    // This is checked inside the queued task, so a player whose field_71135_a is
                    // null by the time the task runs is skipped.
                    if (player.field_71135_a != null)
                        Daily.claim(player);
                });
            }
            return null;
        }
    }
}

/*
 * Server-to-client packet holding an ordered list of section ids, the section to open on, and a
 * dailyWhenWaiting flag. The client handler passes it to ClientDaily.sections.
 */
package ru.lorlano.dailyrewards.network;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import ru.lorlano.dailyrewards.client.ClientDaily;

public class SectionsMessage implements IMessage {
    public List<String> order = new ArrayList<>();
    public String openOn = "first";
    public boolean dailyWhenWaiting = true;

    public SectionsMessage() {
    }

    public SectionsMessage(String[] order, String openOn, boolean dailyWhenWaiting) {
        for (String id : order) this.order.add(id);
        // A null openOn becomes "first", the same default as the field, so toBytes never writes
        // null for it.
        this.openOn = (openOn == null) ? "first" : openOn;
        this.dailyWhenWaiting = dailyWhenWaiting;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Read as a signed short, matching the capped count written by toBytes.
        int n = buf.readShort();
        for (int i = 0; i < n; i++) order.add(ByteBufUtils.readUTF8String(buf));
        openOn = ByteBufUtils.readUTF8String(buf);
        dailyWhenWaiting = buf.readBoolean();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        // At most 64 ids are sent; with 70 in order, only the first 64 go out and the rest are
        // dropped.
        int n = Math.min(order.size(), 64);
        buf.writeShort(n);
        for (int i = 0; i < n; i++) ByteBufUtils.writeUTF8String(buf, order.get(i));
        ByteBufUtils.writeUTF8String(buf, openOn);
        buf.writeBoolean(dailyWhenWaiting);
    }

    public static class Handler implements IMessageHandler<SectionsMessage, IMessage> {
        @Override
        public IMessage onMessage(SectionsMessage m, MessageContext ctx) {
            ClientDaily.sections(m);
            return null;
        }
    }
}

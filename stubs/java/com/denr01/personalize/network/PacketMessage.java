// Stand-in for Personalize's PacketMessage: a Packet as the UTF strings of its class name and JSON (so at most 65535 bytes).
package com.denr01.personalize.network;

import com.denr01.personalize.network.packets.Packet;
import com.google.gson.Gson;

import cpw.mods.fml.common.network.simpleimpl.IMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.io.UncheckedIOException;

public class PacketMessage implements IMessage {
    public Packet packet;

    public PacketMessage() {
    }

    public PacketMessage(Packet packet) { this.packet = packet; }

    public void fromBytes(ByteBuf buf) {
        try (ByteBufInputStream in = new ByteBufInputStream(buf)) {
            Class<?> type = Class.forName(in.readUTF(), true, PacketMessage.class.getClassLoader());
            packet = (Packet) new Gson().fromJson(in.readUTF(), type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException | ClassCastException e) {
            packet = null;
        }
    }

    public void toBytes(ByteBuf buf) {
        try (ByteBufOutputStream out = new ByteBufOutputStream(buf)) {
            out.writeUTF(packet.getClass().getName());
            out.writeUTF(new Gson().toJson(packet));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

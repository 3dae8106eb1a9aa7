/*
 * Moves all box type definitions and the global key visuals from one side to the other in a single
 * message. toBytes writes the key settings from BoxType's statics, then each type and its entries;
 * fromBytes reads them back in the same order into new BoxType objects. Handler gives the decoded
 * list to the proxy's kinds and copies the key values into BoxType's statics. Writer and reader
 * must match field for field, since the stream carries no markers between values.
 */
package su.fm.customboxes.net;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.item.EnumRarity;
import net.minecraft.item.ItemStack;

import su.fm.customboxes.BoxType;
import su.fm.customboxes.CustomBoxes;

public class SyncTypes implements IMessage {

    /**
     * Set only by the sending constructor; a decoded message leaves it null.
     */
    private Collection<BoxType> out;
    /**
     * Filled only by fromBytes; it stays null on the sending side.
     */
    private List<BoxType> in;
    // Key visuals as sent by the server; applied on the client in the handler
    public boolean keyMetalTinted, keyGlint;
    public int keyMetalColor;

    /**
     * Used when the message is decoded; fromBytes fills the fields afterwards.
     */
    public SyncTypes() {
    }

    public SyncTypes(Collection<BoxType> types) {
        this.out = types;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        // The key settings come from the static BoxType fields, not from this message's own key
        // fields, which only the decoder fills.
        buf.writeBoolean(BoxType.keyMetalTinted);
        buf.writeInt(BoxType.keyMetalColor);
        buf.writeBoolean(BoxType.keyGlint);

        // Counts are written as shorts and read back with readShort.
        buf.writeShort(this.out.size());
        for (BoxType t : this.out) {
            ByteBufUtils.writeUTF8String(buf, t.name);
            ByteBufUtils.writeUTF8String(buf, t.itemname);
            buf.writeInt(t.color);
            buf.writeBoolean(t.tinted);
            buf.writeBoolean(t.metalTinted);
            buf.writeInt(t.metalColor);
            buf.writeBoolean(t.glint);
            ByteBufUtils.writeUTF8String(buf, t.model);
            // Rarity travels as its ordinal in one byte; the reader clamps it back into range.
            buf.writeByte(t.rarity.ordinal());
            buf.writeBoolean(t.needkey);
            buf.writeShort(t.entries.size());
            for (BoxType.Entry e : t.entries) {
                ByteBufUtils.writeItemStack(buf, e.stack);
                buf.writeShort(e.min);
                buf.writeShort(e.max);
                buf.writeInt(e.weight);
            }
        }
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        this.in = new ArrayList<>();

        keyMetalTinted = buf.readBoolean();
        keyMetalColor = buf.readInt();
        keyGlint = buf.readBoolean();

        int n = buf.readShort();
        for (int i = 0; i < n; i++) {
            BoxType t = new BoxType(ByteBufUtils.readUTF8String(buf));
            t.itemname = ByteBufUtils.readUTF8String(buf);
            t.color = buf.readInt();
            t.tinted = buf.readBoolean();
            t.metalTinted = buf.readBoolean();
            t.metalColor = buf.readInt();
            t.glint = buf.readBoolean();
            t.model = ByteBufUtils.readUTF8String(buf);
            // Clamp into range so a bad byte cannot throw out of the packet decoder.
            int rarity = buf.readByte();
            // For example, a byte of -1 becomes index 0, and a byte past the end becomes the last
            // rarity.
            t.rarity = EnumRarity.values()[Math.max(0, Math.min(EnumRarity.values().length - 1, rarity))];
            t.needkey = buf.readBoolean();
            int entries = buf.readShort();
            for (int j = 0; j < entries; j++) {
                ItemStack stack = ByteBufUtils.readItemStack(buf);
                int min = buf.readShort();
                int max = buf.readShort();
                int weight = buf.readInt();
                // A stack whose item is unknown on this side is kept as null
                t.entries.add(new BoxType.Entry(stack != null && stack.func_77973_b() != null ? stack : null, min, max, weight));
            }
            // Called once all entries are added, before the type joins the list.
            t.sealed();
            this.in.add(t);
        }
    }

    public static class Handler implements IMessageHandler<SyncTypes, IMessage> {

        @Override
        public IMessage onMessage(SyncTypes message, MessageContext ctx) {
            // The handler changes no shared state itself; the type list and the key visuals are
            // both handed to the proxy's onMainThread together.
            CustomBoxes.proxy.onMainThread(() -> {
                CustomBoxes.proxy.kinds(message.in);
                BoxType.keyMetalTinted = message.keyMetalTinted;
                BoxType.keyMetalColor = message.keyMetalColor;
                BoxType.keyGlint = message.keyGlint;
            });
            return null;
        }
    }
}

// Stand-in for FML's ByteBufUtils: UTF-8 strings, var-ints, NBT and item stacks on a ByteBuf.
package cpw.mods.fml.common.network;

import io.netty.buffer.ByteBuf;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;

public class ByteBufUtils {
    /**
     * maxSize is ignored when writing here, while FML checks that the value fits in that many
     * bytes and throws otherwise.
     */
    public static void writeVarInt(ByteBuf to, int value, int maxSize) {
        while ((value & ~0x7F) != 0) {
            to.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        to.writeByte(value);
    }

    public static int readVarInt(ByteBuf from, int maxSize) {
        int value = 0, shift = 0, b;
        do {
            if (shift / 7 >= maxSize) throw new IllegalArgumentException("var-int too big");
            b = from.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    public static void writeUTF8String(ByteBuf to, String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        writeVarInt(to, bytes.length, 3);
        to.writeBytes(bytes);
    }

    public static String readUTF8String(ByteBuf from) {
        int len = readVarInt(from, 3);
        String s = from.toString(from.readerIndex(), len, StandardCharsets.UTF_8);
        from.readerIndex(from.readerIndex() + len);
        return s;
    }

    public static void writeTag(ByteBuf to, NBTTagCompound tag) {
        if (tag == null) {
            to.writeShort(-1);
            return;
        }
        try {
            byte[] bytes = CompressedStreamTools.func_74798_a(tag);
            to.writeShort(bytes.length);
            to.writeBytes(bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static NBTTagCompound readTag(ByteBuf from) {
        short len = from.readShort();
        if (len < 0) return null;
        byte[] bytes = new byte[len];
        from.readBytes(bytes);
        try {
            return CompressedStreamTools.func_152457_a(bytes, new NBTSizeTracker(2097152L));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The stand-in's own layout: registry name, count, damage, tag. */
    public static void writeItemStack(ByteBuf to, ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null) {
            writeUTF8String(to, "");
            return;
        }
        writeUTF8String(to, Item.field_150901_e.func_148750_c(stack.func_77973_b()));
        to.writeByte(stack.field_77994_a);
        to.writeShort(stack.func_77960_j());
        writeTag(to, stack.field_77990_d);
    }

    public static ItemStack readItemStack(ByteBuf from) {
        String id = readUTF8String(from);
        if (id.isEmpty()) return null;
        Item item = Item.field_150901_e.func_82594_a(id);
        ItemStack stack = new ItemStack(item, from.readByte(), from.readShort());
        stack.field_77990_d = readTag(from);
        return item == null ? null : stack;
    }
}

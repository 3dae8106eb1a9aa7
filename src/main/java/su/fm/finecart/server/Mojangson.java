/*
 * Wraps the game's NBT text reader and the tag's own text form, so that callers deal with only one
 * checked exception. parse hands the text to JsonToNBT and turns its NBTException into Bad. encode
 * relies on the compound's toString.
 */
package su.fm.finecart.server;

import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTException;
import net.minecraft.nbt.NBTTagCompound;

/**
 * NBT as text, the way the extra column holds it: the game's own NBT text,
 * {a:1b,b:"x",c:[0:1,1:2],d:[1,2,3]}, read by JsonToNBT and written by the tag itself.
 */
final class Mojangson {

    /** The text is no NBT. */
    static final class Bad extends Exception {
        Bad(String why) {
            super(why);
        }
    }

    private Mojangson() {
    }

    /** The one tag of the whole text. */
    static NBTBase parse(String text) throws Bad {
        try {
            return JsonToNBT.func_150315_a(text);
        } catch (NBTException e) {
            // Only the message is carried over; the original exception is not kept as the cause.
            throw new Bad(e.getMessage());
        }
    }

    /** The compound as text that parse reads back to the same tags. */
    static String encode(NBTTagCompound tag) {
        return tag.toString();
    }
}

/*
 * Recognises a message body that starts with byte 255, then reads two int-length-prefixed UTF-8
 * blobs: a class name limited to one package, and its JSON. Gson builds the object, which is
 * stored in the message's public packet field. read returns false with the buffer untouched when
 * the marker is absent, so the caller can decode normally; once the marker is seen it always
 * returns true. hooked() checks by reflection whether the message class has a method carrying the
 * hook name.
 */
package su.fm.finecosmetics.client;

import com.google.gson.Gson;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import su.fm.finecosmetics.FineCosmetics;

/* Reads a long Personalization packet marked by a leading 0xFF byte: the class name, then the JSON body. */
public final class LongList {

    /* set once a long packet was read */
    static volatile boolean read;

    private LongList() {}

    public static boolean read(Object message, ByteBuf buf) {
        // Nine bytes are the marker plus two int lengths; getUnsignedByte peeks without moving the
        // reader index.
        if (buf.readableBytes() < 9 || buf.getUnsignedByte(buf.readerIndex()) != 255) return false;

        Object packet = null;
        try {
            buf.readByte();
            // A negative length makes the allocation throw and an overlong one makes readBytes
            // throw; both end in the catch.
            byte[] className = new byte[buf.readInt()];
            buf.readBytes(className);
            byte[] json = new byte[buf.readInt()];
            buf.readBytes(json);

            String name = new String(className, StandardCharsets.UTF_8);
            if (!name.startsWith("com.denr01.personalize.")) {
                throw new IllegalArgumentException("class not of Personalization: " + name);
            }
            // Loaded with the message's own class loader and without running static initializers.
            Class<?> type = Class.forName(name, false,
                    message.getClass().getClassLoader());
            packet = new Gson().fromJson(new String(json, StandardCharsets.UTF_8), type);
            read = true;
            CosClient.descsDue = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            FineCosmetics.LOG.warn("FineCosmetics: a long packet of Personalization not read: " + e);
        }

        /* hand the packet over even when reading failed (then it is null) */
        try {
            // The field is written even on failure, so a stale value never remains.
            message.getClass().getField("packet").set(message, packet);
        } catch (ReflectiveOperationException | RuntimeException e) {
            FineCosmetics.LOG.warn("FineCosmetics: the packet of Personalization not handed over: " + e);
        }
        return true;
    }

    /* whether Personalization's PacketMessage carries the finecosmetics$fromBytes hook */
    static boolean hooked() {
        try {
            for (Method m : Class.forName("com.denr01.personalize.network.PacketMessage").getDeclaredMethods()) {
                // contains matches any declared method whose name includes the hook name.
                if (m.getName().contains("finecosmetics$fromBytes")) return true;
            }
            return false;
        } catch (ReflectiveOperationException | LinkageError e) {
            return false;
        }
    }
}

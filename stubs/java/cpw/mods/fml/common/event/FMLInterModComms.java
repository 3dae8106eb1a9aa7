// Stand-in for FML's FMLInterModComms: messages queued for a mod and handed over at the IMC stage.
package cpw.mods.fml.common.event;

import cpw.mods.fml.common.Loader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.NBTTagCompound;

public class FMLInterModComms {
    private static final Map<String, List<IMCMessage>> QUEUE = new HashMap<String, List<IMCMessage>>();
    /** Host: the mod whose handler is running, the sender of what it sends. */
    public static String activeMod = "";

    public static boolean sendMessage(String modId, String key, NBTTagCompound value) {
        return enqueue(modId, new IMCMessage(activeMod, key, value));
    }

    private static boolean enqueue(String modId, IMCMessage m) {
        // Only whether the target is loaded is checked here, whereas FML also returns false when
        // no mod is active or once post-initialization is reached.
        if (!Loader.isModLoaded(modId)) return false;
        synchronized (QUEUE) {
            QUEUE.computeIfAbsent(modId, k -> new ArrayList<IMCMessage>()).add(m);
        }
        return true;
    }

    /** Host: takes the messages waiting for a mod. */
    public static List<IMCMessage> drain(String modId) {
        synchronized (QUEUE) {
            List<IMCMessage> l = QUEUE.remove(modId);
            return l == null ? new ArrayList<IMCMessage>() : l;
        }
    }

    public static class IMCEvent extends FMLEvent {
        private final List<IMCMessage> messages;

        public IMCEvent(List<IMCMessage> messages) { this.messages = messages; }

        public List<IMCMessage> getMessages() { return messages; }
    }

    public static final class IMCMessage {
        private final String sender;
        public final String key;
        private final Object value;

        IMCMessage(String sender, String key, Object value) { this.sender = sender; this.key = key; this.value = value; }

        public String getSender() { return sender; }

        public boolean isNBTMessage() { return value instanceof NBTTagCompound; }

        public NBTTagCompound getNBTValue() { return (NBTTagCompound) value; }
    }
}

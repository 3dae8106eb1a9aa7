// Stand-in for Minecraft 1.7.10's NBTSizeTracker: caps how much NBT one read may take (counted in bits).
package net.minecraft.nbt;

public class NBTSizeTracker {
    private final long max;
    private long read;

    public NBTSizeTracker(long max) {
        this.max = max;
    }

    void add(long bits) {
        read += bits;
        if (read > max) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: "
                + read + " bits where max allowed: " + max);
    }
}

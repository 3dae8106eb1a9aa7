// Stand-in for Minecraft's StatList: the statistics the code reads.
package net.minecraft.stats;

public final class StatList {
    /** The time played, in ticks. */
    public static final StatBase field_75948_k = new StatBase("stat.playOneMinute");
}

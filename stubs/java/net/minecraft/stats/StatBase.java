// Stand-in for Minecraft's StatBase: one statistic, known by its id (e.g. "stat.playOneMinute").
package net.minecraft.stats;

public class StatBase {
    public final String field_75975_e;

    public StatBase(String id) { field_75975_e = id; }
}

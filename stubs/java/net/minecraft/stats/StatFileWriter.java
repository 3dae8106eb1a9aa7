// Stand-in for Minecraft's StatFileWriter: the statistics the client keeps for its player.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatFileWriter {
    /** The values by statistic id. */
    protected final Map<String, Integer> values = new HashMap<String, Integer>();

    /** The value of a statistic, 0 when it has none. */
    public int func_77444_a(StatBase stat) { return values.getOrDefault(stat.field_75975_e, 0); }
}

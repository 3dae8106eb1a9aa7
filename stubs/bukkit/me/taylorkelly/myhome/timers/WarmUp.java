// Stand-in for MyHome's WarmUp: who is waiting for a delayed teleport home (the warmUp setting), and the teleport
// when his wait is over, counted in server ticks.
package me.taylorkelly.myhome.timers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.entity.Player;

public final class WarmUp {
    /** The waiting players by name: the tick of the teleport, and the teleport. */
    private static final Map<String, Object[]> WAITING = new HashMap<String, Object[]>();
    private static long ticks;

    private WarmUp() {
    }

    public static boolean isWarming(Player player) {
        return WAITING.containsKey(player.getName());
    }

    /** The teleport runs after so many seconds, in place of one still waiting. */
    public static void addPlayer(Player player, int seconds, Runnable teleport) {
        WAITING.put(player.getName(), new Object[]{ticks + seconds * 20L, teleport});
    }

    /** A server tick: the teleports whose time has come. */
    public static void tick() {
        ticks++;
        List<Runnable> due = new ArrayList<Runnable>();
        WAITING.values().removeIf(w -> (Long) w[0] <= ticks && due.add((Runnable) w[1]));
        for (Runnable r : due) r.run();
    }
}

// Stand-in for MyHome's WarmUp: who is waiting for a delayed teleport home. This stand-in moves players at once
// (its warmUp setting is only reported), so nobody is ever left waiting.
package me.taylorkelly.myhome.timers;

import java.util.HashSet;
import java.util.Set;
import org.bukkit.entity.Player;

public final class WarmUp {
    private static final Set<String> warming = new HashSet<String>();

    private WarmUp() {
    }

    public static boolean isWarming(Player player) {
        return warming.contains(player.getName());
    }
}

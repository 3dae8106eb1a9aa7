// Stand-in for MyHome's WarmUp: who is waiting for a delayed teleport home. This stand-in moves players at once
// (its warmUp setting is only reported), so nobody is ever waiting.
package me.taylorkelly.myhome.timers;

import org.bukkit.entity.Player;

public final class WarmUp {
    private WarmUp() {
    }

    public static boolean isWarming(Player player) {
        return false;
    }
}

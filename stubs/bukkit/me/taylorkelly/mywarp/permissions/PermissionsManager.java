// Stand-in for MyWarp's PermissionsManager: the warp limit, warmup, cooldown and prices that apply to a player
// (here the defaults of config.yml for everybody, in every world).
package me.taylorkelly.mywarp.permissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import me.taylorkelly.mywarp.WarpSettings;
import me.taylorkelly.mywarp.economy.Fee;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class PermissionsManager {
    private final WarpSettings settings;

    public PermissionsManager(WarpSettings settings) {
        this.settings = settings;
    }

    public WarpLimit getWarpLimit(Player player) {
        List<String> worlds = new ArrayList<String>();
        for (World w : Bukkit.getServer().getWorlds()) worlds.add(w.getName());
        return new WarpLimit(settings.limitsTotal, settings.limitsPublic, settings.limitsPrivate, worlds);
    }

    /** Every limit that counts for him: one per group of worlds. */
    public List<WarpLimit> getAffectiveWarpLimits(Player player) {
        return Collections.singletonList(getWarpLimit(player));
    }

    public Time getWarmup(Player player) { return new Time(settings.timersWarmup); }

    public Time getCooldown(Player player) { return new Time(settings.timersCooldown); }

    public FeeBundle getEconomyPrices(Player player) { return new FeeBundle(); }

    /** How many warps (all, public, private) one may have in the worlds it covers. */
    public static final class WarpLimit {
        private final int total, pub, priv;
        private final List<String> worlds;

        WarpLimit(int total, int pub, int priv, List<String> worlds) {
            this.total = total;
            this.pub = pub;
            this.priv = priv;
            this.worlds = worlds;
        }

        public int getTotalLimit() { return total; }

        public int getPublicLimit() { return pub; }

        public int getPrivateLimit() { return priv; }

        public List<String> getAffectedWorlds() { return worlds; }
    }

    /** A duration of a timer. */
    public static final class Time {
        private final double seconds;

        Time(double seconds) { this.seconds = seconds; }

        public double getSeconds() { return seconds; }
    }

    /** The prices of economy.fees. */
    public final class FeeBundle {
        public double getFee(Fee fee) {
            Object v = settings.fees.get(fee.name());
            return v instanceof Number ? ((Number) v).doubleValue() : 0;
        }
    }
}

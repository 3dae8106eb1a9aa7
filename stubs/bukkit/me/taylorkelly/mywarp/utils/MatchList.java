// Stand-in for MyWarp's MatchList: the warps a typed name may mean, the exact ones first.
package me.taylorkelly.mywarp.utils;

import java.util.List;
import me.taylorkelly.mywarp.data.Warp;

public class MatchList {
    private final List<Warp> exact, near;

    public MatchList(List<Warp> exact, List<Warp> near) {
        this.exact = exact;
        this.near = near;
    }

    /** The warp meant: the exact match, else the first near one; null for none. */
    public Warp getMatch() {
        return !exact.isEmpty() ? exact.get(0) : !near.isEmpty() ? near.get(0) : null;
    }
}

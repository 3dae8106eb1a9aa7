// Stand-in for MyWarp's PopularityWarpComparator: the most visited warps first.
package me.taylorkelly.mywarp.utils;

import java.util.Comparator;
import me.taylorkelly.mywarp.data.Warp;

public class PopularityWarpComparator implements Comparator<Warp> {
    public int compare(Warp a, Warp b) {
        return Integer.compare(b.getVisits(), a.getVisits());
    }
}

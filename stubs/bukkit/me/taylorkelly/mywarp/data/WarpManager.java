// Stand-in for MyWarp's WarpManager: the warps in memory, by name.
package me.taylorkelly.mywarp.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import me.taylorkelly.mywarp.utils.MatchList;
import org.bukkit.entity.Player;

public class WarpManager {
    private final Map<String, Warp> warps = new TreeMap<String, Warp>();

    /** The warps, only the public or private ones when publicAll is set, only one creator's when creator is. */
    public Collection<Warp> getWarps(Boolean publicAll, String creator) {
        List<Warp> out = new ArrayList<Warp>();
        for (Warp w : warps.values())
            if ((publicAll == null || w.isPublicAll() == publicAll) && (creator == null || w.isCreator(creator))) out.add(w);
        return out;
    }

    public Warp getWarp(String name) { return warps.get(name); }

    public void addWarp(Warp warp) { warps.put(warp.getName(), warp); }

    public void deleteWarp(Warp warp) { warps.remove(warp.getName()); }

    /**
     * The warps he may use whose name holds the query (ignoring case), in the comparator's order; an exact
     * name comes first.
     */
    public MatchList getMatches(String query, Player player, Comparator<Warp> order) {
        List<Warp> exact = new ArrayList<Warp>(), near = new ArrayList<Warp>();
        String q = query.toLowerCase();
        for (Warp w : warps.values()) {
            if (!w.isUsable(player)) continue;
            if (w.getName().equalsIgnoreCase(query)) exact.add(w);
            else if (w.getName().toLowerCase().contains(q)) near.add(w);
        }
        near.sort(order);
        return new MatchList(exact, near);
    }
}

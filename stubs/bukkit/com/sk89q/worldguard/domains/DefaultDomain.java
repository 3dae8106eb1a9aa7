// Stand-in for WorldGuard's DefaultDomain: the owners or the members of a region, by player name (lower case).
package com.sk89q.worldguard.domains;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class DefaultDomain {
    private final Set<String> players = new TreeSet<String>();

    public void addPlayer(String name) {
        players.add(name.toLowerCase(Locale.ROOT));
    }

    public boolean contains(String playerName) {
        return players.contains(playerName.toLowerCase(Locale.ROOT));
    }

    public Set<String> getPlayers() {
        return players;
    }

    public String toPlayersString() {
        return String.join(", ", players);
    }
}

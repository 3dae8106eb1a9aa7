// Stand-in for Forge's UsernameCache: the last known name of each player id, set when a player logs in.
package net.minecraftforge.common;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class UsernameCache {
    private static final Map<UUID, String> NAMES = new HashMap<UUID, String>();

    /** Host: a player logged in under this name. */
    public static synchronized void setUsername(UUID id, String name) {
        // Keeps names in memory only; Forge also saves them to a file.
        NAMES.put(id, name);
    }

    /** A copy of the names by id. */
    public static synchronized Map<UUID, String> getMap() {
        return new HashMap<UUID, String>(NAMES);
    }
}

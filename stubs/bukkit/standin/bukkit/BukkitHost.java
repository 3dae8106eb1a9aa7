// The host's Bukkit side: started with the server when host.properties has Bukkit on.
package standin.bukkit;

import standin.Host;

public final class BukkitHost {
    private BukkitHost() {
    }

    public static void start(Host host) {
    }
}

// The host's Bukkit World: a server dimension ("world" for the overworld, DIM<n> for the others, as the
// folders of a Forge server are named).
package standin.bukkit;

import net.minecraft.world.WorldServer;
import org.bukkit.Location;
import org.bukkit.World;

public final class HostWorld implements World {
    public final WorldServer handle;

    HostWorld(WorldServer handle) {
        this.handle = handle;
    }

    public static String name(int dimension) {
        return dimension == 0 ? "world" : "DIM" + dimension;
    }

    public String getName() { return name(handle.field_73011_w.field_76574_g); }

    /**
     * Always answers block 0, 64, 0 here, unlike Bukkit, where this is the spawn point set for the
     * world.
     */
    public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }
}

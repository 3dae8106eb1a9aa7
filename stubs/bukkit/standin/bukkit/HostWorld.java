// The host's Bukkit World: a server dimension ("world" for the overworld, DIM<n> for the others, as the
// folders of a Forge server are named).
package standin.bukkit;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.WorldServer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class HostWorld implements World {
    public final WorldServer handle;

    HostWorld(WorldServer handle) {
        this.handle = handle;
    }

    public static String name(int dimension) {
        return dimension == 0 ? "world" : "DIM" + dimension;
    }

    public String getName() { return name(handle.field_73011_w.field_76574_g); }


    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<Player>();
        for (Object o : new ArrayList<Object>(handle.field_73010_i))
            if (o instanceof EntityPlayerMP) out.add(BukkitHost.player((EntityPlayerMP) o));
        return out;
    }

    public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }

    @Override
    public String toString() { return "CraftWorld{name=" + getName() + '}'; }
}

// Stand-in for Minecraft's WorldClient: the client's copy of the world the player is in.
package net.minecraft.client.multiplayer;

import net.minecraft.world.World;

public class WorldClient extends World {
    public WorldClient(int dimension) { super(true, dimension); }

    public void func_72882_A() {
        standin.Host.current.disconnect();
    }
}

// Stand-in for Minecraft's WorldServer: a server dimension with its save folder.
package net.minecraft.world;

import java.io.File;
import net.minecraft.world.storage.ISaveHandler;

public class WorldServer extends World {
    private final ISaveHandler save;

    public WorldServer(File folder, int dimension) {
        super(false, dimension);
        save = new ISaveHandler(folder);
    }

    public ISaveHandler func_72860_G() { return save; }
}

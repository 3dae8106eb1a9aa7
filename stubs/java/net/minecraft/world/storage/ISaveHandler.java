// Stand-in for Minecraft's ISaveHandler: the world's folder.
package net.minecraft.world.storage;

import java.io.File;

public class ISaveHandler {
    private final File folder;

    public ISaveHandler(File folder) { this.folder = folder; }

    public File func_75765_b() { return folder; }
}

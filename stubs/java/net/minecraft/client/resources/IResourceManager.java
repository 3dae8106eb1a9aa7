// Stand-in for Minecraft's IResourceManager: assets read from the class path (assets/<domain>/<path>).
package net.minecraft.client.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.util.ResourceLocation;

public class IResourceManager {
    public IResource func_110536_a(ResourceLocation location) throws IOException {
        // Reads the class path only; Minecraft's manager searches the loaded resource packs.
        final String path = "/assets/" + location.func_110624_b() + "/" + location.func_110623_a();
        if (IResourceManager.class.getResource(path) == null) throw new FileNotFoundException(location.toString());
        return new IResource() {
            public InputStream func_110527_b() { return IResourceManager.class.getResourceAsStream(path); }
        };
    }
}

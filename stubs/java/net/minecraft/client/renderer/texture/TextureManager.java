// Stand-in for Minecraft's TextureManager: binding draws nothing; loaded textures are kept by name.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, Object> loaded = new HashMap<ResourceLocation, Object>();

    public void func_110577_a(ResourceLocation location) {
    }

    /** loadTexture: the texture kept under the name, in place of any before it. */
    public boolean func_110579_a(ResourceLocation location, Object texture) {
        loaded.put(location, texture);
        return true;
    }
}

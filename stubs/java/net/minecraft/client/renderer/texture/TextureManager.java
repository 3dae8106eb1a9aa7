// Stand-in for Minecraft's TextureManager: binding draws nothing; loaded textures are kept by name.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, Object> loaded = new HashMap<ResourceLocation, Object>();

    public void func_110577_a(ResourceLocation location) {
    }

    public boolean func_110578_a(ResourceLocation location, Object texture) {
        loaded.put(location, texture);
        // Always true here, while Minecraft's loads the texture and gives false when that fails.
        return true;
    }

    /** getDynamicTextureLocation: a new name under "minecraft:dynamic/" for the texture, loaded under it. */
    public ResourceLocation func_110578_a(String name, DynamicTexture texture) {
        int n = 1;
        while (loaded.containsKey(new ResourceLocation("dynamic/" + name + "_" + n))) n++;
        ResourceLocation location = new ResourceLocation("dynamic/" + name + "_" + n);
        func_110578_a(location, texture);
        return location;
    }
}

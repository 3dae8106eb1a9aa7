// Stand-in for Minecraft's TextureManager: binding draws nothing, and loading keeps nothing.
package net.minecraft.client.renderer.texture;

import net.minecraft.util.ResourceLocation;

public class TextureManager {
    public void func_110577_a(ResourceLocation location) {
    }

    /** loadTexture */
    public boolean func_110579_a(ResourceLocation location, Object texture) {
        return true;
    }
}

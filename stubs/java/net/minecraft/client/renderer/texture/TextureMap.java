// Stand-in for Minecraft's TextureMap: the name of the items atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.util.ResourceLocation;

public class TextureMap {
    /** locationItemsTexture */
    public static final ResourceLocation field_110576_c = new ResourceLocation("textures/atlas/items.png");
}

// Stand-in for Minecraft's RenderManager: the camera angles used by drawing in the world.
package net.minecraft.client.renderer.entity;

public class RenderManager {
    public static RenderManager field_78727_a = new RenderManager();
    /** playerViewY, playerViewX */
    public float field_78735_i, field_78732_j;
}

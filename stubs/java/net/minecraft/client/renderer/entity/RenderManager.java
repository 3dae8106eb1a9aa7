// Stand-in for Minecraft's RenderManager: the camera angles used by drawing in the world, and the player renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.entity.Entity;

public class RenderManager {
    public static RenderManager field_78727_a = new RenderManager();
    /** playerViewY, playerViewX */
    public float field_78735_i, field_78732_j;
    private final RenderPlayer playerRenderer = new RenderPlayer();

    /** renderEntityWithPosYaw: a player by the player renderer; other entities draw nothing. */
    public boolean func_147940_a(Entity entity, double x, double y, double z, float yaw, float partialTicks) {
        if (entity instanceof AbstractClientPlayer) playerRenderer.func_76986_a((AbstractClientPlayer) entity, x, y, z, yaw, partialTicks);
        return true;
    }
}

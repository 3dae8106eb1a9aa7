// Stand-in for Minecraft's RenderPlayer: draws nothing; fires Forge's events around the player's model and before his cape.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.model.ModelBiped;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

public class RenderPlayer {
    /** modelBipedMain */
    public ModelBiped field_77109_a = new ModelBiped();

    /** doRender */
    public void func_76986_a(AbstractClientPlayer player, double x, double y, double z, float yaw, float partialTicks) {
        if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this, partialTicks))) return;
        field_77109_a.func_78088_a(player, player.field_70754_ba, player.field_70721_aZ, 0f, 0f, player.field_70125_A, 0.0625F);
        // The answer and flags are ignored here, while Minecraft's renderer skips the helmet, cape
        // or held item by them.
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Specials.Pre(player, this, partialTicks));
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Specials.Post(player, this, partialTicks));
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, this, partialTicks));
    }
}

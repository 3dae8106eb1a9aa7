// Stand-in for Minecraft's AbstractClientPlayer: a player seen by the client, with the default skin.
package net.minecraft.client.entity;

import com.mojang.authlib.GameProfile;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

public abstract class AbstractClientPlayer extends EntityPlayer {
    public static final ResourceLocation field_110314_b = new ResourceLocation("textures/entity/steve.png");

    public AbstractClientPlayer(World world, GameProfile profile) { super(world, profile); }

    public boolean func_152123_o() { return false; }

    public ResourceLocation func_110306_p() { return field_110314_b; }
}

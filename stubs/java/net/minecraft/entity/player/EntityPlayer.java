// Stand-in for Minecraft's EntityPlayer: profile, inventory and containers, item drops.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;

public abstract class EntityPlayer extends EntityLivingBase implements ICommandSender {
    private final GameProfile profile;
    public InventoryPlayer field_71071_by = new InventoryPlayer(this);
    public Container field_71069_bz;
    public Container field_71070_bA;

    public EntityPlayer(World world, GameProfile profile) {
        super(world);
        this.profile = profile;
        field_96093_i = profile.getId();
        field_71069_bz = new ContainerPlayer(field_71071_by, this);
        field_71070_bA = field_71069_bz;
    }

    public GameProfile func_146103_bH() { return profile; }

    public String func_70005_c_() { return profile.getName(); }

    /** Forge's display name: the name, as no mod here formats it. */
    public String getDisplayName() { return func_70005_c_(); }

    public IChatComponent func_145748_c_() { return new ChatComponentText(func_70005_c_()); }

    public ItemStack func_70694_bm() { return field_71071_by.func_70448_g(); }

    /** Drops a stack at the player's feet; the world keeps it. */
    public EntityItem func_71019_a(ItemStack stack, boolean all) {
        if (stack == null || stack.field_77994_a == 0) return null;
        // Placed at the feet with no pickup delay or throw; Minecraft's spawns it near eye height
        // and throws it.
        EntityItem item = new EntityItem(field_70170_p, field_70165_t, field_70163_u, field_70161_v, stack);
        field_70170_p.func_72838_d(item);
        return item;
    }
}

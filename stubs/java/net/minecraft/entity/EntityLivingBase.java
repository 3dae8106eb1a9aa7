// Stand-in for Minecraft's EntityLivingBase: body and head yaw and limb swing, as renderers read them.
package net.minecraft.entity;

import net.minecraft.util.DamageSource;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

public abstract class EntityLivingBase extends Entity {
    public float field_70761_aq, field_70760_ar, field_70759_as, field_70758_at;
    public float field_70754_ba, field_70721_aZ, field_70722_aY;

    public EntityLivingBase(World world) { super(world); }

    /** getHealth: the host's players stay at full health. */
    public float func_110143_aJ() { return func_110138_aP(); }

    /** getMaxHealth */
    public float func_110138_aP() { return 20F; }

    /** Dies: Forge's LivingDeathEvent is posted (a cancelled one keeps it alive). */
    public void func_70645_a(DamageSource source) {
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source));
    }
}

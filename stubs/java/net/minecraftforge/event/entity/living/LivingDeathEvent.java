// Stand-in for Forge's LivingDeathEvent: fired when a living entity dies; cancelling keeps it alive.
package net.minecraftforge.event.entity.living;

import cpw.mods.fml.common.eventhandler.Cancelable;
import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.DamageSource;

@Cancelable
public class LivingDeathEvent extends Event {
    public final EntityLivingBase entityLiving;

    /**
     * The source is dropped; Forge keeps it as a field.
     */
    public LivingDeathEvent(EntityLivingBase entity, DamageSource source) {
        this.entityLiving = entity;
    }
}

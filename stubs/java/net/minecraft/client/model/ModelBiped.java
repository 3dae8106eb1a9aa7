// Stand-in for Minecraft's ModelBiped: the player-shaped model; only its hat layer is reached.
package net.minecraft.client.model;

import net.minecraft.entity.Entity;

public class ModelBiped extends ModelBase {
    /** bipedHeadwear */
    public ModelRenderer field_78114_d;

    public ModelBiped() {
        field_78114_d = new ModelRenderer(this);
        // Minecraft's model grows the hat box by 0.5, but this stub does not.
        field_78114_d.func_78789_a(-4f, -8f, -4f, 8, 8, 8);
    }

    /** render: the model's parts, each drawn by its renderer. */
    public void func_78088_a(Entity entity, float limbSwing, float limbSwingAmount, float age, float headYaw, float pitch, float scale) {
        // Only the hat is rendered here, not the whole body as in Minecraft's model.
        field_78114_d.func_78785_a(scale);
    }
}

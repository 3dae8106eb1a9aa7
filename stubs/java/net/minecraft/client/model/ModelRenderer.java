// Stand-in for Minecraft's ModelRenderer: a model part's pose, cubes and children; drawing draws nothing.
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawing is empty here, and no texture offset or mirror flag is kept, while Minecraft's part
 * draws its cubes and children.
 */
public class ModelRenderer {
    /** rotationPointX, rotationPointY, rotationPointZ */
    public float field_78800_c, field_78797_d, field_78798_e;
    /** rotateAngleX, rotateAngleY, rotateAngleZ */
    public float field_78795_f, field_78796_g, field_78808_h;
    /** offsetX, offsetY, offsetZ */
    public float field_82906_o, field_82908_p, field_82907_q;
    /** showModel */
    public boolean field_78806_j = true;
    /** isHidden */
    public boolean field_78807_k;
    /** cubeList */
    public List field_78804_l = new ArrayList();
    /** childModels: null while the part has none */
    public List field_78805_m;

    public ModelRenderer(ModelBase model) {
        model.field_78092_r.add(this);
    }

    /** addBox */
    public ModelRenderer func_78789_a(float x, float y, float z, int w, int h, int d) {
        field_78804_l.add(new ModelBox(x, y, z, w, h, d));
        return this;
    }

    /** render */
    public void func_78785_a(float scale) {
    }

    /** renderWithRotation */
    public void func_78791_b(float scale) {
    }

    /** postRender */
    public void func_78794_c(float scale) {
    }
}

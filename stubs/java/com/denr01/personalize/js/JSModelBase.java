// Stand-in for Personalize's JSModelBase: a model's shapes built from its boxes, drawn at a scale; these models stand still.
package com.denr01.personalize.js;

import com.denr01.personalize.common.ModelData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.ModelBase;
import net.minecraft.client.model.ModelRenderer;

public class JSModelBase extends ModelBase {
    public ModelData ModelData;
    private float allScale = 1f;
    private final List<JSModelRenderer> shapes = new ArrayList<JSModelRenderer>();

    public JSModelBase(ModelData data) {
        ModelData = data;
        for (float[] b : data.Boxes) {
            ModelRenderer r = new ModelRenderer(this);
            r.func_78789_a(b[0], b[1], b[2], (int) b[3], (int) b[4], (int) b[5]);
            shapes.add(new JSModelRenderer(r));
        }
    }

    /** A copy with shapes of its own, for drawing apart from the worn model. */
    public JSModelBase(JSModelBase other) {
        this(other.ModelData);
        allScale = other.allScale;
    }

    public List<JSModelRenderer> getShapes() { return shapes; }

    public void renderShapes(float scale) {
        for (JSModelRenderer s : shapes) s.getModelRenderer().func_78785_a(scale * allScale);
    }

    /** Poses the model for {time, ...}; these models stand still. */
    public void animate(Object[] args) {
    }
}

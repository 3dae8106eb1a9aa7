// Stand-in for Personalize's JSModelRenderer: one shape of a model, drawn by its ModelRenderer.
package com.denr01.personalize.js;

import net.minecraft.client.model.ModelRenderer;

public class JSModelRenderer {
    private final ModelRenderer renderer;

    public JSModelRenderer(ModelRenderer renderer) { this.renderer = renderer; }

    public ModelRenderer getModelRenderer() { return renderer; }
}

// Stand-in for Minecraft's ModelBase: a model and the list of its part renderers.
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.List;

public abstract class ModelBase {
    /** boxList: every ModelRenderer made for this model joins it. */
    public List field_78092_r = new ArrayList();
}

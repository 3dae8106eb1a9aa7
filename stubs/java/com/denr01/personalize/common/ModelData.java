// Stand-in for Personalize's ModelData: one model as its file under config/Personalization/models/<Type>/ gives it.
package com.denr01.personalize.common;

import java.util.ArrayList;
import java.util.List;

public class ModelData {
    public String ID;
    public String Name;
    public String Description;
    /** A permission node that owns the model without buying it; empty for none. */
    public String Permission;
    /** The section: Hat, Face, Back or Pet (the name of the model's folder). */
    public String Type;
    /** The price in Vault money; below 0 the model is not sold. */
    public int Price;
    /** The model's boxes in pixels: x, y, z, width, height, depth each. */
    public List<float[]> Boxes = new ArrayList<float[]>();
}

// Stand-in for Minecraft's ModelBox: one cube of a model part, by its two corners.
package net.minecraft.client.model;

public class ModelBox {
    /** posX1, posY1, posZ1 */
    public final float field_78252_a, field_78250_b, field_78251_c;
    /** posX2, posY2, posZ2 */
    public final float field_78248_d, field_78249_e, field_78246_f;

    /**
     * No textured faces are built here, unlike Minecraft's box.
     */
    public ModelBox(float x, float y, float z, int w, int h, int d) {
        field_78252_a = x;
        field_78250_b = y;
        field_78251_c = z;
        field_78248_d = x + w;
        field_78249_e = y + h;
        field_78246_f = z + d;
    }
}

/*
 * Computes axis-aligned bounding boxes for Personalization models and caches them by model id. The
 * parts and placed entry points both fall through to measure on a cache miss, and measure fills
 * both caches at once. For each animation sample, measure reads the GL modelview matrix that
 * animate leaves behind. It then builds the box of the parts with the recursive add and pushes
 * that box's eight corners through the matrix. Finally it shifts the result by a per-type offset.
 * The add step builds rotations from row-major 3x3 matrices made by rx, ry, rz and mulM.
 */
package su.fm.finecosmetics.client;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.model.ModelBox;
import net.minecraft.client.model.ModelRenderer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** Ограничивающие коробки (AABB) моделей Personalization: по частям модели в покое и
 *  по размещённой модели за несколько моментов анимации. Результаты кэшируются по id. */
final class Bounds {

    /**
     * Min fields start at MAX_VALUE and max fields at -MAX_VALUE, so the first add sets both
     * corners to that point.
     */
    static final class Box {

        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, z0 = Float.MAX_VALUE;
        float x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE, z1 = -Float.MAX_VALUE;

        void add(float x, float y, float z) {
            x0 = Math.min(x0, x); y0 = Math.min(y0, y); z0 = Math.min(z0, z);
            x1 = Math.max(x1, x); y1 = Math.max(y1, y); z1 = Math.max(z1, z);
        }

        /**
         * This is true only before any add, because each add leaves x0 <= x1.
         */
        boolean empty() {
            return x0 > x1;
        }

        float cx() {
            return 0.5f * (x0 + x1);
        }

        float cy() {
            return 0.5f * (y0 + y1);
        }

        float cz() {
            return 0.5f * (z0 + z1);
        }

        /**
         * Returns half the diagonal; for a box spanning 0..2 on each axis, the diagonal is
         * sqrt(12) ≈ 3.46, so the radius is ≈ 1.73.
         */
        float radius() {
            float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
            return 0.5f * (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%.2f %.2f %.2f .. %.2f %.2f %.2f",
                    x0, y0, z0, x1, y1, z1);
        }
    }

    /** Сдвиг размещения для каждого типа модели (индекс — номер типа). */
    private static final float[][] PLACE = {
        {0f, -0.5625f, 0f}, {0f, -0.25f, -0.3125f}, {0f, 0f, 0.125f}, {-0.4375f, -1.46875f, 0f}
    };
    /**
     * The placed box is the union over these animation times, so it covers the motion seen at
     * these moments only.
     */
    private static final float[] SAMPLES = {0f, 30f, 60f, 90f, 200f, 400f};
    /**
     * Both maps may hold null values, which mark a model as already measured with no usable box.
     */
    private static final Map<String, Box> PARTS = new HashMap<String, Box>();
    private static final Map<String, Box> PLACED = new HashMap<String, Box>();
    /**
     * A single buffer is reused for every matrix read.
     */
    private static final FloatBuffer MATRIX = BufferUtils.createFloatBuffer(16);

    private Bounds() {
    }

    /**
     * Clears both caches, so the next parts or placed call measures the model again.
     */
    static void forget() {
        PARTS.clear();
        PLACED.clear();
    }

    /** AABB частей модели {@code m} в покое; {@code null}, если её не удалось измерить. */
    static Box parts(PersClient.Model m) {
        // containsKey is used rather than a null check, so a cached null result is returned
        // without measuring again.
        if(PARTS.containsKey(m.id)) {
            return PARTS.get(m.id);
        }
        measure(m);
        return PARTS.get(m.id);
    }

    /** AABB размещённой модели {@code m} по всем моментам анимации; {@code null}, если пусто. */
    static Box placed(PersClient.Model m) {
        if(PLACED.containsKey(m.id)) {
            return PLACED.get(m.id);
        }
        measure(m);
        return PLACED.get(m.id);
    }

    private static void measure(PersClient.Model m) {
        // If copy returns null, both boxes are cached as null.
        Object copy = PersClient.copy(m);
        Box parts = null;
        Box placed = null;
        if(copy != null) {
            try {
                // A negative type index is clamped to 0, so the first PLACE offset is used for it.
                int t = Math.max(0, PersClient.typeIndex(m.type));
                float s = PersClient.allScale(copy);
                placed = new Box();
                for(float time : SAMPLES) {
                    // Loading identity between push and pop means the matrix read holds only what
                    // animate applied. The finally block restores the caller's matrix even if
                    // animate throws.
                    GL11.glPushMatrix();
                    try {
                        GL11.glLoadIdentity();
                        PersClient.animate(copy, time);
                        MATRIX.clear();
                        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, MATRIX);
                    } finally {
                        GL11.glPopMatrix();
                    }
                    float[] mx = new float[16];
                    MATRIX.get(mx);
                    // The part box is taken after animate for this time, so it reflects that
                    // moment's part angles.
                    Box b = box(PersClient.parts(copy), s);
                    // An empty sample adds no corners.
                    if(b.empty()) {
                        continue;
                    }
                    // Each bit of i picks min or max on one axis; for example, i = 5 (binary 101)
                    // uses x1, y0, z1.
                    for(int i = 0; i < 8; i++) {
                        float x = ((i & 1) == 0 ? b.x0 : b.x1) / 16f;
                        float y = ((i & 2) == 0 ? b.y0 : b.y1) / 16f;
                        float z = ((i & 4) == 0 ? b.z0 : b.z1) / 16f;
                        // The GL matrix is column-major, so the translation is in elements 12 to
                        // 14.
                        float px = mx[0] * x + mx[4] * y + mx[8] * z + mx[12];
                        float py = mx[1] * x + mx[5] * y + mx[9] * z + mx[13];
                        float pz = mx[2] * x + mx[6] * y + mx[10] * z + mx[14];
                        placed.add(px + PLACE[t][0], py + PLACE[t][1], pz + PLACE[t][2]);
                    }
                }
                // Resets the animation to time 0 and measures the parts box in that pose.
                PersClient.animate(copy, 0f);
                parts = box(PersClient.parts(copy), s);
                // An empty box becomes null, so callers never receive an inverted box.
                if(parts.empty()) {
                    parts = null;
                }
                if(placed.empty()) {
                    placed = null;
                }
            } catch(RuntimeException | LinkageError e) {
                parts = null;
                placed = null;
            }
        }
        // Both results are stored even when they are null, which marks the id as measured.
        PARTS.put(m.id, parts);
        PLACED.put(m.id, placed);
    }

    private static Box box(List<ModelRenderer> parts, float scale) {
        Box b = new Box();
        // A row-major identity matrix is used as the parent rotation of top-level parts.
        float[] identity = {1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
        for(ModelRenderer r : parts) {
            add(b, r, identity, 0f, 0f, 0f, scale);
        }
        return b;
    }

    /** Добавляет в коробку углы кубов видимой части и её потомков. Поворот накапливается
     *  отдельно (матрица 3x3 по строкам), точка вращения части поворачивается родительским
     *  поворотом, смещение части прибавляется без поворота. */
    private static void add(Box b, ModelRenderer r, float[] parentRot,
            float px, float py, float pz, float scale) {
        // Skips a null part, or a part whose field_78806_j is false or field_78807_k is true,
        // together with all its children.
        if(r == null || !r.field_78806_j || r.field_78807_k) {
            return;
        }
        // The part's rotation point is turned by the parent rotation and added to the parent
        // origin. The field_82906_o-style offsets are then added unrotated, times 16.
        float[] rp = mul3(parentRot, new float[] {r.field_78800_c, r.field_78797_d, r.field_78798_e});
        float ox = px + rp[0] + r.field_82906_o * 16f, oy = py + rp[1] + r.field_82908_p * 16f,
                oz = pz + rp[2] + r.field_82907_q * 16f;
        // The combined rotation is parent times Rz times Ry times Rx, so X rotation is applied to
        // a vertex first.
        float[] rot = mulM(parentRot, mulM(rz(r.field_78808_h), mulM(ry(r.field_78796_g), rx(r.field_78795_f))));
        if(r.field_78804_l != null) {
            for(Object o : r.field_78804_l) {
                ModelBox c = (ModelBox) o;
                for(int i = 0; i < 8; i++) {
                    float[] v = mul3(rot, new float[] {(i & 1) == 0 ? c.field_78252_a : c.field_78248_d,
                            (i & 2) == 0 ? c.field_78250_b : c.field_78249_e,
                            (i & 4) == 0 ? c.field_78251_c : c.field_78246_f});
                    // Scale is applied only to the final coordinates, not to the offsets carried
                    // into children.
                    b.add((ox + v[0]) * scale, (oy + v[1]) * scale, (oz + v[2]) * scale);
                }
            }
        }
        if(r.field_78805_m != null) {
            for(Object o : r.field_78805_m) {
                // Children inherit this part's accumulated rotation and origin.
                add(b, (ModelRenderer) o, rot, ox, oy, oz, scale);
            }
        }
    }

    /**
     * Row-major rotation about X; with a = π/2 (c = 0, s = 1), the vector (0, 1, 0) maps to (0, 0,
     * 1).
     */
    private static float[] rx(float a) {
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        return new float[] {1, 0, 0, 0, c, -s, 0, s, c};
    }

    private static float[] ry(float a) {
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        return new float[] {c, 0, s, 0, 1, 0, -s, 0, c};
    }

    private static float[] rz(float a) {
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        return new float[] {c, -s, 0, s, c, 0, 0, 0, 1};
    }

    /**
     * Row-major 3x3 product, where each element r[i][j] is the sum over k of a[i][k] times
     * b[k][j].
     */
    private static float[] mulM(float[] a, float[] b) {
        float[] r = new float[9];
        for(int i = 0; i < 3; i++) {
            for(int j = 0; j < 3; j++) {
                r[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
            }
        }
        return r;
    }

    /**
     * Multiplies a row-major 3x3 matrix by a column vector.
     */
    private static float[] mul3(float[] m, float[] v) {
        return new float[] {m[0] * v[0] + m[1] * v[1] + m[2] * v[2],
                m[3] * v[0] + m[4] * v[1] + m[5] * v[2], m[6] * v[0] + m[7] * v[1] + m[8] * v[2]};
    }
}

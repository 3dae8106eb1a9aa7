/*
 * Loads quad meshes from text resources in the customboxes domain under models/<name>.mdl, parsing
 * each "q" line of 23 numbers, and caches each result by name in a static map. draw sends the
 * cached quads to the Tessellator in one batch. Each quad holds four vertices of five values
 * followed by three values sent before its vertices.
 */
package su.fm.customboxes.client;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.util.ResourceLocation;

import su.fm.customboxes.CustomBoxes;

public final class Model {

    private static final Map<String, Model> LOADED = new HashMap<String, Model>();

    private final float[][] quads;

    private Model(float[][] quads) {
        this.quads = quads;
    }

    public static Model get(String name) {
        // The first request for a name loads it; later calls reuse the result, including the empty
        // model left by a failed load, so nothing is retried.
        return LOADED.computeIfAbsent(name, Model::load);
    }

    private static Model load(String name) {
        ResourceLocation where = new ResourceLocation("customboxes", "models/" + name + ".mdl");
        List<float[]> quads = new ArrayList<float[]>();
        try (InputStream in = Minecraft.func_71410_x().func_110442_L().func_110536_a(where).func_110527_b();
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("q ")) continue;
                String[] parts = line.substring(2).trim().split("\\s+");
                // Lines with any count other than 23 are skipped; a number that fails to parse
                // ends the read, and the quads read before it are kept.
                if (parts.length != 23) continue;
                float[] q = new float[23];
                for (int i = 0; i < 23; i++) q[i] = Float.parseFloat(parts[i]);
                quads.add(q);
            }
        } catch (Exception e) {
            CustomBoxes.LOG.warn("Model " + where + " not loaded: " + e);
        }
        // On any failure the quads read so far still make a model, so callers get a possibly empty
        // model and never null.
        return new Model(quads.toArray(new float[0][]));
    }

    public void draw() {
        Tessellator t = Tessellator.field_78398_a;
        // Opens a quad batch; the loop supplies four vertices per quad, and the closing call at
        // the end draws them all.
        t.func_78382_b();
        for (float[] q : quads) {
            t.func_78375_b(q[20], q[21], q[22]);
            for (int v = 0; v < 4; v++) {
                t.func_78374_a(q[v * 5], q[v * 5 + 1], q[v * 5 + 2], q[v * 5 + 3], q[v * 5 + 4]);
            }
        }
        t.func_78381_a();
    }
}

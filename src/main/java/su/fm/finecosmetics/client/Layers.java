/*
 * Before each player render, collects the layer mode of every hat, face and back cosmetic drawn on
 * the player. It then hides the head, or hides the body wear found by reflection, or swaps the
 * model's head for a Clip wrapper that draws the real head under OpenGL clip planes. Every change
 * is recorded in the instance fields so that restore() can undo it. restore() runs at the start of
 * the next pre event and in the post event, so a missed post never leaves the model altered. A
 * separate handler turns the cape off, and default cuts come from each model's placed bounds,
 * cached per id.
 */
package su.fm.finecosmetics.client;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.lang.reflect.Field;
import java.nio.DoubleBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.model.ModelBase;
import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.RenderPlayerEvent;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/* Hides the player's head or body wear, or cuts the head with clip planes, for the cosmetics drawn on the player.
   The mode and cut come from the cosmetic's look or the Layers tab being edited. */
public final class Layers {

    static final Layers INSTANCE = new Layers();

    /**
     * Indices as returned by PersClient.typeIndex; pre skips any index outside HAT..BACK.
     */
    private static final int HAT = 0, FACE = 1, BACK = 2;

    /**
     * Non-null only between a pre that changed something and the matching restore; restore does
     * nothing while it is null.
     */
    private ModelBiped swapped;   // the model we changed
    private ModelRenderer original;
    /**
     * The flags read before hiding, so restore puts back whatever they were rather than simply
     * true.
     */
    private boolean headShown, bodyShown;
    private ModelRenderer body;   // body wear
    /* one clipping stand-in for the head per model, held weakly */
    private final Map<ModelBiped, Clip> clips = new WeakHashMap<ModelBiped, Clip>();

    private Layers() {}

    static void forget() { /* clips are held weakly by their model */ }

    /* layer mode of a cosmetic; the cut goes to cut[0], from the model box if nothing is set */
    private static String mode(String id, int type, float[] cut) {
        // With neither a look nor an edit, layer stays empty and the cut stays null, so the type
        // decides the mode below.
        CosClient.Look look = CosClient.look(id);
        String layer = look == null ? "" : look.layer;
        Float c = look == null ? null : look.cut;
        GuiCosmetics.Edit edit = GuiCosmetics.editing(id);
        // An edit in progress replaces both stored values, including a null cut, which then falls
        // back to the automatic one.
        if (edit != null) { layer = edit.layer; c = edit.cut; }

        float[] auto = auto(id, type);
        // cut[0] is still NaN when no box was found; pre then ignores a cut mode for this id.
        cut[0] = c != null ? c : auto[0];
        if (!layer.isEmpty()) return layer;

        /* a hat wide enough to count as a visor is cut by default */
        return type == HAT && auto[1] > 0f ? "cut" : "keep";
    }

    private static boolean cape(String id) {
        // An open edit wins even when it says false, so the preview follows unsaved changes.
        GuiCosmetics.Edit edit = GuiCosmetics.editing(id);
        if (edit != null) return edit.cape;
        CosClient.Look look = CosClient.look(id);
        return look != null && look.cape;
    }

    /* Default cut from the placed model box: hat - by its upper Y bound, face - by its front Z bound.
       The second value flags a hat at least 6 pixels wide and deep. */
    private static final Map<String, float[]> AUTO = new HashMap<String, float[]>();

    private static float[] auto(String id, int type) {
        // Keyed by id alone, so the type passed on the first call for an id fixes its entry;
        // entries are never removed here.
        float[] out = AUTO.get(id);
        if (out != null) return out;

        // NaN marks no automatic cut; the second slot stays 0 for every type but a hat.
        out = new float[] {Float.NaN, 0f};   // cut, visor
        PersClient.Model model = PersClient.model(id);
        Bounds.Box box = model == null ? null : Bounds.placed(model);
        if (box != null) {
            if (type == HAT) {
                // Box bounds are multiplied by 16 to get pixels: y1 = -0.6 gives -9.6, clamped to
                // -8.5, and y1 = 0.1 gives 1.6, clamped to 0.5.
                out[0] = Math.max(-8.5f, Math.min(0.5f, box.y1 * 16f));
                // A box 0.4 wide and 0.375 deep is 6.4 by 6 pixels and counts as a visor; one only
                // 0.3 wide (4.8) does not.
                out[1] = (box.x1 - box.x0) * 16f >= 6f && (box.z1 - box.z0) * 16f >= 6f ? 1f : 0f;
            } else if (type == FACE) {
                // Front Z kept within -4.5..4.5 pixels; z1 = 0.5 gives 8, clamped to 4.5.
                out[0] = Math.max(-4.5f, Math.min(4.5f, box.z1 * 16f));
            }
        }
        AUTO.put(id, out);
        return out;
    }

    /**
     * The same cached value pre uses, looked up with the id's own type.
     */
    static float autoCut(String id) { return auto(id, PersClient.typeIndex(PersClient.typeOf(id)))[0]; }

    @SubscribeEvent(priority = EventPriority.LOW)
    public void pre(RenderPlayerEvent.Pre event) {
        // Undoes any change left from a render whose post never came, before the model is touched
        // again.
        restore();
        EntityPlayer player = event.entityPlayer;
        if (player == null || event.renderer == null || event.renderer.field_77109_a == null) return;

        Set<String> ids = PersClient.drawnOn(player);
        if (ids.isEmpty()) return;

        boolean hideHead = false, hideBody = false;
        // NaN means no cut was asked for on that axis.
        float cutY = Float.NaN, cutZ = Float.NaN;
        // One-slot out-parameter reused for every mode() call.
        float[] cut = new float[1];

        for (String id : ids) {
            int type = PersClient.typeIndex(PersClient.typeOf(id));
            if (type < HAT || type > BACK) continue;

            String mode = mode(id, type, cut);
            if (mode.equals("hide")) {
                if (type == BACK) hideBody = true; else hideHead = true;
            } else if (mode.equals("cut") && !Float.isNaN(cut[0])) {
                // With several hats the smaller Y wins (-2 and -5 give -5); with several faces the
                // larger Z wins (1 and 3 give 3).
                if (type == HAT) cutY = Float.isNaN(cutY) ? cut[0] : Math.min(cutY, cut[0]);
                else if (type == FACE) cutZ = Float.isNaN(cutZ) ? cut[0] : Math.max(cutZ, cut[0]);
            }
        }

        ModelBiped model = event.renderer.field_77109_a;
        try {
            // Hiding beats cutting: a hidden head gets no Clip even when cuts were gathered.
            if (hideHead) {
                swapped = model; original = model.field_78114_d;
                headShown = original.field_78806_j;
                original.field_78806_j = false;
            } else if (!Float.isNaN(cutY) || !Float.isNaN(cutZ)) {
                // One Clip per model object, reused every frame; the weak map lets it go with its
                // model.
                Clip clip = clips.get(model);
                if (clip == null) { clip = new Clip(model); clips.put(model, clip); }
                // wrap copies the head's pose into the Clip before the Clip takes the head's place
                // in the model.
                clip.wrap(model.field_78114_d, cutY, cutZ);
                swapped = model; original = model.field_78114_d;
                // Saved here as well because Clip.sync writes the Clip's visibility flags back
                // onto the real head.
                headShown = original.field_78806_j;
                model.field_78114_d = clip;
            }

            // swapped may be set by this branch alone, with original null, and restore then
            // touches only the body wear.
            if (hideBody) {
                Field field = bodyWear(model.getClass());
                ModelRenderer wear = field == null ? null : (ModelRenderer) field.get(model);
                if (wear != null) {
                    swapped = model; body = wear; bodyShown = wear.field_78806_j;
                    wear.field_78806_j = false;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A failure undoes whatever part of the change was already recorded.
            restore();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public void post(RenderPlayerEvent.Post event) { restore(); }

    private void restore() {
        // The model is put back only if a Clip is still in its head field; clearing the fields
        // afterwards makes a second call do nothing.
        if (swapped == null) return;
        if (original != null) {
            if (swapped.field_78114_d instanceof Clip) swapped.field_78114_d = original;
            original.field_78806_j = headShown;
        }
        if (body != null) body.field_78806_j = bodyShown;
        swapped = null;
        original = null;
        body = null;
    }

    /* hides the cape if it is hidden for the player (or in the preview) or a drawn cosmetic is marked as a cape */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void specials(RenderPlayerEvent.Specials.Pre event) {
        EntityPlayer player = event.entityPlayer;
        if (player == null || !event.renderCape) return;

        // While the player is shown in the preview, its hidden state replaces the player's stored
        // setting.
        boolean hide = GuiCosmetics.capePreview(player)
                ? GuiCosmetics.capePreviewHidden()
                : CosClient.capeHidden(player.func_70005_c_());
        if (!hide) {
            for (String id : PersClient.drawnOn(player))
                if (cape(id)) { hide = true; break; }
        }
        // Only ever turns the cape off, never back on.
        if (hide) event.renderCape = false;
    }

    private static final Map<Class<?>, Field> BODY_WEAR = new HashMap<Class<?>, Field>();

    private static Field bodyWear(Class<?> c) {
        // containsKey lets a null result be cached as well, so a class without the field is
        // searched once.
        if (BODY_WEAR.containsKey(c)) return BODY_WEAR.get(c);
        Field field = null;
        // Climbs superclasses, stopping at the first class that declares the field or after
        // Object.
        for (Class<?> k = c; k != null && field == null; k = k.getSuperclass()) {
            try { field = k.getDeclaredField("bipedBodyWear"); field.setAccessible(true); }
            catch (NoSuchFieldException ignored) {}
        }
        BODY_WEAR.put(c, field);
        return field;
    }

    /**
     * Stands in for the head renderer: passes its pose on to the real renderer and draws it with clip planes,
     * one along OY (hat, cutY) and one along OZ (face, cutZ). glClipPlane works in the current model space,
     * so the plane constants are multiplied by the render scale.
     */
    static final class Clip extends ModelRenderer {
        private ModelRenderer real;
        private float cutY, cutZ;   // an unused plane = NaN

        Clip(ModelBase owner) {
            super(owner);
            /* the wrapper is not a box list entry of the model */
            owner.field_78092_r.remove(this);
        }

        /* takes over the pose of the wrapped renderer */
        void wrap(ModelRenderer source, float newCutY, float newCutZ) {
            real = source;
            cutY = newCutY;
            cutZ = newCutZ;
            copy(source);
        }

        private void copy(ModelRenderer it) {
            // Copies rotation, position, offset and the two visibility flags; sync writes the same
            // set back, so both lists must match.
            field_78795_f = it.field_78795_f; field_78796_g = it.field_78796_g; field_78808_h = it.field_78808_h;
            field_78800_c = it.field_78800_c; field_78797_d = it.field_78797_d; field_78798_e = it.field_78798_e;
            field_82906_o = it.field_82906_o;
            field_82908_p = it.field_82908_p;
            field_82907_q = it.field_82907_q;
            field_78806_j = it.field_78806_j; field_78807_k = it.field_78807_k;
        }

        private void sync() {
            // Runs before each use, so pose changes made to the Clip after wrap reach the renderer
            // that actually draws.
            real.field_78795_f = field_78795_f; real.field_78796_g = field_78796_g; real.field_78808_h = field_78808_h;
            real.field_78800_c = field_78800_c; real.field_78797_d = field_78797_d; real.field_78798_e = field_78798_e;
            real.field_82906_o = field_82906_o;
            real.field_82908_p = field_82908_p;
            real.field_82907_q = field_82907_q;
            real.field_78806_j = field_78806_j; real.field_78807_k = field_78807_k;
        }

        /* glClipPlane takes four doubles */
        private static final DoubleBuffer EQ = BufferUtils.createDoubleBuffer(4);

        /* sets the clip planes in the part's space; false if the part is not drawn */
        private boolean planesOn(float scale) {
            // Nothing is enabled when the part will not draw, and the callers then skip planesOff.
            if (real == null || !field_78806_j || field_78807_k) return false;
            /* glClipPlane works in the current model space - set the matrix up as the part sees it */
            GL11.glPushMatrix();
            GL11.glTranslatef(field_82906_o, field_82908_p, field_82907_q);   // part offset
            GL11.glTranslatef(field_78800_c * scale, field_78797_d * scale, field_78798_e * scale);
            // Angles are in radians and glRotatef wants degrees, hence the factor; applied Z, then
            // Y, then X.
            if (field_78808_h != 0f) GL11.glRotatef(field_78808_h * 57.295776f, 0f, 0f, 1f);
            if (field_78796_g != 0f) GL11.glRotatef(field_78796_g * 57.295776f, 0f, 1f, 0f);
            if (field_78795_f != 0f) GL11.glRotatef(field_78795_f * 57.295776f, 1f, 0f, 0f);
            /* keep points where y >= cutY -> plane 0x + 1y + 0z - cutY*scale >= 0 */
            if (!Float.isNaN(cutY)) {
                // For cutY = -2 at scale 0.0625 the equation is (0, 1, 0, 0.125), keeping y >=
                // -0.125; flip readies the four values for reading.
                EQ.clear(); EQ.put(0.0).put(1.0).put(0.0).put(-cutY * scale).flip();
                // Each axis has its own plane number, so a hat cut and a face cut apply together.
                GL11.glClipPlane(GL11.GL_CLIP_PLANE4, EQ); GL11.glEnable(GL11.GL_CLIP_PLANE4);
            }
            if (!Float.isNaN(cutZ)) {
                // Keeps z >= cutZ * scale; cutZ = 4 at 0.0625 gives (0, 0, 1, -0.25).
                EQ.clear(); EQ.put(0.0).put(0.0).put(1.0).put(-cutZ * scale).flip();
                GL11.glClipPlane(GL11.GL_CLIP_PLANE5, EQ); GL11.glEnable(GL11.GL_CLIP_PLANE5);
            }
            GL11.glPopMatrix();
            return true;
        }

        private static void planesOff() {
            GL11.glDisable(GL11.GL_CLIP_PLANE4);
            GL11.glDisable(GL11.GL_CLIP_PLANE5);
        }

        /* draws the real part under the clip planes; the planes are switched off even if drawing throws */
        @Override public void func_78785_a(float scale) {
            // A Clip that was never wrapped draws nothing.
            if (real == null) return;
            sync();
            boolean on = planesOn(scale);
            // The finally keeps an exception in the real draw from leaving clipping on for
            // geometry drawn later.
            try { real.func_78785_a(scale); } finally { if (on) planesOff(); }
        }

        @Override public void func_78791_b(float scale) {
            if (real == null) return;
            sync();
            boolean on = planesOn(scale);
            try { real.func_78791_b(scale); } finally { if (on) planesOff(); }
        }

        /* no drawing here, so no clip planes */
        @Override public void func_78794_c(float scale) {
            if (real == null) return;
            sync();
            // Only sync is needed because this call draws nothing that a plane could cut.
            real.func_78794_c(scale);
        }
    }
}

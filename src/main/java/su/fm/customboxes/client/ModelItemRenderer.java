/*
 * Draws chest and key items as 3D models through Forge's item renderer hook. renderItem records
 * four GL capabilities and pushes a matrix. It then positions the model with placeKey or placeBox
 * for the render type, draws it with drawKey or drawBox, and may add the glint passes. Finally it
 * pops the matrix, restores those capabilities and binds the TextureMap texture again. The key
 * flag fixed at construction picks every branch, and all instances share the static texture cache.
 */
package su.fm.customboxes.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.IItemRenderer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

import su.fm.customboxes.BoxType;

/**
 * Renders chest and key items with their 3D models, optionally tinted and with a glint.
 */
public final class ModelItemRenderer implements IItemRenderer {

    /**
     * Caches texture locations by name so each one is built once; see texture().
     */
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<>();
    private static final ResourceLocation GLINT = new ResourceLocation("textures/misc/enchanted_item_glint.png");

    /**
     * True for the key renderer and false for the chest renderer; it selects placement, model,
     * textures, the glint rule and which Forge helper transforms apply.
     */
    private final boolean key;

    public ModelItemRenderer(boolean key) {
        this.key = key;
    }

    @Override
    public boolean handleRenderType(ItemStack item, ItemRenderType type) {
        // Takes every render type except the first-person map.
        return type != ItemRenderType.FIRST_PERSON_MAP;
    }

    @Override
    public boolean shouldUseRenderHelper(ItemRenderType type, ItemStack item, ItemRendererHelper helper) {
        // Chests accept all of Forge's block transforms; keys refuse the equipped and inventory
        // ones because placeKey positions them itself.
        switch (helper) {
            case ENTITY_ROTATION:
            case ENTITY_BOBBING:
                return true;
            case BLOCK_3D:
                // keys use their own placement except when dropped
                return type == ItemRenderType.ENTITY || !key;
            case EQUIPPED_BLOCK:
                return !key;
            case INVENTORY_BLOCK:
                // chests keep the default inventory block framing
                return !key;
            default:
                return false;
        }
    }

    @Override
    public void renderItem(ItemRenderType type, ItemStack item, Object... data) {
        // Recorded here so the end of renderItem can put each capability back exactly as it was
        // found.
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean alpha = GL11.glIsEnabled(GL11.GL_ALPHA_TEST);
        boolean rescale = GL11.glIsEnabled(GL12.GL_RESCALE_NORMAL);
        boolean lighting = GL11.glIsEnabled(GL11.GL_LIGHTING);

        GL11.glPushMatrix();
        // state the model needs; the previous state is restored afterwards
        GL11.glEnable(GL12.GL_RESCALE_NORMAL);
        GL11.glEnable(GL11.GL_ALPHA_TEST);
        // Fragments with alpha at or below 0.1 are discarded, so transparent texture areas cut out
        // while blending stays off.
        GL11.glAlphaFunc(GL11.GL_GREATER, 0.1F);
        GL11.glDisable(GL11.GL_BLEND);
        if (key) placeKey(type);
        else placeBox(type);

        BoxType kind = key ? null : BoxType.of(item);
        // A stack with no BoxType falls back to the "chest_wood" model; a kind whose model is
        // "iron" would load "chest_iron".
        Model model = key ? Model.get("key") : Model.get("chest_" + (kind == null ? "wood" : kind.model));
        if (key) drawKey(model);
        else drawBox(kind, model);
        // The key glint is one global flag, while a chest glints only when its kind exists and
        // asks for it.
        if (key ? BoxType.keyGlint : (kind != null && kind.glint)) glint(model);
        GL11.glPopMatrix();

        GL11.glColor4f(1f, 1f, 1f, 1f);
        set(GL11.GL_BLEND, blend);
        set(GL11.GL_ALPHA_TEST, alpha);
        set(GL12.GL_RESCALE_NORMAL, rescale);
        set(GL11.GL_LIGHTING, lighting);
        // Binds the TextureMap texture so the next thing drawn does not inherit this model's
        // texture.
        Minecraft.func_71410_x().func_110434_K().func_110577_a(TextureMap.field_110576_c);
    }

    private void placeBox(ItemRenderType type) {
        switch (type) {
            case EQUIPPED:
                GL11.glTranslatef(0.5f, 0.5f, 0.5f);
                GL11.glRotatef(180f, 0f, 1f, 0f);
                break;
            case EQUIPPED_FIRST_PERSON:
                GL11.glTranslatef(0.5f, 0.5f, 0.5f);
                GL11.glScalef(0.9f, 0.9f, 0.9f);
                break;
            case INVENTORY:
                GL11.glRotatef(90f, 0f, 1f, 0f);
                GL11.glScalef(1.05f, 1.05f, 1.05f);
                break;
            case ENTITY:
                GL11.glTranslatef(0f, 0.05f, 0f);
                break;
            default:
                break;
        }
    }

    private void placeKey(ItemRenderType type) {
        switch (type) {
            case EQUIPPED:
            case EQUIPPED_FIRST_PERSON: {
                GL11.glTranslatef(0.5f, 0.5f, -0.03f);
                GL11.glRotatef(-45f, 0f, 0f, 1f);
                GL11.glRotatef(90f, 0f, 1f, 0f);
                // A third-person hold is scaled to 1.05 and first person to 0.85.
                float s = type == ItemRenderType.EQUIPPED ? 1.05f : 0.85f;
                GL11.glScalef(s, s, s);
                break;
            }
            case INVENTORY:
                // centre in the 16x16 GUI slot with item lighting
                RenderHelper.func_74520_c();
                GL11.glTranslatef(8f, 8f, 0f);
                // With the translate to (8, 8), one model unit becomes 17 GUI pixels around the
                // slot centre.
                GL11.glScalef(17f, 17f, 17f);
                GL11.glRotatef(180f, 1f, 0f, 0f); // the GUI y axis points down
                GL11.glRotatef(-45f, 0f, 0f, 1f); // tilted like an item icon
                GL11.glRotatef(-70f, 0f, 1f, 0f);
                break;
            case ENTITY:
                GL11.glTranslatef(0f, 0.25f, 0f);
                GL11.glRotatef(-45f, 0f, 0f, 1f);
                GL11.glScalef(1.1f, 1.1f, 1.1f);
                break;
            default:
                break;
        }
    }

    private void drawBox(BoxType type, Model model) {
        String chest = "chest_" + (type == null ? "wood" : type.model);
        Minecraft mc = Minecraft.func_71410_x();
        // Untinted kinds take a single plain pass. A body tint draws the tinted "_tint" texture,
        // then a white "_base" pass. A metal tint alone draws the plain texture white, then a
        // tinted "_metal" pass. When both are set, the passes are "_tint" and then "_metal".
        boolean body = type != null && type.tinted;
        boolean metal = type != null && type.metalTinted;
        if (!body && !metal) {
            GL11.glColor4f(1f, 1f, 1f, 1f);
            mc.func_110434_K().func_110577_a(texture(chest));
            model.draw();
            return;
        }

        if (body) {
            colour(type.color);
            mc.func_110434_K().func_110577_a(texture(chest + "_tint"));
        } else {
            GL11.glColor4f(1f, 1f, 1f, 1f);
            mc.func_110434_K().func_110577_a(texture(chest));
        }
        model.draw();

        // second pass over the same geometry with the metal or base texture
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        if (metal) colour(type.metalColor);
        else GL11.glColor4f(1f, 1f, 1f, 1f);
        mc.func_110434_K().func_110577_a(texture(chest + (metal ? "_metal" : "_base")));
        model.draw();
        GL11.glColor4f(1f, 1f, 1f, 1f);
    }

    private void drawKey(Model model) {
        GL11.glColor4f(1f, 1f, 1f, 1f);
        Minecraft.func_71410_x().func_110434_K().func_110577_a(texture("key"));
        model.draw();
        if (BoxType.keyMetalTinted) {
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            colour(BoxType.keyMetalColor);
            Minecraft.func_71410_x().func_110434_K().func_110577_a(texture("key_metal"));
            model.draw();
            GL11.glColor4f(1f, 1f, 1f, 1f);
        }
    }

    private static void colour(int c) {
        // Unpacks 0xRRGGBB; for example 0xFF8000 gives 1.0, about 0.502 and 0.0. The top byte is
        // ignored and alpha is always 1.
        GL11.glColor4f((c >> 16 & 0xFF) / 255f, (c >> 8 & 0xFF) / 255f, (c & 0xFF) / 255f, 1f);
    }

    /**
     * Enchantment-style glint drawn over the model in two scrolling passes, using the model's own UV.
     */
    private static void glint(Model model) {
        boolean lighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
        // Equal depth without depth writes limits the glint to pixels the model itself just drew.
        GL11.glDepthFunc(GL11.GL_EQUAL);
        GL11.glDepthMask(false);
        GL11.glDisable(GL11.GL_LIGHTING);
        Minecraft.func_71410_x().func_110434_K().func_110577_a(GLINT);
        GL11.glEnable(GL11.GL_BLEND);
        // Adds the glint colour, weighted by itself, onto what is already drawn, so the overlay
        // only brightens.
        OpenGlHelper.func_148821_a(GL11.GL_SRC_COLOR, GL11.GL_ONE, 1, 0);
        float brightness = 0.76f;
        GL11.glColor4f(0.5f * brightness, 0.25f * brightness, 0.8f * brightness, 1f);
        GL11.glMatrixMode(GL11.GL_TEXTURE);
        for (int pass = 0; pass < 2; pass++) {
            GL11.glPushMatrix();
            GL11.glScalef(0.5f, 0.5f, 0.5f);
            long period = pass == 0 ? 3000L : 4873L;
            // The value from Minecraft.func_71386_F modulo the period, divided by the period and
            // scaled to 0..8; 1500 into a 3000 period gives 4.0.
            float slide = (float) (Minecraft.func_71386_F() % period) / period * 8f;
            GL11.glTranslatef(pass == 0 ? slide : -slide, 0f, 0f);
            GL11.glRotatef(pass == 0 ? -50f : 10f, 0f, 0f, 1f);
            model.draw();
            GL11.glPopMatrix();
        }
        // Switches back so later matrix calls affect the modelview stack again.
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glColor4f(1f, 1f, 1f, 1f);
        // Ordinary alpha blending.
        OpenGlHelper.func_148821_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, 1, 0);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDepthMask(true);
        // Leaves the depth function at LEQUAL rather than the value found before the call.
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        if (lighting) GL11.glEnable(GL11.GL_LIGHTING);
    }

    private static void set(int cap, boolean on) {
        if (on) GL11.glEnable(cap);
        else GL11.glDisable(cap);
    }

    private static ResourceLocation texture(String name) {
        // For example "chest_iron_tint" maps to customboxes:models/chest_iron_tint.png.
        return TEXTURES.computeIfAbsent(name, n -> new ResourceLocation("customboxes", "models/" + n + ".png"));
    }
}

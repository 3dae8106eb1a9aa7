/*
 * Turns a tab's icon spec into an item stack, a resource-location texture or a checked PNG file
 * name, and draws it either through Draw.item or as a textured 16 by 16 quad. File icons are
 * loaded lazily on their first draw. fileTexture prefers bytes from ServerTabs.icon and otherwise
 * reads the icons folder set by setClientDir. upload then decodes the bytes, shrinks large images
 * and uploads the result. Textures are cached in the static FILES map under a "server:" or
 * "client:" key, and failures are cached too. forget and forgetServer remove entries and delete
 * their GL textures, so the next draw loads them again.
 */
package su.fm.finehub.client;

import cpw.mods.fml.common.registry.GameRegistry;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

import su.fm.finehub.FineHub;
import su.fm.finelib.Png;

/**
 * A tab icon, parsed from the configured spec.
 *
 * Accepted specs:
 *
 *   "minecraft:diamond"        item stack (an optional "item:" prefix is stripped)
 *   box:kind                   CustomBoxes loot box of that type
 *   file:art.png               PNG served by the server or found in the local icons folder
 *   texture:mymod:textures/q   texture bound by resource location
 *
 * Non-string specs are handed to {@link Tab#stack(Object)} as they are.
 */
final class Icon {

    /**
     * This limit is checked from the header through Png.size before any decoding, and larger
     * images are rejected rather than scaled.
     */
    private static final int MAX_SIDE = 256;
    /** Larger images are scaled down to fit this side. */
    private static final int KEEP    = 64;

    /** "server:"/"client:" + file name -> uploaded texture, null when loading failed. */
    private static final Map<String, DynamicTexture> FILES = new HashMap<String, DynamicTexture>();
    /**
     * Until setClientDir runs this is null, and only server copies can be loaded.
     */
    private static File clientDir;

    /** Exactly one of the three is set. */
    private final ItemStack stack;
    private final ResourceLocation texture;
    private final String file;

    private Icon(ItemStack stack, ResourceLocation texture, String file) {
        this.stack = stack;
        this.texture = texture;
        this.file = file;
    }

    /** Where "icons/" lives; called once the config folder is known. */
    static void setClientDir(File hubDir) {
        clientDir = new File(hubDir, "icons");
    }

    /** null when nothing usable was configured. */
    static Icon of(Object spec) {
        if (spec instanceof String) {
            String s = ((String) spec).trim();
            // A blank spec means no icon.
            if (s.isEmpty()) return null;
            if (s.startsWith("texture:")) {
                String rest = s.substring("texture:".length()).trim();
                if (rest.isEmpty()) return null;
                // "mod:path" == ResourceLocation's own domain/path split
                return new Icon(null, new ResourceLocation(rest), null);
            }
            if (s.startsWith("file:")) {
                String name = s.substring("file:".length()).trim();
                // keeps the name a plain file inside the icons folder
                return validName(name) ? new Icon(null, null, name) : null;
            }
            if (s.startsWith("box:")) {
                ItemStack box = box(s.substring("box:".length()).trim());
                return box == null ? null : new Icon(box, null, null);
            }
            // Only the "item:" prefix itself is removed, and the rest goes to Tab.stack unchanged.
            if (s.startsWith("item:")) {
                s = s.substring("item:".length());
            }
            ItemStack st = Tab.stack(s);
            return st == null ? null : new Icon(st, null, null);
        }
        ItemStack st = Tab.stack(spec);
        return st == null ? null : new Icon(st, null, null);
    }

    /** A CustomBoxes loot box of the named type; null when the mod is absent. */
    private static ItemStack box(String kind) {
        // The registry lookup happens on every parse, so the result depends on whether that item
        // exists when the spec is read. An empty kind also gives null.
        Item item = GameRegistry.findItem("CustomBoxes", "ItemLootBox");
        if (item == null || kind.isEmpty()) return null;
        ItemStack st = new ItemStack(item);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("type", kind);
        st.func_77982_d(tag);
        return st;
    }

    /** A bare PNG file name without any path parts. */
    static boolean validName(String name) {
        // For example, "art.png" and "ART.PNG" pass, because the suffix check ignores case.
        // "../x.png" fails on the slash, "a..png" fails on "..", and names longer than 48
        // characters fail.
        return name.matches("[A-Za-z0-9_\\-.]{1,48}")
                && !name.contains("..")
                && name.toLowerCase().endsWith(".png");
    }

    /** The item to draw, when there is one; null for file/texture icons. */
    ItemStack stack() {
        return stack;
    }

    void draw(int x, int y) {
        // Item icons skip all the GL setup below.
        if (stack != null) {
            Draw.item(stack, x, y);
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (texture != null) {
            mc.func_110434_K().func_110577_a(texture);
        } else {
            DynamicTexture t = fileTexture(file);
            // A load failure is cached as null, so a broken file icon draws nothing on every frame
            // and is not retried until it is forgotten.
            if (t == null) return;
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, t.func_110552_b());
        }
        // UVs from 0 to 1 stretch the whole texture over 16 by 16 whatever its size, so a 64 by 32
        // image is squashed into a square.
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glColor4f(1f, 1f, 1f, 1f);
        Tessellator t = Tessellator.field_78398_a;
        t.func_78382_b();
        t.func_78374_a(x,      y + 16, 0, 0d, 1d);
        t.func_78374_a(x + 16, y + 16, 0, 1d, 1d);
        t.func_78374_a(x + 16, y,      0, 1d, 0d);
        t.func_78374_a(x,      y,      0, 0d, 0d);
        t.func_78381_a();
    }

    @Override
    public String toString() {
        return stack != null ? "item " + stack.func_77977_a()
             : texture != null ? "texture " + texture : "file " + file;
    }

    /**
     * The texture for a file icon: the server's copy when it sent one, else the
     * local file (up to 1 MiB). Cached by source and name; a failure is cached
     * as null, so it is logged only once.
     */
    private static DynamicTexture fileTexture(String name) {
        // The server copy is checked on every call, so once the server sends bytes the key
        // switches to "server:", and the earlier "client:" entry stays cached.
        byte[] server = ServerTabs.icon(name);
        String key = (server != null ? "server:" : "client:") + name;
        if (FILES.containsKey(key)) return FILES.get(key);
        DynamicTexture tex = null;
        try {
            byte[] png = server;
            if (png == null && clientDir != null) {
                File f = new File(clientDir, name);
                // A missing file, or one over 1 MiB, leaves png null, so null is cached without
                // any warning being logged.
                if (f.isFile() && f.length() <= 1048576L) {
                    png = java.nio.file.Files.readAllBytes(f.toPath());
                }
            }
            if (png != null) tex = upload(png);
        } catch (Exception | LinkageError e) {
            FineHub.LOG.warn("FineHub: icon " + key + " not loaded: " + e);
        }
        // Null is stored as well, so a failure is logged only once per key.
        FILES.put(key, tex);
        return tex;
    }

    /**
     * Decodes a PNG of at most {@link #MAX_SIDE} per side with ImageIO, scales it
     * down to {@link #KEEP} when larger, and uploads it as a GL texture.
     */
    private static DynamicTexture upload(byte[] png) throws Exception {
        int[] size = Png.size(png);
        // A null size means the bytes are not read as a PNG header.
        if (size == null || size[0] > MAX_SIDE || size[1] > MAX_SIDE) {
            throw new IllegalArgumentException("no PNG up to " + MAX_SIDE + "x" + MAX_SIDE);
        }

        // parse first, so a corrupt file cannot leak the GL texture
        java.awt.image.BufferedImage img =
                javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png));
        if (img == null) throw new IllegalArgumentException("not decoded");
        if (img.getWidth() > KEEP || img.getHeight() > KEEP) {
            // The longer side becomes 64 and the other is scaled in proportion. For example, 128
            // by 64 becomes 64 by 32, and 200 by 3 becomes 64 by 1 because of the max.
            int w = Math.max(1, img.getWidth()  * KEEP / Math.max(img.getWidth(), img.getHeight()));
            int h = Math.max(1, img.getHeight() * KEEP / Math.max(img.getWidth(), img.getHeight()));
            java.awt.image.BufferedImage small =
                    new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = small.createGraphics();
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                    java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING,
                    java.awt.RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(img.getScaledInstance(w, h, java.awt.Image.SCALE_AREA_AVERAGING), 0, 0, null);
            g.dispose();
            img = small;
        }
        DynamicTexture tex = new DynamicTexture(img);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex.func_110552_b());
        // Shrunk images are filtered smoothly, and enlarged ones keep hard pixel edges.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        return tex;
    }

    /** Drop a cached file image (for reloading after the file changed). */
    static void forget(String key) {
        // The key must include its prefix, for example "client:art.png". Removing an entry that
        // was cached as null frees nothing, but it lets the next draw try again.
        DynamicTexture t = FILES.remove(key);
        if (t != null) net.minecraft.client.renderer.texture.TextureUtil
                .func_147942_a(t.func_110552_b());
    }

    /** Release the server images: the map is keyed by name, and two servers may
     *  publish the same name with different files. */
    static void forgetServer() {
        // The iterator's remove is used so that entries can be dropped during the loop.
        java.util.Iterator<java.util.Map.Entry<String, DynamicTexture>> it = FILES.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<String, DynamicTexture> e = it.next();
            // Local "client:" entries are kept, because they do not depend on which server is
            // connected.
            if (!e.getKey().startsWith("server:")) continue;
            if (e.getValue() != null) net.minecraft.client.renderer.texture.TextureUtil
                    .func_147942_a(e.getValue().func_110552_b());
            it.remove();
        }
    }
}

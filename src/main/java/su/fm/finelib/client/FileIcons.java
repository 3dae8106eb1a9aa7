/*
 * Caches server-sent PNG icons by name and draws them as 16×16 textured quads. put keeps the bytes
 * only if Png.fits accepts them, and drops any texture already built under that name. Drawing
 * calls texture, which uploads the bytes on first use and caches the result, including a failure.
 * clear forgets all bytes and frees every uploaded texture.
 */
package su.fm.finelib.client;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureUtil;

import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;

import su.fm.finelib.Png;

/**
 * Кэш пиктограмм, присланных сервером: байты хранятся по имени, GL-текстура делается лениво и
 * ровно одна. PNG декодируется обычным {@code ImageIO.read}.
 *
 * Срока не держим: всё живёт до {@link #clear}.
 */
public final class FileIcons {
    /**
     * bytes holds accepted PNG data; textures holds, per name, either the uploaded texture or null
     * once an upload has failed.
     */
    private final Map<String, byte[]> bytes = new HashMap<String, byte[]>();
    private final Map<String, DynamicTexture> textures = new HashMap<String, DynamicTexture>();
    private final Logger log;
    private final String who;

    public FileIcons(Logger log, String who) {
        this.log = log;
        this.who = who;
    }

    public void put(String name, byte[] png) {
        if (!Png.fits(png)) return; // не подходящий PNG не берём
        bytes.put(name, png);
        // Removing the old texture makes the next draw upload the new bytes; the old one is freed
        // by its GL id.
        DynamicTexture old = textures.remove(name); // прислали новый файл под тем же именем
        if (old != null) TextureUtil.func_147942_a(old.func_110552_b());
    }

    public boolean has(String name) {
        return name != null && bytes.containsKey(name);
    }

    public void clear() {
        bytes.clear();
        for (DynamicTexture t : textures.values()) {
            if (t != null) TextureUtil.func_147942_a(t.func_110552_b());
        }
        textures.clear();
    }

    /** Картинка больше этой стороны при загрузке уменьшается до неё. */
    private static final int KEEP = 64;

    private DynamicTexture texture(String name) {
        if (name == null || !bytes.containsKey(name)) return null;
        DynamicTexture t = textures.get(name);
        // containsKey separates a name never tried from one whose failed upload left a null entry,
        // so a failure is not retried.
        if (t == null && !textures.containsKey(name)) {
            try {
                t = upload(bytes.get(name));
            } catch (Exception | LinkageError e) { // битый/чужой PNG → один раз и запоминаем отказ
                log.warn(who + ": icon " + name + " of the server not loaded: " + e);
            }
            textures.put(name, t); // и null тоже — не перепробуем на каждом кадре
        }
        return t;
    }

    /** Рисует пиктограмму 16×16 в {@code (x,y)}. {@return истина, если нарисовано} */
    public boolean draw(String name, int x, int y) {
        DynamicTexture t = texture(name);
        if (t == null) return false;
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, t.func_110552_b());
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glColor4f(1, 1, 1, 1);
        quad(x, y);
        return true;
    }

    /** То же, но с общей прозрачностью {@code alpha}. */
    public boolean draw(String name, int x, int y, float alpha) {
        DynamicTexture t = texture(name);
        if (t == null) return false;
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, t.func_110552_b());
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        // Unlike the plain draw, this one sets the blend function and turns off lighting itself,
        // then puts the colour back to opaque white.
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glDisable(GL11.GL_LIGHTING); // без освещения
        GL11.glColor4f(1, 1, 1, alpha);
        quad(x, y);
        GL11.glColor4f(1, 1, 1, 1); // прозрачность не оставляем следующим
        return true;
    }

    private static void quad(int x, int y) {
        Tessellator tess = Tessellator.field_78398_a;
        tess.func_78382_b();
        // Corners go bottom-left, bottom-right, top-right, top-left, with texture coordinates
        // spanning the whole image from 0 to 1.
        tess.func_78374_a(x, y + 16, 0.0, 0.0, 1.0);
        tess.func_78374_a(x + 16, y + 16, 0.0, 1.0, 1.0);
        tess.func_78374_a(x + 16, y, 0.0, 1.0, 0.0);
        tess.func_78374_a(x, y, 0.0, 0.0, 0.0);
        tess.func_78381_a();
    }

    private static DynamicTexture upload(byte[] png) throws Exception {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        // An image that cannot be read or exceeds Png.MAX_SIDE throws, so texture logs it once and
        // caches null.
        if (img == null || img.getWidth() > Png.MAX_SIDE || img.getHeight() > Png.MAX_SIDE) {
            throw new IllegalArgumentException("no PNG up to 256x256");
        }
        if (img.getWidth() > KEEP || img.getHeight() > KEEP) {
            // The longer side becomes KEEP and the other keeps the ratio: 200×100 gives 64×32.
            // Math.max keeps a thin side from reaching zero: 200×1 gives 1*64/200 = 0, raised to
            // 1.
            int w = Math.max(1, img.getWidth() * KEEP / Math.max(img.getWidth(), img.getHeight()));
            int h = Math.max(1, img.getHeight() * KEEP / Math.max(img.getWidth(), img.getHeight()));
            BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = small.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            // The smooth-scaled image is drawn into an ARGB buffer, so transparency survives the
            // downscale.
            g.drawImage(img.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
            g.dispose();
            img = small;
        }
        DynamicTexture tex = new DynamicTexture(img);
        // DynamicTexture is bound here so the filter settings below apply to this texture.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex.func_110552_b());
        // Фильтры без mipmap: уменьшение сглаживаем, увеличение оставляем пиксельным.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        return tex;
    }
}

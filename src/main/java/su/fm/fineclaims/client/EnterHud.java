/*
 * Shows a label centred at the top of the screen for a short time after show() stores the text,
 * colour, kind and start time in static fields that the overlay handler reads on every frame. The
 * label fades in and out, is cleared once it expires, and is not drawn while GuiClaims is open.
 */
package su.fm.fineclaims.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraftforge.client.event.RenderGameOverlayEvent;

import org.lwjgl.opengl.GL11;

/**
 * Название участка, куда игрок только что зашёл: несколько секунд вверху
 * экрана, с плавным появлением и угасанием.
 */
public final class EnterHud {

    /**
     * Fade example: at age 200 ms alpha is 200/400 = 0.5; at 2800 ms it is (3000-2800)/400 = 0.5;
     * between 400 and 2600 ms it is 1.
     */
    private static final long SHOW_MS = 3000, FADE_MS = 400;

    private static String label;
    private static int color;
    private static int kind;
    private static long since;

    /**
     * Each call replaces the current label and restarts the timer.
     */
    static void show(String text, int rgb, int kindIn) {
        label = text;
        color = rgb;
        kind = kindIn;
        since = System.currentTimeMillis();
        // Отладка: каждое показанное название дописывается в файл
        String debug = System.getProperty("fineclaims.debug");
        if (debug != null) {
            try {
                Files.write(new File(debug + ".enter").toPath(),
                        (since + " " + kindIn + " " + text + "\n")
                                .getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            } catch (IOException ignored) {
            }
        }
    }

    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post event) {
        // Drawn only in the ALL post pass, so once per frame.
        if (event.type != RenderGameOverlayEvent.ElementType.ALL || label == null) return;
        long age = System.currentTimeMillis() - since;
        if (age > SHOW_MS) {
            label = null;
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // The timer keeps running while GuiClaims is open, so the label may expire before that
        // window closes.
        if (mc.field_71462_r instanceof GuiClaims) return; // там и так видно
        float alpha = age < FADE_MS ? age / (float) FADE_MS
                : age > SHOW_MS - FADE_MS ? (SHOW_MS - age) / (float) FADE_MS : 1F;
        // The alpha byte never falls below 4, even at age 0.
        int alpha8 = Math.max(4, (int) (alpha * 255));
        FontRenderer font = mc.field_71466_p;
        int w = event.resolution.func_78326_a();
        int tw = font.func_78256_a(label);
        int x = (w - tw) / 2;
        int y = 6;
        GL11.glEnable(GL11.GL_BLEND);
        // Фон и цветная полоска снизу: серая для FREE, иначе цвет участка
        Gui.func_73734_a(x - 8, y - 4, x + tw + 8, y + 12, (int) (alpha * 160) << 24 | 0x0E0E12);
        Gui.func_73734_a(x - 8, y + 11, x + tw + 8, y + 12,
                alpha8 << 24 | (kind == ClaimData.FREE ? 0x8A8A96 : color & 0xFFFFFF));
        // OTHER draws the text in red, the others in white.
        font.func_78261_a(label, x, y, alpha8 << 24 | (kind == ClaimData.OTHER ? 0xFF8A7A : 0xFFFFFF));
        // Resets the GL colour to white for the drawing that follows.
        GL11.glColor4f(1F, 1F, 1F, 1F);
    }
}

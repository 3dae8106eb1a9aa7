package su.fm.finelib.client;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.gui.Gui;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

/**
 * Лица игроков для HUD. Если есть FineChatty, лицо рисует его ChatFaces.draw, иначе голова
 * скина рисуется встроенным способом. Класс FineChatty ищется рефлексией, без ссылок на него в сигнатурах.
 */
public final class Faces {
    private Faces() {}

    /** Метод ChatFaces.draw из FineChatty, либо null — тогда рисуем встроенно. Ищется один раз. */
    private static Method chatFaces;
    private static boolean looked;

    /** Чем рисуются лица: FineChatty или встроенным способом. */
    public static String source() {
        look();
        return chatFaces != null ? "FineChatty" : "game";
    }

    /**
     * The lookup runs only once, and failure is remembered as null, so without FineChatty each
     * session costs a single Class.forName. The flag is set before the try, so a throwing lookup
     * is not retried either.
     */
    private static void look() {
        if (looked) return;
        looked = true;
        try {
            Class<?> c = Class.forName("acs.tabbychat.util.ChatFaces");
            chatFaces = c.getMethod("draw", String.class, float.class, float.class, float.class);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            chatFaces = null;
        }
    }

    /** Лицо {@code name} в клетке {@code size}×{@code size} в {@code (x,y)} (GUI-координаты). */
    public static void draw(String name, int x, int y, int size) {
        look();
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, 0);
        // Both paths draw an 8-pixel face at the origin, and the matrix maps it to the cell: size
        // 16 gives k = 2, size 8 gives k = 1.
        float k = size / 8.0f;
        GL11.glScalef(k, k, 1);
        GL11.glColor4f(1, 1, 1, 1); // прошлый рендер мог оставить чужой цвет
        try {
            if (chatFaces != null) {
                try {
                    // Position and scale are already in the matrix, so the face is drawn at 0,0
                    // with scale 1. The early return still runs the finally block, which pops the
                    // matrix.
                    chatFaces.invoke(null, name, 0F, 0F, 1F);
                    return;
                } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                    // Once cleared, chatFaces stays null, because look() never searches again.
                    chatFaces = null; // сломался на лету → дальше встроенным способом
                }
            }
            Minecraft mc = Minecraft.func_71410_x();
            // Скин берём только у игрока рядом и только уже загруженный; иначе — скин по умолчанию.
            ResourceLocation skin = AbstractClientPlayer.field_110314_b;
            EntityPlayer near = mc.field_71441_e == null ? null : mc.field_71441_e.func_72924_a(name);
            if (near instanceof AbstractClientPlayer && ((AbstractClientPlayer) near).func_152123_o()) {
                skin = ((AbstractClientPlayer) near).func_110306_p();
            }
            mc.func_110434_K().func_110577_a(skin);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            Gui.func_146110_a(0, 0, 8, 8, 8, 8, 64, 32); // лицо
            Gui.func_146110_a(0, 0, 40, 8, 8, 8, 64, 32); // оверлай шляпы
        } finally {
            // стек GL обязан сойтись и при исключении
            GL11.glColor4f(1, 1, 1, 1);
            GL11.glPopMatrix();
        }
    }

    /** Лицо {@code name} в клетке 8×8. */
    public static void draw(String name, int x, int y) {
        draw(name, x, y, 8);
    }
}

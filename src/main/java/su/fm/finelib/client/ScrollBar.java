package su.fm.finelib.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

import org.lwjgl.input.Mouse;

/** Вертикальная полоса прокрутки: ползунок тянется мышью, клик мимо него листает страницами
 *  с автоповтором, пока кнопка нажата. Полоса занимает {@value #ZONE} px у правой кромки. */
public final class ScrollBar {
    /** Ширина полосы и зоны попадания. */
    public static final int ZONE = 6;
    public static final int MIN_THUMB = 12;

    /**
     * After the first page step, repeating waits REPEAT_DELAY ms, then steps every REPEAT_EVERY
     * ms.
     */
    private static final long REPEAT_DELAY = 350L;
    private static final long REPEAT_EVERY = 60L;

    /** Сдвиг содержимого в единицах {@code content}. */
    public float value;

    /** Шаг прокрутки; страница — высота минус шаг. */
    private final int step;
    private int right, top, height;
    private float content;
    private boolean dragging;
    private int grab;
    /** -1/+1, пока листаем кликом мимо ползунка; 0 — не листаем. */
    private int paging;
    private long pageAt;
    /** Где ползунок нарисован в последнем кадре — по нему считается попадание клика. */
    private int drawnY = Integer.MIN_VALUE;

    public ScrollBar(int step) {
        this.step = step;
    }

    /** {@code right} — правая кромка, {@code content} — полная высота содержимого,
     *  {@code my} — курсор, за которым идёт ползунок. */
    public void layout(int right, int top, int height, float content, int my) {
        this.right = right;
        this.top = top;
        this.height = height;
        this.content = content;
        // follow() runs before clamp, so a dragged value is limited by the new content height too.
        follow(my);
        value = clamp(value);
    }

    public float max() {
        return Math.max(0.0f, content - height);
    }

    public boolean shown() {
        return max() > 0.0f;
    }

    /** Тянут ползунок или листают страницы. */
    public boolean held() {
        return dragging || paging != 0;
    }

    public boolean dragging() {
        return dragging;
    }

    /** Правая кромка рядов: видимая полоса занимает {@link #ZONE} пикселей. */
    public int rowsRight() {
        return shown() ? right - ZONE : right;
    }

    public boolean over(int mx, int my) {
        return shown() && mx >= right - ZONE && mx < right && my >= top && my < top + height;
    }

    private int thumb() {
        // The thumb is proportional to the visible share. Height 100 with content 400 gives 25;
        // with content 1000 it gives 10, which is raised to MIN_THUMB 12. It never exceeds height.
        int t = Math.round(height * (float) height / Math.max(1.0f, content));
        return Math.min(height, Math.max(MIN_THUMB, t));
    }

    private int thumbY(float at) {
        float m = max();
        // Maps value 0..max onto top..top + height − thumb.
        return top + (m <= 0.0f ? 0 : Math.round((height - thumb()) * clamp(at) / m));
    }

    private float clamp(float v) {
        return Math.max(0.0f, Math.min(v, max()));
    }

    /** Ведёт ползунок за курсором и повторяет листание, пока нажата левая кнопка; отпущена — сброс. */
    private void follow(int my) {
        if (!held()) return;
        if (Mouse.isButtonDown(0) && shown()) {
            if (dragging) {
                int room = height - thumb();
                // grab keeps the point where the thumb was caught under the cursor.
                if (room > 0) value = clamp((my - grab - top) / (float) room * max());
                return;
            }
            long now = Minecraft.func_71386_F();
            if (now < pageAt) return;
            pageAt = now + REPEAT_EVERY;
            int ty = thumbY(value);
            // Repeating stops once the thumb reaches the cursor: paging up stops when the cursor
            // is at or below the thumb top, paging down when it is above the thumb bottom.
            boolean reached = paging < 0 ? my >= ty : my < ty + thumb();
            if (!reached) page(paging);
            return;
        }
        stop();
    }

    private void page(int dir) {
        // A page is height − step, but at least step. For example, height 100 and step 10 give 90;
        // height 15 and step 10 give 10.
        value = clamp(value + dir * Math.max(step, height - step));
    }

    /** Клик по полосе: по ползунку — тянуть, мимо — листать. {@return съеден ли клик} */
    public boolean press(int mx, int my, int button) {
        if (button != 0 || !over(mx, my)) return false;
        // The hit test uses where the thumb was last drawn, so it matches what is on screen.
        // Before the first draw, the position is computed from value.
        int ty = drawnY == Integer.MIN_VALUE ? thumbY(value) : drawnY;
        int th = thumb();
        if (my >= ty && my < ty + th) {
            dragging = true;
            grab = my - ty;
        } else {
            paging = my < ty ? -1 : 1;
            page(paging);
            pageAt = Minecraft.func_71386_F() + REPEAT_DELAY;
        }
        return true;
    }

    /** Сбросить перетаскивание и листание. */
    public void stop() {
        dragging = false;
        paging = 0;
    }

    /** Спрятать полосу до следующей разметки. */
    public void hide() {
        // With content 0, max() is 0, so shown() stays false until the next layout.
        content = 0.0f;
        height = 0;
        drawnY = Integer.MIN_VALUE;
        stop();
    }

    /** Рисует полосу со сдвигом {@code at}; при наведении и захвате — шире и ярче. */
    public void draw(int mx, int my, float at) {
        if (!shown()) {
            drawnY = Integer.MIN_VALUE;
            return;
        }
        int th = thumb();
        // at may differ from value, and drawnY records this drawn position for press().
        int ty = thumbY(at);
        drawnY = ty;
        boolean overBar = over(mx, my) || held();
        boolean lit = dragging || (over(mx, my) && my >= ty && my < ty + th);
        if (overBar) Gui.func_73734_a(right - 4, top, right, top + height, 0x22FFFFFF);
        int w = lit ? 4 : (overBar ? 3 : 2);
        Gui.func_73734_a(right - w, ty, right, ty + th, lit ? 0xE8FFFFFF : (overBar ? 0xB0FFFFFF : 0x80FFFFFF));
    }
}

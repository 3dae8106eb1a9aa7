package su.fm.finelib.client;

import java.util.HashMap;
import java.util.Map;

/** Полосы прокрутки для нескольких страниц, каждая со своим сдвигом в {@code scroll}.
 *  Полосы собираются заново каждый кадр при рисовании. */
public final class ScrollBars {
    public static final int THIN = 2;
    public static final int WIDE = 3;
    /** Ширина зоны захвата у правой кромки. */
    public static final int GRAB = 5;
    /** Минимальная высота ползунка. */
    public static final int MIN_THUMB = 12;
    private static final long REPEAT_DELAY = 350L;
    private static final long REPEAT_EVERY = 50L;

    /**
     * The map belongs to the caller and is keyed by page. This class writes to it only from page()
     * and drag().
     */
    private final Map<Integer, Integer> scroll;

    private static final class Bar {
        int x, y, h, full, max, thumbY, thumbH;
        /** Полоса подсвечена в этом кадре. */
        boolean hot;
    }

    private final Map<Integer, Bar> bars = new HashMap<Integer, Bar>();
    private int dragPage = -1;
    private int grab;
    /** Страница, которую листают кликом мимо ползунка, или -1. */
    private int pagePage = -1;
    private int pageDir;
    private long pageNext;

    public ScrollBars(Map<Integer, Integer> scroll) {
        this.scroll = scroll;
    }

    /** Начало кадра: отпущенная кнопка сбрасывает захват, удержанная повторяет листание,
     *  пока ползунок не дошёл до курсора. Полосы прошлого кадра очищаются. */
    public void frame(int mouseY, boolean buttonDown) {
        if (!buttonDown) {
            release();
        } else if (pagePage >= 0 && System.currentTimeMillis() >= pageNext) {
            // Repeat paging uses the previous frame's bars, so it must run before bars.clear().
            Bar b = bars.get(pagePage);
            if (b != null && (pageDir < 0 ? mouseY < b.thumbY : mouseY >= b.thumbY + b.thumbH)) {
                page(pagePage, b);
            }
            pageNext = System.currentTimeMillis() + REPEAT_EVERY;
        }
        // Until draw() runs again, press() finds no bar and does nothing, and drag() reports busy
        // without moving.
        bars.clear();
    }

    /** Полоса у правой кромки зоны {@code (x, y, w, h)}; {@code full} — полная высота содержимого,
     *  {@code s} — сдвиг. {@return нарисована ли полоса} */
    public boolean draw(int page, int x, int y, int w, int h, int full, int s, int mouseX, int mouseY) {
        int max = Math.max(0, full - h);
        // Content that fits has no bar, and a drag on this page is dropped.
        if (max <= 0 || h <= 0) {
            if (dragPage == page) dragPage = -1;
            return false;
        }
        Bar b = new Bar();
        b.x = x + w;
        b.y = y;
        b.h = h;
        b.full = full;
        b.max = max;
        // Integer thumb height: for example, h = 100 with full = 400 gives 25, raised to at least
        // MIN_THUMB and capped at h.
        b.thumbH = Math.min(h, Math.max(MIN_THUMB, h * h / Math.max(1, full)));
        // max > 0 is guaranteed here, so the division is safe.
        b.thumbY = y + (h - b.thumbH) * Math.max(0, Math.min(s, max)) / max;
        bars.put(page, b);
        boolean dragged = dragPage == page;
        boolean hot = dragged || pagePage == page || Ui.in(mouseX, mouseY, b.x - GRAB, y, GRAB, h);
        b.hot = hot;
        int w2 = hot ? WIDE : THIN;
        if (hot) Ui.rect(b.x - w2, y, b.x, y + h, 0x24FFFFFF);
        Ui.rect(b.x - w2, b.thumbY, b.x, b.thumbY + b.thumbH, dragged ? 0xFFFFFFFF : hot ? 0xC8FFFFFF : 0x80FFFFFF);
        return true;
    }

    /** Зона захвата полосы: x, y, ширина, высота. */
    public static int[] zone(int x, int y, int w, int h) {
        return new int[]{x + w - GRAB, y, GRAB, h};
    }

    /** Клик по полосе страницы: по ползунку — тянуть, мимо — листать. */
    public void press(int page, int mouseY) {
        Bar b = bars.get(page);
        if (b == null) return;
        if (mouseY >= b.thumbY && mouseY < b.thumbY + b.thumbH) {
            dragPage = page;
            grab = mouseY - b.thumbY; // иначе ползунок прыгнет верхом под курсор
        } else {
            pagePage = page;
            pageDir = mouseY < b.thumbY ? -1 : 1;
            page(page, b);
            pageNext = System.currentTimeMillis() + REPEAT_DELAY;
        }
    }

    /** Листает страницу на высоту полосы без шага и двигает ползунок. */
    private void page(int page, Bar b) {
        // A page is the bar height minus 10, but at least 10. For example, h = 100 gives 90.
        int step = Math.max(10, b.h - 10);
        int s = this.scroll.getOrDefault(page, 0) + pageDir * step;
        this.scroll.put(page, Math.max(0, Math.min(b.max, s)));
        // thumbY is updated immediately, so the next stop check in frame() sees the new position.
        b.thumbY = b.y + (b.h - b.thumbH) * this.scroll.get(page) / b.max;
    }

    /** Тянет ползунок за курсором. {@return занята ли мышь полосой} */
    public boolean drag(int mouseY) {
        // While paging, the mouse still counts as taken by the bar.
        if (dragPage < 0) return pagePage >= 0;
        Bar b = bars.get(dragPage);
        // The dragged page has no bar this frame; the mouse stays captured, but the scroll offset
        // is not changed.
        if (b == null) return true;
        int free = b.h - b.thumbH;
        if (free > 0) {
            // Computed in double and long, then clamped to 0..max before narrowing to int.
            long s = Math.round((mouseY - grab - b.y) * (double) b.max / free);
            this.scroll.put(dragPage, (int) Math.max(0L, Math.min(b.max, s)));
        }
        return true;
    }

    public void release() {
        dragPage = -1;
        pagePage = -1;
    }

    public boolean busy() {
        return dragPage >= 0 || pagePage >= 0;
    }

    /** Состояние полос для отладки, строка на полосу. */
    public void debug(StringBuilder sb) {
        for (Map.Entry<Integer, Bar> e : bars.entrySet()) {
            Bar b = e.getValue();
            sb.append("bar ").append(e.getKey()).append(' ').append(b.x).append(' ').append(b.y).append(' ').append(b.h).append(' ')
                    .append(b.thumbY).append(' ').append(b.thumbH).append(' ').append(this.scroll.getOrDefault(e.getKey(), 0)).append(' ')
                    .append(b.max).append(' ').append(dragPage == e.getKey() ? 1 : 0).append(' ').append(b.hot ? 1 : 0).append('\n');
        }
    }
}

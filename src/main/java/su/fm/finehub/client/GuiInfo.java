package su.fm.finehub.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.lwjgl.opengl.GL11;

/**
 * A plain window of a tab: an icon, a heading, an optional pill and a few
 * paragraphs. Used as a placeholder and when a tab's window did not open.
 */
public class GuiInfo extends HubScreen {

    private final Icon icon;
    private final String heading;
    private final String pill;
    private final String[] paragraphs;
    private BooleanSupplier retry;
    private int ticks;

    GuiInfo(String tabId, String title, Icon icon, String heading, String pill, String...paragraphs) {
        super(tabId, title, 300, 150);
        this.icon = icon;
        this.heading = heading;
        this.pill = pill;
        this.paragraphs = paragraphs;
    }

    /**
     * Every 5 ticks {@code when} is asked; once it is true and this screen is
     * still shown, the tab is switched to again.
     */
    GuiInfo retryWhen(BooleanSupplier when) {
        this.retry = when;
        return this;
    }

    @Override
    public void func_73876_c() {
        // Counts only while a retry is set: the check runs on the 5th, 10th, 15th call, and so on.
        if (retry == null || ++ticks % 5 != 0) {
            return;
        }
        // No switch if the player has already moved to another screen.
        if (retry.getAsBoolean() && Hub.isShown(this)) {
            Tab tab = Tabs.get(tabId);
            // The tab may have been removed since this window opened.
            if (tab != null) {
                Hub.switchTo(tab, true);
            }
        }
    }

    /**
     * The placeholder of the basket tab.
     */
    static GuiInfo basket(Tab tab) {
        return new GuiInfo(tab.id, tab.title(), tab.icon(),
                "Корзина сайта", "скоро",
                "Здесь появятся покупки с сайта shop.example: вещи и монеты.",
                "Их можно будет забрать прямо в игре: выбрать, что взять, и получить в инвентарь.",
                "Раздел в разработке.");
    }

    /**
     * The window of the tab did not open: says so, with the hint or a
     * default one.
     */
    static GuiInfo failed(Tab tab, String hint) {
        return new GuiInfo(tab.id, tab.title(), tab.icon(),
                "Окно не открылось", null,
                "Мод вкладки не ответил: возможно, сервер ещё не прислал данные.",
                hint == null ? "Попробуйте открыть вкладку ещё раз." : hint);
    }

    @Override
    protected void drawBody(int mouseX, int mouseY) {
        int x = px + 12;
        int y = py + 30;
        int textX = x;
        if (icon != null) {
            GL11.glPushMatrix();
            GL11.glTranslatef(x, y, 0);
            GL11.glScalef(2, 2, 1);
            icon.draw(0, 0);
            GL11.glPopMatrix();
            // The icon is drawn at 2x, so the text moves past 32 px plus a 12 px gap; textX
            // becomes px+56.
            textX += 32 + 12;
        }

        // The paragraphs wrap to the width right of the icon
        int textW = px + pw - 12 - textX;
        field_146289_q.func_78261_a(heading, textX, y + 2, 0xFFE8ECEF);
        if (pill != null) {
            int x2 = textX + field_146289_q.func_78256_a(heading) + 6;
            // The pill text gets 4 px of padding on each side, in a box 12 px high.
            int w = field_146289_q.func_78256_a(pill) + 8;

            Draw.rect(x2, y, w, 12, 0x405FD3C8);
            Draw.outline(x2, y, w, 12, 0x905FD3C8);
            field_146289_q.func_78276_b(pill, x2 + 4, y + 2, 0xFF5FD3C8);
        }

        int ly = y + 18;
        for (String p : paragraphs) {
            for (String line : wrap(p, textW)) {
                // Stops 24 px above the bottom to leave room for the hint. The break leaves only
                // the inner loop; later paragraphs hit the same test.
                if (ly > py + ph - 24) {
                    break;
                }
                field_146289_q.func_78276_b(line, textX, ly, 0xFF9AA3AB);
                ly += 10;
            }
            ly += 4;
        }

        String hint = ClientHub.keyName() + " или Esc - закрыть";
        field_146289_q.func_78276_b(hint, px + pw - 10 - field_146289_q.func_78256_a(hint), py + ph - 14, 0xFF6A737C);
    }

    private List<String> wrap(String text, int width) {
        try {
            // At least 40 px. If wrapping throws, the paragraph is drawn unwrapped as one line.
            return field_146289_q.func_78271_c(text, Math.max(40, width));
        } catch (RuntimeException e) {
            List<String> one = new ArrayList<>();
            one.add(text);
            return one;
        }
    }
}

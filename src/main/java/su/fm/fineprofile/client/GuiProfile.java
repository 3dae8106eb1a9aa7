/*
 * Draws the profile screen in two columns. The left card shows the player's face, name, chat
 * prefix line and rank with its remaining time. The right column is a scrollable list of sections
 * and rows sent by the server. The first init sends one profile request. Each frame then reads
 * ProfileClient.profile and shows one of five views: no mod on the server, waiting (or a timeout
 * message after 6 seconds), version mismatch, profile switched off, or the full profile. layout()
 * sets the column bounds that card() and sections() use. Every drawn piece also appends a record
 * to dbg, which goes to debug() at the end of the frame.
 */
package su.fm.fineprofile.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.EnumChatFormatting;

import org.lwjgl.opengl.GL11;

import su.fm.finelib.client.Faces;
import su.fm.fineprofile.net.Proto;

// Профиль: слева - ник и ранг из кабинета сайта со сроком, справа - разделы по порядку с сервера.
// Пока ответа нет - "спрашиваем сервер".
public class GuiProfile extends BaseGui {

    // разметка колонок
    private int lx, lw, rx, rw;

    /**
     * Reused buffer of per-frame debug records. It is cleared at the start of each frame, and
     * spaces inside values become underscores so each record stays split into key/value words.
     */
    private final StringBuilder dbg = new StringBuilder();

    public GuiProfile(GuiScreen parent) {
        super(parent);
    }

    @Override
    public void func_73866_w_() {
        // Minecraft calls init again on every resize, so the openedAt check keeps the request to
        // one per screen instance. The same timestamp drives the 6-second timeout message.
        super.func_73866_w_();
        // профиль запрашиваем один раз при первом открытии
        if (openedAt == 0) {
            openedAt = System.currentTimeMillis();
            ProfileClient.askProfile();
        }
    }

    @Override
    protected void layout() {
        super.layout();
        lx = x0 + 4;
        // The left column takes two fifths of the panel width, clamped to 140..180. For example,
        // w=300 gives 120, which is raised to 140; w=500 gives 200, which is cut to 180. The right
        // column gets whatever is left between the 4px margins.
        lw = Math.max(140, Math.min(180, w * 2 / 5));
        rx = lx + lw + 4;
        rw = x0 + w - 4 - rx;
    }

    @Override
    protected boolean ownKey(int key) {
        // An unbound key has code 0, so the binding is checked first; otherwise key code 0 would
        // count as this screen's key.
        return ClientProxy.PROFILE.func_151463_i() != 0 && key == ClientProxy.PROFILE.func_151463_i();
    }

    private static List<String> help() {
        List<String> out = new ArrayList<>();
        out.add("\u00a7lПрофиль");
        out.add("Ранг из личного кабинета сайта: до какого времени он действует и сколько осталось (часы идут сами). За несколько дней до конца придёт напоминание. Продлить - кнопкой внизу карточки (сайт).");
        out.add("Справа - онлайн на этом сервере за 24 часа, 7 и 30 дней, на этом вайпе и за всё время, на всех серверах; фаники и деньги ЛК, команда и её приват, дневные лимиты. Наведите на строку - подсказка.");
        out.add("\u00a77Данные сайта обновляются не чаще раза в минуту.");
        return out;
    }

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        begin(mx, my);
        dbg.setLength(0);
        header(Ui.PERSON, "Профиль", help());

        ProfileState s = ProfileClient.profile;
        if (!ProfileClient.serverHas) {
            wrap("На этом сервере нет FineProfile.", x0 + 10, by + 8, w - 20, 0xff8a8a96);
            dbg.append("view none\n");
        } else if (s == null) {
            // The timeout is measured from the first open, not from the last request, so it shows
            // 6 seconds after openedAt whatever happened in between.
            String t = System.currentTimeMillis() - openedAt > 6000
                ? "Сервер не ответил. Попробуйте открыть окно ещё раз."
                : "Спрашиваем сервер...";
            wrap(t, x0 + 10, by + 8, w - 20, 0xff8a8a96);
            dbg.append("view waiting\n");
        } else if (s.version != Proto.VERSION) {
            wrap("На сервере другая версия FineProfile: обновите клиент через лаунчер.", x0 + 10, by + 8, w - 20, 0xff8a8a96);
            dbg.append("view version\n");
        } else if (!s.on()) {
            wrap(s.note.isEmpty() ? "Профиль выключен." : s.note, x0 + 10, by + 8, w - 20, 0xff8a8a96);
            dbg.append("view off\n");
        } else {
            card(s);
            sections(s);
        }
        end();
        debug("profile", dbg);
    }

    // цвет срока: зелёный - норм, жёлтый - скоро конец, красный - вышел
    private int rankColor(ProfileState s, long left) {
        // For an active rank, danger is checked before warn, so with danger below warn the colour
        // runs red up to danger, yellow up to warn, and green above that.
        if (s.rankState == Proto.R_ACTIVE)
            return left <= s.danger ? 0xffff8a7a : left <= s.warn ? 0xffffc83d : 0xff7fe0a0;
        // Outside R_ACTIVE: R_EXPIRED is red, R_UNKNOWN is yellow, and any other state is green.
        return s.rankState == Proto.R_EXPIRED ? 0xffff8a7a
            : s.rankState == Proto.R_UNKNOWN ? 0xffffc83d : 0xff7fe0a0;
    }

    // --- левая колонка: ник, ранг со сроком, ссылка на сайт ---

    private void card(ProfileState s) {
        int ch = bb - by;
        Ui.rect(lx, by, lx + lw, bb, 0xff18181f);
        Ui.frame(lx, by, lx + lw, bb, 0xff24242c);

        // голова и ник
        int fs = Math.min(ClientConfig.faceSize, 40);
        // The background square is one pixel larger than the face on every side, and the face size
        // is capped at 40.
        Ui.rect(lx + 7, by + 7, lx + 9 + fs, by + 9 + fs, 0xff30303a);
        Faces.draw(s.me, lx + 8, by + 8, fs);
        // Text starts 6px right of the face, and tw is the remaining width to the card's inner
        // edge, so both the name and the prefix line are trimmed to it.
        int tx = lx + 8 + fs + 6;
        int tw = lx + lw - 6 - tx;
        field_146289_q.func_78261_a(Ui.trim(field_146289_q, s.me, tw), tx, by + 10, 0xffffffff);
        // строка чата: префикс и ник
        String chat = s.prefixLine.isEmpty() ? "" : s.prefixLine + s.me;
        if (!chat.isEmpty()) {
            field_146289_q.func_78276_b(Ui.trim(field_146289_q, chat, tw), tx, by + 22, 0xffd8d8de);
            if (hover(tx, by + 20, tw, 11)) hint("Так вас видят в чате.");
        }
        dbg.append("card me ").append(s.me).append(" prefix ").append(strip(chat).replace(' ', '_')).append('\n');

        int y = by + 8 + fs + 7;
        Ui.rect(lx + 6, y, lx + lw - 6, y + 1, 0xff26262e);
        y += 6;

        // ранг со сроком
        int rankTop = y;
        field_146289_q.func_78276_b("Ранг", lx + 8, y, 0xff8a8a96);
        y += 11;
        // Server time is used so the countdown matches the server's rankEnd; left goes negative
        // once the rank has expired.
        long now = s.serverTime();
        long left = s.rankEnd - now;
        int color = rankColor(s, left);
        String countdown = "";
        if (s.rankState == Proto.R_NONE) {
            // ранга нет
            field_146289_q.func_78276_b("нет", lx + 8, y + 2, 0xffd8d8de);
            y += 16;
            y += wrap("\u00a77Купить ранг можно в личном кабинете на сайте.", lx + 8, y, lw - 16, 0xff8a8a96);
        } else {
            String name = s.rankName;
            // The badge is drawn only if the name still has visible text after formatting codes
            // are stripped. Its width is the name width plus 10, capped to the inner width, with a
            // 2px rank-coloured strip on its left.
            if (!strip(name).trim().isEmpty()) {
                int nw = field_146289_q.func_78256_a(name);
                Ui.rect(lx + 8, y, lx + 8 + Math.min(lw - 16, nw + 10), y + 13, 0xff22222b);
                Ui.rect(lx + 8, y, lx + 10, y + 13, color);
                field_146289_q.func_78261_a(Ui.trim(field_146289_q, name, lw - 22), lx + 13, y + 3, 0xffffffff);
                y += 17;
            }
            if (!s.until.isEmpty()) {
                y += wrap(s.until, lx + 8, y, lw - 16, 0xff8a8a96) + 2;
            }
            switch (s.rankState) {
                case Proto.R_ACTIVE: countdown = Ui.countdown(left); break;
                case Proto.R_EXPIRED: countdown = "время вышло"; break;
                case Proto.R_FOREVER: countdown = "навсегда"; break;
                case Proto.R_GROUP: countdown = "без срока"; break;
                default: countdown = "";
            }
            if (!countdown.isEmpty()) {
                GL11.glPushMatrix();
                GL11.glTranslatef(lx + 8, y, 0);
                // The countdown is drawn at 1.5x only if the scaled width fits. For example, 80px
                // becomes 120px and fits when lw is 160 (inner width 144). Translating before
                // scaling makes the text grow from its top-left corner; push/pop restores the
                // matrix.
                float k = field_146289_q.func_78256_a(countdown) * 1.5f <= lw - 16 ? 1.5f : 1.0f;
                GL11.glScalef(k, k, 1);
                field_146289_q.func_78261_a(countdown, 0, 0, color);
                GL11.glPopMatrix();
                // The y step follows the scale: 18px at 1.5x and 13px at 1x.
                y += (int) (10 * k) + 3;
            }
            if (s.rankState == Proto.R_ACTIVE && s.bar > 0) {
                // Share of the bar period still left, clamped to 0..1. For example, left = bar/10
                // gives a 10% fill, and the fill never drops below 1px.
                float f = Math.max(0, Math.min(1f, left / (float) s.bar));
                int bw = lw - 16;
                Ui.rect(lx + 8, y, lx + 8 + bw, y + 3, 0xff2a2a33);
                Ui.rect(lx + 8, y, lx + 8 + Math.max(1, (int) (bw * f)), y + 3, color);
                y += 7;
            }
            if (s.rankState == Proto.R_ACTIVE && left <= s.warn) {
                y += wrap("Скоро закончится: продлите в кабинете.", lx + 8, y, lw - 16, 0xffffc83d);
            } else if (s.rankState == Proto.R_EXPIRED) {
                y += wrap("Кабинет снимет ранг в начале часа.", lx + 8, y, lw - 16, 0xffff8a7a);
            }
        }
        // The hint area runs from the rank label down to the final y, so it has to be tested after
        // the whole rank block is laid out.
        if (hover(lx + 4, rankTop, lw - 8, y - rankTop)) hint(s.rankHint);
        // The colour name is recovered by comparing against the exact values rankColor returns.
        dbg.append("rank state ").append(s.rankState).append(" name ").append(strip(s.rankName).replace(' ', '_'))
            .append(" until ").append(s.until.replace(' ', '_')).append(" countdown ")
            .append(countdown.replace(' ', '_')).append(" color ")
            .append(color == 0xffff8a7a ? "bad" : color == 0xffffc83d ? "warn" : "good").append(" left ")
            .append(left / 1000).append('\n');

        // ссылка на сайт
        if (!s.url.isEmpty()) {
            // Only an active or an expired rank can be renewed.
            boolean has = s.rankState == Proto.R_ACTIVE || s.rankState == Proto.R_EXPIRED;
            // The button sits 20px above the card bottom. The lambda captures this frame's state,
            // so a click opens the URL that was on screen.
            button("site", lx + 8, bb - 20, lw - 16, 14,
                has ? "Продлить на сайте" : "Ранги на сайте", true,
                () -> openLink(s.url), 0xff5aa8ff);
            if (hover(lx + 8, bb - 20, lw - 16, 14)) hint("Личный кабинет: " + s.url);
        }
    }

    // --- правая секция: заметка и разделы с сервера ---

    private void sections(ProfileState s) {
        Ui.rect(rx, by, rx + rw, bb, 0xff18181f);
        Ui.frame(rx, by, rx + rw, bb, 0xff24242c);
        // The callback receives the scrolled top y and returns the content height (y - top + 2),
        // which scrolled() uses for its range.
        scrolled(1, rx + 1, by + 1, rw - 2, bb - by - 2, top -> {
            int y = top + 4;
            // заметка - плашка над разделами
            if (!s.note.isEmpty()) {
                @SuppressWarnings("unchecked")
                List<String> lines = field_146289_q.func_78271_c(s.note, rw - 24);
                // Each wrapped note line is 10px tall, plus 6px of padding; for example, 3 lines
                // give a 36px banner.
                int mh = lines.size() * 10 + 6;
                Ui.rect(rx + 6, y, rx + rw - 6, y + mh, 0xff2a2618);
                Ui.rect(rx + 6, y, rx + 8, y + mh, 0xffffc83d);
                int ty = y + 3;
                for (Object o : lines) {
                    field_146289_q.func_78276_b((String) o, rx + 12, ty, 0xffffc83d);
                    ty += 10;
                }
                y += mh + 6;
                dbg.append("note ").append(s.note.replace(' ', '_')).append('\n');
            }
            // Each section header takes 15px including its underline, then its rows stack, then
            // 5px of gap.
            for (ProfileState.Section sec : s.sections) {
                Ui.icon(Ui.sectionIcon(sec.icon), rx + 8, y + 1, 0xff5aa8ff);
                field_146289_q.func_78261_a(sec.title, rx + 19, y, 0xffffffff);
                Ui.rect(rx + 6, y + 11, rx + rw - 6, y + 12, 0xff26262e);
                y += 15;
                // row() returns the next free y, so rows of different heights stack without gaps.
                for (ProfileState.Row r : sec.rows) y = row(s, sec, r, y);
                y += 5;
            }
            return y - top + 2;
        });
    }

    // одна строка: подпись слева, значение справа. bar - полоса снизу.
    private int row(ProfileState s, ProfileState.Section sec, ProfileState.Row r, int y) {
        int x = rx + 10;
        int right = rx + rw - 10;
        int width = right - x;

        // заметка раздела - текст во всю ширину строки
        if (r.kind == Proto.K_NOTE) {
            // Note rows have no label, hover or fixed height; they take the wrapped text height
            // plus 2.
            int hgt = wrap(r.value, x, y, width, 0xffd8d8de);
            dbg.append("row ").append(sec.id).append(" note = ").append(strip(r.value).replace(' ', '_')).append('\n');
            return y + hgt + 2;
        }
        // Bar rows are taller to fit the progress strip at y+10..y+12.
        int rowH = r.kind == Proto.K_BAR ? 15 : 12;

        // The hover area and its translucent highlight stop 16px before the right edge of the
        // column.
        if (hover(rx + 6, y - 1, rw - 8 - 8, rowH)) {
            Ui.rect(rx + 6, y - 1, rx + rw - 2 - 8, y - 1 + rowH, 0x10ffffff);
            hint(r.hint);
        }
        // The label gets at most half the width; the value gets what remains after the label and
        // an 8px gap.
        String label = Ui.trim(field_146289_q, r.label, width / 2);
        field_146289_q.func_78276_b(label, x, y, 0xff8a8a96);
        int lwid = field_146289_q.func_78256_a(label) + 8;
        int vc = 0xffd8d8de;
        String value;
        switch (r.kind) {
            case Proto.K_DURATION:
                value = Ui.hours(r.a); break;
            case Proto.K_DURATION_LIVE:
                // Live durations add s.elapsedSeconds() to the stored a, so the shown hours move
                // between server updates.
                value = Ui.hours(r.a + s.elapsedSeconds()); break;
            case Proto.K_BAR:
                // With b>0 the value is shown as "a / b". A negative b means no limit, and zero
                // shows just a. The colour is red at or over the limit and yellow from 75%: a=6,
                // b=8 gives 24 ≥ 24, so yellow; a=5 gives 20, so the default colour.
                value = r.b > 0 ? r.a + " / " + r.b : r.b < 0 ? r.a + " (без лимита)" : String.valueOf(r.a);
                if (r.b > 0) vc = r.a >= r.b ? 0xffff8a7a : r.a * 4 >= r.b * 3 ? 0xffffc83d : 0xffd8d8de;
                break;
            case Proto.K_COUNTDOWN: {
                // r.a holds a target time compared against server time, the same way as the rank
                // countdown.
                long sl = r.a - s.serverTime();
                value = Ui.countdown(sl);
                break;
            }
            default: value = r.value;
        }

        if (r.kind == Proto.K_COIN) {
            // деньги: с монетой, если она есть, иначе со словом валюты из данных
            boolean coin = Ui.hasCoin();
            // With a coin icon, 12px are reserved left of the amount for it; without one, the
            // currency word from the state is added instead.
            String amount = coin ? value : value + " " + s.moneyWord;
            String t = Ui.trim(field_146289_q, amount, width - lwid - (coin ? 12 : 0));
            int tw = field_146289_q.func_78256_a(t);
            field_146289_q.func_78276_b(t, right - tw, y, 0xffffd86b);
            if (coin) Ui.coin(right - tw - 12, y - 1, 10);
            // The debug record takes the amount with its currency word, not the bare value.
            value = amount;
        } else {
            String t = Ui.trim(field_146289_q, value, width - lwid);
            int tw = field_146289_q.func_78256_a(t);
            field_146289_q.func_78276_b(t, right - tw, y, vc);
            // у часов онлайна - пояснение слева от значения, если влезает
            if ((r.kind == Proto.K_DURATION || r.kind == Proto.K_DURATION_LIVE) && !r.value.isEmpty()) {
                String pre = r.value;
                int pw = field_146289_q.func_78256_a(pre);
                // The gray explanation is drawn only if it would not run into the label area, but
                // the debug value always includes it.
                if (right - tw - 6 - pw >= x + lwid)
                    field_146289_q.func_78276_b(pre, right - tw - 6 - pw, y, 0xff60606a);
                value = value + " (" + pre + ")";
            }
            // b == 1: в a цвет, рисуем квадратик перед значением
            if (r.kind == Proto.K_TEXT && r.b == 1)
                Ui.rect(right - tw - 10, y, right - tw - 3, y + 7, 0xff000000 | (int) r.a);
        }
        if (r.kind == Proto.K_BAR && r.b > 0) {
            // The fill ratio is capped at 1 for values over the limit. For example, a=3, b=10 and
            // width 200 give 60px. A positive a always shows at least 1px, and the default value
            // colour is swapped for green.
            float f = Math.min(1f, r.a / (float) r.b);
            Ui.rect(x, y + 10, right, y + 12, 0xff2a2a33);
            Ui.rect(x, y + 10, x + Math.max(r.a > 0 ? 1 : 0, (int) (width * f)), y + 12,
                vc == 0xffd8d8de ? 0xff7fe0a0 : vc);
        }
        dbg.append("row ").append(sec.id).append(' ').append(r.label.replace(' ', '_'))
            .append(" = ").append(strip(value).replace(' ', '_')).append('\n');
        // Bar rows return 15px and other rows 12px, matching the hover height used above.
        return y + rowH;
    }

    private static String strip(String s) {
        // A null result becomes an empty string, so callers can chain replace() and trim() without
        // a null check.
        String t = EnumChatFormatting.func_110646_a(s);
        return t == null ? "" : t;
    }
}

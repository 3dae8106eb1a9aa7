package su.fm.fineclaims.client;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiScreen;

public class GuiClaims extends GuiScreen {

    private final List<String> tooltip = new ArrayList<String>();

    private int donateCount;

    /** Отправка тега. Платный тег - через подтверждение с ценой; на серверах до 0.6 - обычная смена тега. */
    private void tagSubmit(final String td) {
        TeamData t = Net.team;
        // Servers without v6 get the plain tag action with no price.
        if (!t.eco.v6) {
            Net.teamAction(0x11, td);
        } else {
            // The price is captured here, so the confirmed request carries the same price that was
            // shown.
            final String price = t.eco.tagPrice;
            if (price(price).signum() > 0) {
                ask("Тег команды", "Вы уверены, что хотите открыть тег команды за "
                    + coins(t.eco, price) + " и поставить ["
                    + Emojis.text(field_146289_q, td)
                    + "§r]? Тег открывается один раз (до вайпа), потом меняется бесплатно.",
                    "Открыть", new Runnable() { public void run() {
                        Net.teamActionPaid(0x13, price, td);
                    } });
            } else {
                // A free tag still goes through the paid action, with price "0".
                Net.teamActionPaid(0x13, "0", td);
            }
        }
    }

    // --- ряды экономики ---

    /** Заголовок со значком «?»: при наведении на значок строки показываются подсказкой. */
    private void headerHint(String name, int x, int y, String text, String... lines) {
        field_146289_q.func_78261_a(text, x, y, 0xFFFFFFFF);
        final int hx = x + field_146289_q.func_78256_a(text) + 4, hy = y - 1;
        boolean hover = hover(hx, hy, 10, 10);
        Ui.rect(hx, hy, hx + 10, hy + 10, hover ? 0xFF3A5F8A : 0xFF26323F);
        Ui.frame(hx, hy, hx + 10, hy + 10, hover ? 0xFFFFFFFF : 0xFF5AA8FF);
        field_146289_q.func_78276_b("?", hx + 3, hy + 1, 0xFFFFFFFF);
        // Registers the badge as a hover zone with a no-op click.
        zone(name, hx, hy, 10, 10, new Runnable() { public void run() {} });
        // Null lines are skipped, so optional lines such as the per-area rule can be passed as
        // null. Each line wraps at 220 px.
        if (hover) for (String line : lines) if (line != null)
            for (Object s : field_146289_q.func_78271_c(line, 220)) tooltip.add((String) s);
    }

    /** Строка таблицы лимитов: подпись, чанки, участки. Возвращает следующий y. */
    private int limitRow(int x, int yy, int w, String label, String chunks, String areas, int color) {
        field_146289_q.func_78276_b(label, x + 8, yy, color);
        int cw = field_146289_q.func_78256_a(chunks);
        // Chunks are right-aligned to end 66 px before the right edge. Areas end 10 px before it.
        field_146289_q.func_78276_b(chunks, x + w - 66 - cw, yy, color);
        int aw = field_146289_q.func_78256_a(areas);
        field_146289_q.func_78276_b(areas, x + w - 10 - aw, yy, color);
        return yy + 10;
    }

    /**
     * Wraps text to w - 14 px and draws 9 px per line. Returns the y below the last line.
     */
    private int note(int x, int yy, int w, String text, int color) {
        for (Object l : field_146289_q.func_78271_c(text, w - 14)) {
            field_146289_q.func_78276_b((String) l, x + 6, yy, color);
            yy += 9;
        }
        return yy;
    }

    // --- экономика ---

    private void drawEco(int x, final int top, final int w, final int bottom) {
        final TeamData t = Net.team;
        final TeamData.Eco e = t.eco;
        if (!e.v6) {
            // Older servers get only this note and no rows.
            note(x, top, w, "§7На сервере FineClaims до 0.6: покупок нет.", 0xFF8A8A96);
            return;
        }
        // список прокручивается, уведомления - под ним
        int listBottom = bottom - 24;
        scrolled(7, x + 2, top, w - 4, listBottom - top, py -> {
        int yy = py;
        // лимиты - таблицей: откуда / чанки / участки
        int tc = e.baseChunks + e.donateChunks + e.coinBonus;
        int ta = e.baseAreas + e.donateAreas + e.coinAreas;
        field_146289_q.func_78261_a("Лимит: " + chunks(tc) + ", участков " + ta, x + 6, yy, 0xFFFFFFFF); yy += 11;
        yy = limitRow(x, yy, w, "§8откуда", "§8чанки", "§8участки", 0xFF60606A);
        yy = limitRow(x, yy, w, "Ранг " + t.tier, String.valueOf(e.baseChunks), String.valueOf(e.baseAreas), 0xFFD8D8DE);
        yy = limitRow(x, yy, w, "За Файны", "+" + e.donateChunks, "+" + e.donateAreas, e.donateChunks > 0 ? 0xFF7FE0A0 : 0xFF8A8A96);
        yy = limitRow(x, yy, w, "За фаники", "+" + e.coinBonus, "+" + e.coinAreas, e.coinBonus > 0 ? 0xFF7FE0A0 : 0xFF8A8A96);
        yy += 2;
        if (!t.solo) yy = note(x, yy, w, "§7Купленные чанки - главы " + e.owner + ": работают в команде, пока он глава.", 0xFF8A8A96);
        if (e.idleDonate + e.idleCoins > 0) yy = note(x, yy, w,
            "§eУ вас есть купленные чанки (+" + (e.idleDonate + e.idleCoins) + "): они работают, только когда вы глава команды.", 0xFFFFC83D);
        yy += 3;
        field_146289_q.func_78276_b("Действуют:", x + 6, yy, 0xFF8A8A96); yy += 10;
        if (e.buys.isEmpty()) { field_146289_q.func_78276_b("§8покупок нет", x + 8, yy, 0xFF60606A); yy += 10; }
        for (TeamData.Eco.Buy b : e.buys) {
            yy = note(x + 2, yy, w - 2, "§f+" + b.chunks + (b.donate ? " за Файны" : " за фаники")
                + "§7 до " + date(b.until), 0xFFD8D8DE) + 1;
        }
        yy += 4;
        Ui.rect(x + 6, yy, x + w - 8, yy + 1, 0xFF34343F); yy += 4;

        // --- купленные чанки (Файны) ---
        BigDecimal unit = price(e.donatePrice);
        headerHint("eco-donate-help", x + 6, yy, "§6Чанки за Файны",
            "§6Чанки за Файны",
            "§f" + nice(unit) + " " + e.currency + "§7 за чанк",
            "§7от §f" + e.donateMin + "§7 за раз, до §f" + e.donateMax + "§7 одновременно",
            "§7действуют §f" + e.donateDays + " дн.§7 с покупки",
            e.donatePerArea > 0 ? "§7каждые §f" + e.donatePerArea + "§7 дают §f+1 участок" : null,
            "§7Чанки привязаны к главе команды и работают, пока он глава.");
        yy += 13;
        if (!e.donateOn()) {
            yy = note(x, yy, w, "§8Сейчас выключено" + (e.staffOff() ? " персоналом." : "."), 0xFF60606A);
        } else if (!e.leader()) {
            yy = note(x, yy, w, "§7Покупает глава команды: " + e.owner + ".", 0xFF8A8A96);
        } else {
            // State 2 shows the amount. A state other than 1 with a recorded balanceAt reads as a
            // failure. Anything else shows a placeholder.
            String bal = e.donateState == 2
                ? nice(price(e.donate)) + " " + e.currency
                : (e.donateState != 1 && e.balanceAt != 0 ? "не удалось узнать" : "...");
            field_146289_q.func_78276_b("На сайте: §f" + bal, x + 6, yy, 0xFF8A8A96); yy += 11;
            int left = e.donateMax - e.activeDonate();
            // до лимита осталось меньше минимальной покупки - покупать нечего
            if (left < e.donateMin) {
                yy = note(x, yy, w, "§7Уже " + e.activeDonate() + " из " + e.donateMax
                    + ": новые - когда закончится одна из покупок.", 0xFF8A8A96);
            } else {
            // Clamps the counter to [donateMin, left]. An unset counter (0) starts at donateMin.
            // For example, with min 5, max 40 and 30 active, left is 10: a count of 0 becomes 5
            // and a count of 12 becomes 10.
            donateCount = Math.max(e.donateMin, Math.min(left, donateCount > 0 ? donateCount : e.donateMin));
            // с Shift счётчик меняется на 8
            final int step = func_146272_n() ? 8 : 1;
            chip("donate-less", x + 6, yy, 14, "-", 0xFF5AA8FF, new Runnable() { public void run() {
                donateCount = Math.max(e.donateMin, donateCount - step);
            } });
            String num = String.valueOf(donateCount);
            field_146289_q.func_78276_b(num, x + 31 - field_146289_q.func_78256_a(num) / 2, yy + 1, 0xFFFFFFFF);
            chip("donate-more", x + 42, yy, 14, "+", 0xFF5AA8FF, new Runnable() { public void run() {
                // The upper bound is recomputed on click from the current active purchases.
                donateCount = Math.min(e.donateMax - e.activeDonate(), donateCount + step);
            } });
            final BigDecimal price = unit.multiply(BigDecimal.valueOf(donateCount));
            // сколько участков добавит эта покупка
            int plusA = e.donatePerArea > 0
                ? (e.activeDonate() + donateCount) / e.donatePerArea - e.activeDonate() / e.donatePerArea : 0;
            field_146289_q.func_78276_b("= " + nice(price) + " " + e.currency
                + (plusA > 0 ? "§7, +" + plusA + " уч." : ""), x + 62, yy + 1, 0xFFD8D8DE);
            // The 50 px zone covers both chips and the counter between them.
            if (hover(x + 6, yy, 50, 10)) tooltip.add("§7Shift + клик - по 8");
            yy += 14;
            // The balance is compared only when it is known (state 2). Otherwise the button stays
            // enabled.
            boolean enough = e.donateState != 2 || price(e.donate).compareTo(price) >= 0;
            // Snapshots the count and price as drawn, so the confirmed request sends what the
            // dialog showed. toPlainString avoids exponent form, and stripTrailingZeros turns
            // "12.50" into "12.5".
            final int count = donateCount; final String priceStr = price.stripTrailingZeros().toPlainString();
            // до какого числа будут действовать чанки - для подтверждения
            final long until = System.currentTimeMillis() + e.donateDays * 86_400_000L;
            button("buy-donate", x + 6, yy, w - 12, 13, enough
                ? "Купить " + chunks(count) + " за " + nice(price) + " " + e.currency
                : "Не хватает Файнов", enough, new Runnable() { public void run() {
                ask("Покупка чанков", "Вы уверены, что хотите приобрести " + chunks(count)
                    + " за " + nice(price) + " " + e.currency + "? Они будут действовать "
                    + e.donateDays + " дн., до " + date(until)
                    + ". Чанки привязаны к вам и работают в команде, пока вы её глава.",
                    "Купить", new Runnable() { public void run() { Net.ecoBuy(true, count, priceStr); } });
            } });
            yy += 16;
            }
        }

        // --- пакет за фаники ---
        yy += 3;
        Ui.rect(x + 6, yy, x + w - 8, yy + 1, 0xFF34343F); yy += 4;
        headerHint("eco-coins-help", x + 6, yy, "§6Чанки за фаники",
            "§6Чанки за фаники",
            "§7Пакет: §f+" + chunks(e.coinChunks) + "§7 на §f" + e.coinDays + " дн.",
            "§7цена: §f" + coins(e, e.coinPrice),
            e.coinPerArea > 0 ? "§7каждые §f" + e.coinPerArea + "§7 дают §f+1 участок" : null,
            "§7Один пакет за раз.");
        yy += 13;
        if (!e.coinsOn()) {
            yy = note(x, yy, w, "§8Сейчас выключено.", 0xFF60606A);
        } else if (!e.leader()) {
            yy = note(x, yy, w, "§7Покупает глава команды: " + e.owner + ".", 0xFF8A8A96);
        } else {
            if (!e.coins.isEmpty()) {
                field_146289_q.func_78276_b("У вас: §f" + coins(e, e.coins), x + 6, yy, 0xFF8A8A96);
                yy += 11;
            }
            // новый пакет - только если с ним не превышен лимит coinMax
            final long until = e.coinsUntil();
            int active = 0;
            // Counts only coin purchases that have not yet expired. Donate purchases have their
            // own limit.
            for (TeamData.Eco.Buy b : e.buys) if (!b.donate && b.until > System.currentTimeMillis()) active += b.chunks;
            // A package is offered only if it fits under coinMax together with the live coin
            // chunks.
            if (active + e.coinChunks > e.coinMax) {
                yy = note(x, yy, w, "§7Пакет действует до " + date(until) + ": следующий - после него.", 0xFF8A8A96);
            } else {
            // пустой баланс фаников не считается нехваткой
            final boolean enough = e.coins.isEmpty() || price(e.coins).compareTo(price(e.coinPrice)) >= 0;
            final String price = e.coinPrice;
            final int cc = e.coinChunks;
            // The expiry date is computed when the dialog is drawn, not when the purchase is made.
            final long furthest = System.currentTimeMillis() + e.coinDays * 86_400_000L;
            button("buy-coins", x + 6, yy, w - 12, 13, enough
                ? "Купить пакет за " + coins(e, price)
                : "Не хватает фаников", enough, new Runnable() { public void run() {
                ask("Покупка чанков", "Вы уверены, что хотите приобрести пакет: +" + chunks(cc)
                    + " на " + e.coinDays + " дн. (до " + date(furthest) + ") за "
                    + coins(e, price) + "?", "Купить", new Runnable() { public void run() {
                    Net.ecoBuy(false, cc, price);
                } });
            } });
            yy += 16;
            }
        }

        // Returns the content height so the scroll area knows how far it can scroll.
        return yy - py + 2;
        });

        // уведомления - под списком
        message(x, listBottom + 2, w, bottom);
    }

}

/*
 * Shows an options screen where the team HUD panel can be dragged, resized and switched on or off,
 * along with related map, world-head and voice options. Each drawing call clears the zones and
 * tooltip lists, draws the panel, then lays out rows that each add a clickable zone of {x, y, w,
 * h, action, name}. The click handler walks the zones left by the latest drawing call and runs the
 * first hit; if nothing is hit, a click over the panel starts a drag. Drag state is updated while
 * drawing and saved through ClientConfig.setHudPlace on release or close; the mouse wheel over the
 * panel changes its scale.
 */
package su.fm.fineclaims.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Mouse;

/**
 * Окно опций панели HUD и тиммейтов на карте.
 */
public final class GuiPartyHud extends GuiScreen {

    private final GuiScreen parent;
    /**
     * Each entry is {x, y, w, h, Runnable, name}. The click handler scans entries in insertion
     * order and stops at the first match, so zones added earlier win where they overlap.
     */
    private final List<Object[]> zones = new ArrayList<>();
    private boolean dragging;
    /**
     * Grab offset is the cursor position inside the panel at press time, so the panel keeps its
     * offset under the cursor instead of jumping its corner to it.
     */
    private float grabX;
    private float grabY;

    public GuiPartyHud(final GuiScreen parent) { this.parent = parent; }

    /**
     * Состав в окне, в реальном или выдуманном для наглядности.
     */
    private List<PartyHud.Row> rows() {
        List<PartyHud.Row> live = PartyHud.rows();
        // With nobody online the sample rows still give the panel a size, so it can be seen,
        // hovered and dragged.
        return live.isEmpty() ? PartyHud.preview() : live;
    }

    @Override
    public void func_73863_a(final int mx, final int my, final float partial) {
        // Both lists are rebuilt on every call, so rows that vanish (for example voice toggles
        // when Voice.present() turns false) leave no stale clickable zones.
        this.zones.clear();
        this.tooltip.clear();
        Ui.rect(0, 0, this.field_146294_l, this.field_146295_m, 0x50000000);

        List<PartyHud.Row> rows = rows();
        if (this.dragging) {
            if (Mouse.isButtonDown(0)) {
                // hudX and hudY are fractions 0..1 of the space left beside the panel; Math.max(1,
                // …) avoids dividing by zero when the panel fills the screen. Example: width 400,
                // panel 100 gives freeW 300; mouse 250 with grabX 40 gives 210 / 300 = 0.7.
                float freeW = Math.max(1, this.field_146294_l - PartyHud.scaledW());
                float freeH = Math.max(1, this.field_146295_m - PartyHud.scaledH(rows.size()));
                ClientConfig.hudX = clamp((mx - this.grabX) / freeW);
                ClientConfig.hudY = clamp((my - this.grabY) / freeH);
            } else {
                this.dragging = false;
                ClientConfig.setHudPlace(ClientConfig.hudX, ClientConfig.hudY, ClientConfig.hudScale);
            }
        }
        // Drawn after the position update so the panel follows the cursor within the same frame.
        PartyHud.draw(rows, this.field_146294_l, this.field_146295_m, 1f);

        // Ловишь мышью, хватай, тяни
        float x0 = PartyHud.left(this.field_146294_l);
        float y0 = PartyHud.top(this.field_146295_m, rows.size());
        boolean over = mx >= x0 && my >= y0
                && mx < x0 + PartyHud.scaledW()
                && my < y0 + PartyHud.scaledH(rows.size());
        // The frame sits one pixel outside the panel: yellow while dragging, white on hover, dim
        // otherwise.
        Ui.frame((int) x0 - 1, (int) y0 - 1, (int) Math.ceil(x0 + PartyHud.scaledW()) + 1,
                (int) Math.ceil(y0 + PartyHud.scaledH(rows.size())) + 1,
                this.dragging ? 0xFFFFC83D : over ? 0xFFFFFFFF : 0x90FFFFFF);

        boolean pv = Voice.present();
        // Width is at least 200 and at most the screen width minus 20; with voice present it grows
        // to fit the longest label plus 22 for the checkbox offset and margin.
        int w = Math.max(200, Math.min(this.field_146294_l - 20,
                (pv ? this.field_146289_q.func_78256_a(VOICE_AUTO) : 0) + 22));
        int x = (this.field_146294_l - w) / 2;
        int toggleCount = pv ? 5 : 3;
        // Mirrors the vertical steps taken below (title, 16 per toggle, 18 after the distance
        // button, 17 + 17 + 20 around the steppers, bottom buttons); e.g. with 3 toggles h = 22 +
        // 48 + 18 + 51 + 22 = 161. Changing a row spacing means changing this sum too.
        int h = 22 + toggleCount * 16 + 18 + 51 + 22;
        // Kept at least 2 so the title stays on screen when the box is taller than the screen.
        int top = Math.max(2, (this.field_146295_m - h) / 2);
        int y = top + 20;

        Ui.rect(x - 6, top, x + w + 6, top + h, 0xF0141419);
        Ui.frame(x - 6, top, x + w + 6, top + h, 0xFF34343F);
        String title = "Команда на экране";
        this.field_146289_q.func_78261_a(title, (this.field_146294_l - this.field_146289_q.func_78256_a(title)) / 2, top + 6, 0xFFFFFFFF);

        // Справка: мышью проехали и прочитали
        int hx = x + w - 11;
        boolean hov = Ui.in(mx, my, hx, top + 4, 11, 11);
        Ui.rect(hx, top + 4, hx + 11, top + 15, hov ? 0xFF3A5F8A : 0xFF26323F);
        Ui.frame(hx, top + 4, hx + 11, top + 15, hov ? 0xFFFFFFFF : 0xFF5AA8FF);
        this.field_146289_q.func_78276_b("?", hx + 3, top + 6, 0xFFFFFFFF);
        // The empty action makes a click on "?" land in a zone, so it plays the click sound and
        // returns instead of starting a panel drag.
        this.zones.add(new Object[] {hx, top + 4, 11, 11, (Runnable) () -> {}, "help"});
        if (hov) for (String line : help()) this.tooltip.addAll(this.field_146289_q.func_78271_c(line, 260));

        toggle("hud", x, y, w, "Панель команды", ClientConfig.hud, () -> ClientConfig.setHud(!ClientConfig.hud), mx, my,
                "Лица, ники, здоровье и расстояние до участников онлайн.");
        toggle("map", x, y + 16, w, "Тиммейты на карте", ClientConfig.mates, () -> {
            ClientConfig.setMates(!ClientConfig.mates);
            // Map visibility is also pushed to the navigator, but only when ClientSide.navigator
            // is set.
            if (ClientSide.navigator) ClientSide.navMates(ClientConfig.mates);
        }, mx, my, ClientSide.navigator
                ? "Головы участников на миникарте и большой карте JourneyMap, при любом включённом слое (приваты, жилы) и без него."
                : "Нужны JourneyMap и Navigator: без них карты нет.");
        toggle("heads", x, y + 32, w, "Головы в мире", ClientConfig.worldHeads, () -> ClientConfig.setWorldHeads(!ClientConfig.worldHeads), mx, my,
                "Голова участника с ником и расстоянием видна сквозь стены, когда он дальше, чем указано ниже.");
        // Skips the three fixed toggle rows of 16 each.
        y += 48;
        if (pv) {
            toggle("pvhud", x, y, w, "Скрывать панель группы Plasmo Voice", ClientConfig.hidePvHud,
                    () -> ClientConfig.setHidePvHud(!ClientConfig.hidePvHud), mx, my,
                    "Пока вы в голосовой группе своей команды, панель группы Plasmo Voice не рисуется: эта панель показывает тех же участников и кто говорит. В других группах она видна как обычно.");
            y += 16;
            toggle("voiceauto", x, y, w, VOICE_AUTO, ClientConfig.voiceAuto, () -> {
                ClientConfig.setVoiceAuto(!ClientConfig.voiceAuto);
                // Sends the already flipped value, so the local flip must come before this call.
                Net.voiceAuto(ClientConfig.voiceAuto);
            }, mx, my,
                    "Включено: при входе на сервер и при смене команды сервер сам переносит вас в голосовую группу команды. Выключено: вы остаётесь в той голосовой группе, где сами хотите; вернуться в группу команды - кнопкой «Голос» на вкладке «Команда».");
            y += 16;
        }
        int from = ClientConfig.worldHeadsFrom;
        button("from", x, y, w, "Головы в мире: дальше " + from + " бл.", () -> {
            // Picks the first entry in FROM greater than the current value and wraps to FROM[0]
            // otherwise. Example: 40 gives 48, 256 gives 0.
            int next = FROM[0];
            for (int i = 0; i < FROM.length; i++) if (FROM[i] > from) { next = FROM[i]; break; }
            ClientConfig.setWorldHeadsFrom(next);
        }, mx, my, "Щелчок - следующее расстояние (0, 16, 32, 48, 64, 96, 128, 256). Ближе игрока и так видно.");
        y += 18;
        stepper("panel", x, y, w, "Размер панели", ClientConfig.hudScale, 0.5f, 2f, 0.1f,
                value -> ClientConfig.setHudPlace(ClientConfig.hudX, ClientConfig.hudY, value), mx, my,
                "Так же меняет колесо мыши над панелью.");
        y += 17;
        stepper("world", x, y, w, "Размер голов в мире", ClientConfig.worldHeadsScale, 0.25f, 2f, 0.25f,
                ClientConfig::setWorldHeadsScale, mx, my,
                "Голова, ник и расстояние над тиммейтом. Размер на экране не зависит от расстояния и учитывает размер интерфейса.");
        y += 17;
        stepper("mapsize", x, y, w, "Размер голов на карте", ClientConfig.mapHeadsScale, 0.5f, 3f, 0.25f,
                ClientConfig::setMapHeadsScale, mx, my,
                "Головы тиммейтов на миникарте и большой карте JourneyMap.");
        y += 20;
        // Restores the default place (x 0, y 0.32) and scale 1, which the tooltip presents as
        // 100%.
        button("reset", x, y, (w - 4) / 2, "Сбросить место", () -> ClientConfig.setHudPlace(0f, 0.32f, 1f), mx, my,
                "Панель - на место по умолчанию, размер 100%.");
        button("done", x + (w + 4) / 2, y, (w - 4) / 2, "Готово", this::close, mx, my, null);

        // Журнал, где именно кнопки; выключен по умолчанию.

        debug();

        // Tooltips are suppressed while dragging so they don't cover the panel being moved.
        if (!this.tooltip.isEmpty() && !this.dragging) {
            drawHoveringText(this.tooltip, mx, my, this.field_146289_q);
        }
    }

    /**
     * Read once when the class loads; when the property is absent, debug() returns at once.
     */
    private static final String DEBUG = System.getProperty("fineclaims.debug");
    private long debugAt;

    private void debug() {
        long now = System.currentTimeMillis();
        // Throttled to at most one write per 250 ms.
        if (DEBUG == null || now - this.debugAt < 250) return;
        this.debugAt = now;
        StringBuilder sb = new StringBuilder();
        for (Object[] z : this.zones) {
            // Writes each zone's name and centre (x + w/2, y + h/2 with integer division); e.g. x
            // 100, w 98 gives 149.
            sb.append("zone ").append(z[5]).append(' ')
              .append((int) z[0] + (int) z[2] / 2).append(' ')
              .append((int) z[1] + (int) z[3] / 2).append('\n');
        }
        try {
            // The file DEBUG + ".hudzones" is overwritten on each write, and write errors are
            // ignored.
            Files.write(new File(DEBUG + ".hudzones").toPath(),
                    sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

    private final List<String> tooltip = new ArrayList<>();

    private List<String> help() {
        List<String> out = new ArrayList<>();
        out.add("§lКоманда на экране");
        out.add("§eПанель команды§f - участники онлайн: лицо, ник, расстояние (или мир), здоровье. Перетащите её мышью в любое место экрана; размер - кнопками §e-§f и §e+§f или колесом мыши над панелью.");
        // Uses the same empty check as rows(), so the note appears exactly when sample rows are
        // shown.
        if (PartyHud.rows().isEmpty()) out.add("§7Сейчас никого из команды нет онлайн: показан пример.");
        // When the key code is 0, a hint about assigning it in the controls settings is appended.
        out.add("§eКлавиша вкл/выкл панели:§f " + ClientSide.hudKeyName()
                + (ClientSide.KEY_HUD.func_151463_i() == 0 ? " §7(назначается в Настройки - Управление)" : ""));
        out.add("§eГоловы в мире§f видны сквозь стены, когда тиммейт дальше заданного расстояния. §eТиммейты на карте§f - на миникарте и большой карте JourneyMap.");
        if (Voice.present()) {
            out.add("§eГолосовой чат:§f команда - голосовая группа Plasmo Voice. Кто в ней говорит - у того белая рамка вокруг лица на панели.");
            out.add("§eВозвращать в голос команды автоматически§f - выключите, чтобы сервер не переносил вас в группу команды при входе и смене команды; кнопка §eГолос§f на вкладке «Команда» вернёт в неё, когда захотите.");
        }
        return out;
    }

    private void stepper(String name, int x, int y, int w, String text, float value,
            float min, float max, float step, Consumer<Float> set, int mx, int my, String help) {
        // Shown as a percentage; e.g. 1.25 prints 125%.
        String line = text + ": " + Math.round(value * 100) + "%";
        // The hover area leaves out the right 36 px, where the "-" and "+" buttons sit.
        boolean hot = Ui.in(mx, my, x, y, w - 36, 15);
        this.field_146289_q.func_78276_b(line, x + 2, y + 4, 0xFFD8D8DE);
        if (hot && help != null) this.tooltip.addAll(this.field_146289_q.func_78271_c(help, 220));
        float k = 1f / step;
        // Rounds to a multiple of step to avoid float drift, then clamps to the range. Example:
        // value 1.0, step 0.1, k 10 gives down 0.9 and up 1.1; value 0.25, step 0.25 gives down
        // max(0.25, 0) = 0.25.
        float down = Math.max(min, Math.round((value - step) * k) / k);
        float up = Math.min(max, Math.round((value + step) * k) / k);
        // The lambdas capture down and up as computed during this drawing call, so a click applies
        // the values from the latest frame.
        button(name + "-", x + w - 34, y, 16, "-", () -> set.accept(down), mx, my, null);
        button(name + "+", x + w - 16, y, 16, "+", () -> set.accept(up), mx, my, null);
    }

    private static float clamp(final float f) { return Math.max(0f, Math.min(1f, f)); }

    /**
     * The next-distance search relies on this array being ascending.
     */
    private static final int[] FROM = {0, 16, 32, 48, 64, 96, 128, 256};
    private static final String VOICE_AUTO = "Возвращать в голос команды автоматически";

    private void toggle(String name, int x, int y, int w, String text, boolean on,
            Runnable action, int mx, int my, String help) {
        boolean hot = Ui.in(mx, my, x, y, w, 13);
        // Colour 0 leaves the row background undrawn when not hovered.
        Ui.rect(x, y, x + w, y + 13, hot ? 0xF01A1A21 : 0);
        Ui.frame(x + 2, y + 2, x + 11, y + 11, hot ? 0xFF5AA8FF : 0xFF34343F);
        if (on) Ui.rect(x + 4, y + 4, x + 9, y + 9, 0xFF7FE0A0);
        this.field_146289_q.func_78276_b(text, x + 16, y + 3, on ? 0xFFD8D8DE : 0xFF8A8A96);
        // The zone spans the whole row width, so clicking the label also toggles.
        this.zones.add(new Object[] {x, y, w, 13, action, name});
        if (hot && help != null) this.tooltip.addAll(this.field_146289_q.func_78271_c(help, 220));
    }

    private void button(String name, int x, int y, int w, String text, Runnable action, int mx, int my, String help) {
        boolean hot = Ui.in(mx, my, x, y, w, 15);
        Ui.rect(x, y, x + w, y + 15, hot ? 0xFF24242E : 0xFF1C1C24);
        Ui.frame(x, y, x + w, y + 15, hot ? 0xFF5AA8FF : 0xFF34343F);
        this.field_146289_q.func_78276_b(text, x + (w - this.field_146289_q.func_78256_a(text)) / 2, y + 4, hot ? 0xFFFFFFFF : 0xFFD8D8DE);
        this.zones.add(new Object[] {x, y, w, 15, action, name});
        if (hot && help != null) this.tooltip.addAll(this.field_146289_q.func_78271_c(help, 220));
    }

    @Override
    protected void func_73864_a(final int mx, final int my, final int button) {
        // Only button 0 is handled; other buttons are ignored.
        if (button != 0) return;
        // Zones come from the latest drawing call; a hit plays the click sound, runs the action
        // and returns, so no drag starts.
        for (Object[] z : this.zones) {
            if (Ui.in(mx, my, (int) z[0], (int) z[1], (int) z[2], (int) z[3])) {
                this.field_146297_k.func_147118_V().func_147682_a(
                        PositionedSoundRecord.func_147674_a(new ResourceLocation("gui.button.press"), 1f));
                ((Runnable) z[4]).run();
                return;
            }
        }
        List<PartyHud.Row> rows = rows();
        float x0 = PartyHud.left(this.field_146294_l);
        float y0 = PartyHud.top(this.field_146295_m, rows.size());
        // Same bounds as the hover test in the drawing code, so a drag starts only where the frame
        // shows hover.
        if (mx >= x0 && my >= y0 && mx < x0 + PartyHud.scaledW() && my < y0 + PartyHud.scaledH(rows.size())) {
            this.dragging = true;
            this.grabX = mx - x0;
            this.grabY = my - y0;
        }
    }

    @Override
    public void func_146274_d() {
        // The base handling runs first; only wheel events get past the next check.
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel == 0) return;
        // Scales the event position to this screen's width and height and flips Y, because LWJGL
        // measures Y from the bottom.
        int mx = Mouse.getEventX() * this.field_146294_l / this.field_146297_k.field_71443_c;
        int my = this.field_146295_m - Mouse.getEventY() * this.field_146295_m / this.field_146297_k.field_71440_d - 1;
        List<PartyHud.Row> rows = rows();
        float x0 = PartyHud.left(this.field_146294_l);
        float y0 = PartyHud.top(this.field_146295_m, rows.size());
        if (mx < x0 || my < y0 || mx >= x0 + PartyHud.scaledW() || my >= y0 + PartyHud.scaledH(rows.size())) return;
        // Adds 0.1 per wheel event regardless of its size, rounds to one decimal, then clamps to
        // 0.5..2, the same range as the "Размер панели" stepper. Example: 1.0 scrolled up gives
        // 1.1.
        float step = Math.round((ClientConfig.hudScale + (wheel > 0 ? 0.1f : -0.1f)) * 10f) / 10f;
        ClientConfig.setHudPlace(ClientConfig.hudX, ClientConfig.hudY, Math.max(0.5f, Math.min(2f, step)));
    }

    @Override
    protected void func_73869_a(final char c, final int key) {
        // Key code 1 goes through close(), so an unfinished drag is saved before leaving.
        if (key == 1) this.close();
    }

    private void close() {
        // Незаконченное перетаскивание: место панели сохраняется как есть.
        if (this.dragging) {
            this.dragging = false;
            ClientConfig.setHudPlace(ClientConfig.hudX, ClientConfig.hudY, ClientConfig.hudScale);
        }
        // Returns to the screen passed to the constructor.
        this.field_146297_k.func_147108_a(this.parent);
    }

    @Override
    public boolean func_73868_f() { return false; }
}

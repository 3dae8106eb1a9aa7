package su.fm.fineteleport.client;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import su.fm.finelib.client.ScrollBars;

/**
 * Teleport window: warps (MyWarp), homes (MyHome), players (Essentials
 * /tpa /tpahere).
 */
public class GuiTeleport extends GuiScreen {

    private int section;
    private int drawerShown = 0;
    private boolean drawerOpen;
    private long drawerAt;
    private float anim;

    private final List<Zone> zones = new ArrayList<>();
    private int mouseX, mouseY;
    private final List<String> tooltip = new ArrayList<>();
    private final List<GuiTextField> visibleFields = new ArrayList<>();
    private int scrollPage = -1;
    private final ScrollBars bars = new ScrollBars(scroll);
    private String confirm;
    private long openedAt;
    private int x0, y0, w, h;

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        mouseX = mx;
        mouseY = my;
        bars.frame(my, Mouse.isButtonDown(0));
        zones.clear();
        visibleFields.clear();
        tooltip.clear();
        scrollPage = -1;
        long nowA = System.currentTimeMillis();
        // Drawer slide lasts 170 ms, e.g. 85 ms after a toggle gives at = 0.5; clamped to 1 once
        // done.
        float at = Math.min(1f, (nowA - drawerAt) / 170f);
        // Opening eases anim from 0 to 1, closing eases it back down to 0.
        anim = drawerOpen ? Ui.ease(at) : 1f - Ui.ease(at);
        // The drawer's content is dropped only after the closing slide has finished, so it stays
        // visible while sliding out.
        if (!drawerOpen && anim <= 0f) drawerShown = 0;
        // Must run before drawing, since x0, y0, w and h come from it.
        layout();

        Ui.rect(0, 0, field_146294_l, field_146295_m, 0x90000000);
        Ui.rect(x0, y0, x0 + w, y0 + h, 0xf0141419);
        Ui.frame(x0, y0, x0 + w, y0 + h, 0xff26262e);
        Ui.rect(x0, y0, x0 + w, y0 + 1, 0xff34343f);

        State s = TpClient.state;
        drawHeader(s);
        // A missing state or any version other than 1 shows the waiting text instead of a section.
        if (s == null || s.version != 1) {
            drawWaiting(s);
        } else if (section == 0) {
            drawWarps(s);
        } else if (section == 1) {
            drawHomes(s);
        } else {
            drawPlayers(s);
        }
        // Drawn after the section so it lies on top of it.
        if (s != null && s.version == 1 && anim > 0f && drawerShown != 0) drawDrawer(s);
        // The tooltip is drawn last so it covers everything. Lighting is switched off afterwards
        // so later drawing stays unlit.
        if (!tooltip.isEmpty()) {
            drawHoveringText(tooltip, mx, my, field_146289_q);
            GL11.glDisable(GL11.GL_LIGHTING);
        }
        debug(s);
    }

    private void drawHeader(State s) {
        // title
        Ui.icon(Ui.PIN, x0 + 7, y0 + 6, 0xff5aa8ff);
        field_146289_q.func_78261_a("Телепорт", x0 + 16, y0 + 6, 0xffffffff);

        // Section tabs next to the title.
        int tx = x0 + 16 + 6 + field_146289_q.func_78256_a("Телепорт") + 8;
        String[] names = {"Варпы", "Дома", "Игроки"};
        for (int i = 0; i < 3; i++) {
            // Each tab is its text plus 14 px of padding, with 2 px between tabs.
            int tw = field_146289_q.func_78256_a(names[i]) + 14;
            final int index = i;
            segment("section:" + i, tx, y0 + 4, tw, names[i], section == i, true, () -> {
                section = index;
                // Switching sections closes the drawer and drops any pending confirmation.
                closeDrawer();
                confirm = null;
            });
            tx += tw + 2;
        }

        // back-to-caller button (only when the server offers it)
        int hx = x0 + w - 28;
        if (s != null && s.version == 1 && s.backOn()) {
            // The back button fills the space between the last tab and the help button.
            drawBack(s, tx + 6, hx - 4);
        }
        // help "?" button - what this window does and how to use it
        boolean hov = hover(hx, y0 + 5, 11, 11);
        Ui.rect(hx, y0 + 5, hx + 11, y0 + 16, hov ? 0xff3a5f8a : 0xff26323f);
        Ui.frame(hx, y0 + 5, hx + 11, y0 + 16, hov ? 0xffffffff : 0xff5aa8ff);
        field_146289_q.func_78276_b("?", hx + 3, y0 + 7, 0xffffffff);
        // The help button does nothing on click; it only shows its tooltip on hover.
        zone("help", hx, y0 + 5, 11, 11, () -> {});
        if (hov) {
            for (String line : section == 0 ? HELP_WARPS : section == 1 ? HELP_HOMES : HELP_PLAYERS) {
                tooltip.addAll(field_146289_q.func_78271_c(line, 250));
            }
            if (s != null && s.version == 1 && s.backOn()) {
                tooltip.addAll(field_146289_q.func_78271_c(
                        "§eНазад§f (вверху) - вернуться туда, откуда вас телепортировали, или на место гибели (/back Essentials).",
                        250));
            }
            if (s != null && section != 2) {
                // Warps show the timers note plus the fees note, with a space only when fees are
                // present. Blank notes are skipped below.
                String note = section == 0 ? s.timersNote + (s.feesNote.isEmpty() ? "" : " " + s.feesNote)
                                           : s.homeNote;
                if (!note.trim().isEmpty()) {
                    tooltip.addAll(field_146289_q.func_78271_c("§6" + note.trim(), 250));
                }
            }
        }
        // close "x"
        boolean hovX = hover(x0 + w - 14, y0 + 5, 10, 10);
        Ui.icon(Ui.CROSS, x0 + w - 12, y0 + 7, hovX ? 0xffffffff : 0xff8a8a96);
        zone("close", x0 + w - 14, y0 + 5, 10, 10, this::close);

        Ui.rect(x0 + 1, y0 + 20, x0 + w - 1, y0 + 21, 0xff22222a);
    }

    private static final String[] HELP_WARPS = {
            "§lВарпы §7(MyWarp)",
            "§eКлик§f по строке - выбрать, §eдвойной клик§f или §eEnter§f - телепорт.",
            "§eНедавние§f - полоса над списком: варпы, куда вы ходили (через окно и /warp), клик - телепорт.",
            "§eЗвёздочка§f - в избранное: избранные всегда сверху и в фильтре «Избранные». Хранится на сервере у вас.",
            "§aЗелёные§f - публичные (видят все), §bголубые§f с замком - приватные (только вы, приглашённые и персонал).",
            "§6Мои§f - ваши варпы: публичный или приватный, приветствие, доступ (игроки и группы), "
                    + "перенос на место, где вы стоите, передача, удаление.",
            "§6Лимиты§f внизу - сколько варпов можно иметь (их задаёт MyWarp по рангу).",
            "§7Всё выполняет сам MyWarp: его права, лимиты и проверки."};

    private static final String[] HELP_HOMES = {
            "§lДома §7(MyHome)",
            "У каждого игрока один дом. §eДомой§f - телепорт в свой дом.",
            "§6Публичный§f дом могут посетить все, §6приватный§f - только приглашённые.",
            "Ниже - дома других игроков, куда вам можно: публичные и те, куда вас пригласили.",
            "§7Всё выполняет сам MyHome: его права и проверки."};

    private static final String[] HELP_PLAYERS = {
            "§lИгроки §7(запросы на телепорт, Essentials)",
            "Выберите игрока: §eПопроситься к игроку§f (/tpa) - вы переместитесь к нему, "
                    + "§eПозвать к себе§f (/tpahere) - он к вам. Он должен согласиться.",
            "Запрос к вам - полосой сверху списка с кнопками §aПринять§f и §cОтклонить§f; "
                    + "с FineNotifications ещё и карточкой «Запрос»: §eY§f - да, §eN§f - нет.",
            "Запрос живёт ограниченное время, новый запрос заменяет старый.",
            "§eАвтопринятие§f - запросы игроков из вашего списка (и тимметов, если отмечено) "
                    + "принимаются сами, без вопроса. Приглашения «к себе» - только если отмечено отдельно.",
            "§7Всё выполняет сам Essentials: его права, игнор-листы и проверки."};

    private void drawWaiting(State s) {
        String text;
        // Checked in this order: wrong version, no FineTeleport on the server, no answer 5 s after
        // opening, still waiting.
        if (s != null) {
            text = "На сервере другая версия FineTeleport: обновите клиент через лаунчер.";
        } else if (!TpClient.serverHas) {
            text = "На этом сервере нет FineTeleport.";
        } else if (System.currentTimeMillis() - openedAt > 5000) {
            text = "Сервер не ответил. Попробуйте открыть окно ещё раз.";
        } else {
            text = "Спрашиваем сервер...";
        }
        wrap(text, x0 + 10, y0 + 32, w - 20, 0xff8a8a96, 0);
    }

}

package su.fm.fineclaims.client;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.GuiScreen;

public class GuiClaims extends GuiScreen {

    private final GuiScreen parent;

    private int tab;
    private int panelY;
    private int panelH;

    private final Set<Long> selected = new LinkedHashSet<>();
    private final List<long[]> claimable = new ArrayList<>();
    private final List<long[]> freeable = new ArrayList<>();
    private final List<long[]> mineSelected = new ArrayList<>();
    private final List<String> tooltip = new ArrayList<>();

    private boolean flagChunks;

    private void drawClaimsTab(int x, int top, int w) {
        ClaimData d = Net.data;
        int y = top;
        // Layout is anchored to the panel bottom and built upward: with panelY 20 and panelH 200,
        // bottom is 214, the claim button sits at 169 and the tools at 129. The tools take three
        // rows (12, 12, 13 px) in the 40 px above the buttons.
        int bottom = panelY + panelH - 6;
        int btnY = bottom - 45;
        int toolsY = btnY - 40;
        // строка состояния: чей сейчас режим — кружок цвета, дальше чем управляем
        int sc = !d.party() && !d.acting() ? 0xFF7FE0A0 : Net.team.color | 0xFF000000;

        // Server mode overrides the colour chosen just above.
        if (d.serverMode()) sc = 0xFFFFC83D;

        Ui.rect(x + 6, y + 1, x + 12, y + 7, sc);
        String who = d.serverMode() ? "За сервер"
            + (d.penName.isEmpty() ? "" : ": «" + d.penName + "»")
            : d.acting() ? "За: " + d.teamLabel
            : d.party() ? "Команда «" + d.teamLabel + "»" : "Ваш приват";
        field_146289_q.func_78276_b(Ui.trim(field_146289_q, who, w - 20), x + 16, y, 0xFFD8D8DE);

        y += 10;

        field_146289_q.func_78276_b(d.serverMode() ? "§6Серверный приват"
            : "Ранг: " + d.tier + (d.bypass() ? " §c(обход)" : ""), x + 6, y, 0xFF8A8A96);
        y += 12;

        y = bar(x + 6, y, w - 12, "Чанки", d.usedChunks, d.maxChunks, d.limitWarning);
        y = bar(x + 6, y, w - 12, "Участки", d.usedAreas, d.maxAreas);

        // замок сверх лимита — рамка, а не кнопка
        if (d.locked()) {
            Ui.rect(x + 4, y, x + w - 4, y + 22, 0x60D9534F);
            field_146289_q.func_78276_b("Сверх лимита: приват", x + 8, y + 2, 0xFFFFFFFF);
            field_146289_q.func_78276_b("заблокирован, освободите", x + 8, y + 12, 0xFFFFFFFF);
            y += 25;
        }

        if (!d.allowed()) {
            field_146289_q.func_78261_a("В этом мире приват выключен", x + 6, y, 0xFFFF8A7A);
            y += 11;
        }

        if (!selected.isEmpty()) {
            field_146289_q.func_78276_b("Выделено: " + selected.size()
                + " §7(своб. " + claimable.size() + ", ваших " + mineSelected.size() + ")", x + 6, y, 0xFFD8D8DE);
            y += 11;
        }

        y += 2;
        // легенду — только если до инструментов хватает места
        boolean legend = toolsY - y > (Ui.NAMES.length - 1) * 9 + 34;

        if (legend) {
            for (int i = 1; i < Ui.NAMES.length; i++) {
                Ui.rect(x + 6, y + 1, x + 13, y + 8, Ui.FILL[i] | 0xFF000000);
                Ui.rect(x + 6, y + 1, x + 13, y + 2, Ui.EDGE[i]); // верхний край — цвет границы
                field_146289_q.func_78276_b(Ui.NAMES[i], x + 17, y, 0xFF8A8A96);

                y += 9;
            }

            y += 3;
        }

        // The message is clipped two pixels above the checkboxes so it never overlaps them. Its
        // returned height is not used.
        message(x, y, w, toolsY - 2);
        checkbox("grid", x + 6, toolsY, w - 12, "Сетка чанков", ClientConfig.mapGrid, true, () -> ClientConfig.setMapGrid(!ClientConfig.mapGrid));

        if (hover(x + 6, toolsY, w - 12, 10)) tooltip.addAll(field_146289_q.func_78271_c(
            "§fСетка чанков§7 на этой карте: полупрозрачные линии по краям чанков, чтобы было видно, где кончается один чанк и начинается другой.", 220));

        toolsY += 12;
        checkbox("borders", x + 6, toolsY, w - 12, "Границы в мире", ClientConfig.bordersAlways, true,
            () -> ClientConfig.setBordersAlways(!ClientConfig.bordersAlways));

        if (hover(x + 6, toolsY, w - 12, 10)) tooltip.addAll(field_146289_q.func_78271_c(
            "§fГраницы приватов в мире§7: линии на краях чанков вокруг вас (до " + ClientConfig.bordersRadius
            + " чанков) цветом владельца. С галочкой они остаются и после закрытия окна.", 220));

        toolsY += 12;
        button("look", x + 6, toolsY, w - 12, 13, "Посмотреть в мире", true, () -> {
            WorldBorders.look(parent, tab);
            field_146297_k.func_147108_a(null);
        });

        // Bypass only lifts the limit check. There must still be free chunks selected and claiming
        // must be allowed in this world.
        boolean canTake = !claimable.isEmpty() && d.allowed() && (d.canClaim() || d.bypass());
        button("claim", x + 6, btnY, w - 12, 13, "Занять" + (claimable.isEmpty() ? "" : " (" + claimable.size() + ")"), canTake, () -> {
            // A copy is sent, so later changes to claimable do not alter the request.
            Net.claim(new ArrayList<>(claimable), true);
            selected.clear();
        });

        int hy = btnY + 15;

        button("unclaim", x + 6, hy, w - 12, 13, "Освободить" + (freeable.isEmpty() ? "" : " (" + freeable.size() + ")"),
            !freeable.isEmpty(), () -> {
            Net.claim(new ArrayList<>(freeable), false);
            selected.clear();
        });

        drawerButton("flags", x + 6, hy + 15, w - 12, "Флаги", 1, true,
            () -> { flagChunks = !mineSelected.isEmpty(); openDrawer(1); });
    }

    private int message(int x, int y, int w, int bottom) {
        String m = Net.message;
        // The message stays visible for 8 seconds after messageAt. If it is empty, nothing is
        // drawn and y comes back unchanged.
        if (m.isEmpty() || System.currentTimeMillis() - Net.messageAt >= 8000L) return y;

        for (Object line : field_146289_q.func_78271_c(m, w - 12)) {
            // Lines that would cross the bottom are dropped, not squeezed in.
            if (y + 10 > bottom) break;
            field_146289_q.func_78261_a((String) line, x + 6, y, Net.messageOk ? 0xFF7FE0A0 : 0xFFFF8A7A);
            y += 10;
        }

        return y;
    }

    private static String roleName(int role) {
        // Any role other than 3 or 2, including 0 or negative values, is shown as a member.
        return role == 3 ? "глава" : role == 2 ? "офицер" : "участник";
    }

}

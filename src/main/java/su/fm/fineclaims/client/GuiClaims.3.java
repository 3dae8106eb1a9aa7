package su.fm.fineclaims.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiScreen;

/**
 * Draws the claims panel with its tabs, the help icon and the limit bars, and collects their
 * hover tooltips.
 */
public class GuiClaims extends GuiScreen
{
	private static final int PW = 150;
	private static final int PAD = 6;
	private static final String[] HELP = {
		"§lКарта привата §7(клавиша {key}, /claims)",
		"§eЛКМ§f с протяжкой - выделить прямоугольник чанков.",
		"§eCtrl + ЛКМ§f - добавить или убрать один чанк, §eCtrl + протяжка§f - добавить прямоугольник: можно выбрать разрозненные чанки, как Ctrl в проводнике.",
		"§eПКМ§f - снять выделение, §eколесо§f - масштаб.",
		"§eЗанять§f - свободные чанки выделения, §eОсвободить§f - ваши.",
		"§6Чанки§f - сколько всего чанков у привата во всех мирах; чанк защищён на всю высоту мира. Ваши регионы WorldGuard, если они есть, тоже идут в этот счёт.",
		"§6Участки§f - отдельные куски привата: чанки, соприкасающиеся сторонами, - один участок. Лимит участков не даёт раскидать чанки по всей карте: занимайте рядом со своими.",
		"§6Команда§f - глава, офицеры и участники делят один приват; лимиты - по высшему рангу в команде. Офицер принимает и исключает участников, занимает и освобождает чанки, меняет флаги, название, тег и цвет, но не распускает команду.",
		"§6Флаги§f - правила WorldGuard: для всего привата или для выделенных чанков (переопределяют приват). Видны только флаги, на которые у вас есть право.",
		"§6Механизмы§f - фейк-игроки модов (карьеры, големы, ...), которым разрешено работать в привате: во всём или только в выделенных чанках. Они не участники и не занимают места.",
		"§cСверх лимита§f (лимит уменьшился) - в привате нельзя строить и пользоваться, пока не освободите лишнее.",
		"§6Посмотреть в мире§f - окно прячется, в мире видны границы приватов вокруг вас; §e{key}§f или §eEsc§f - назад к карте. §6Границы в мире§f - оставить их и без окна.",
		"§6Карта JourneyMap§f - приваты на миникарте и большой карте (кнопка слоя «Приваты» на большой карте). Свои - везде, чужие - рядом с вами, если сервер не открыл их во всём мире.",
		"§6Тайлы§f в подсказке чанка - блоки с данными (сундуки, машины, трубы и т.п.), как их считает /chunktiles. Когда их больше лимита чанка, новые такие блоки не ставятся.",
	};

	private int tab;
	private int panelX, panelY, panelH;

	/**
	 * Filled while drawing and only appended to here.
	 */
	private final List<String> tooltip = new ArrayList<String>();
	private String emojiQuery;

	private void drawPanel()
	{
		int x = panelX, y = panelY, w = PW;
		Ui.rect(x, y, x + w, y + panelH, 0xF0141419);
		Ui.rect(x, y, x + w, y + 1, 0xFF34343F);
		field_146289_q.func_78261_a("Приват по чанкам", x + PAD, y + 5, 0xFFFFFFFF);
		helpIcon(x + w - 14, y + 3);

		ClaimData d = Net.data;
		boolean staff = d.staffInfo();
		String[] tabs = staff ? new String[] {"Приват", "Команда", "Персонал"}
				: new String[] {"Приват", "Команда"};
		// Tabs share the panel width minus 8, for example 47 px each with three tabs. The drawn
		// width is 2 px less, leaving a gap.
		int tw = (w - 8) / tabs.length;
		for (int i = 0; i < tabs.length; i++)
		{
			int tx = x + PAD - 2 + i * tw;
			boolean on = tab == i;
			boolean hov = hover(tx, y + 17, tw - 2, 13);
			Ui.rect(tx, y + 17, tx + tw - 2, y + 30, on ? 0xFF26323F : (hov ? 0xFF1F2630 : 0xFF18181E));
			if (on) Ui.rect(tx, y + 29, tx + tw - 2, y + 30, 0xFF5AA8FF);
			String label = tabs[i];
			boolean mark = i == 1 && !Net.team.incoming.isEmpty(); // 1 = Team tab
			// The 6 px reserved for the dot keeps the label and dot centred together.
			int lw = field_146289_q.func_78256_a(label) + (mark ? 6 : 0);
			field_146289_q.func_78276_b(label, tx + (tw - 2 - lw) / 2, y + 20, on ? 0xFFFFFFFF : 0xFF8A8A96);
			if (mark) Ui.icon(Ui.DOT, tx + (tw - 2 - lw) / 2 + lw - 3, y + 22, 0xFFFFC83D);
			final int index = i;
			// Opening the Team tab also requests fresh team data.
			zone("tab" + i, tx, y + 17, tw - 2, 13, () -> { tab = index; if (index == 1) Net.requestTeam(); });
		}
		// Staff tab is shown only while the server reports staffInfo; fall back if it vanished.
		if (tab == 2 && !staff && d.receivedAt != 0L) tab = 0;

		int top = y + 36;
		// A zero receivedAt means no server reply yet, so the tabs are drawn but the body is
		// replaced by a notice.
		if (d.receivedAt == 0L)
		{
			field_146289_q.func_78261_a("Сервер не ответил", x + PAD, top, 0xFF8A8A96);
			field_146289_q.func_78261_a("(нет плагина FineClaims?)", x + PAD, top + 10, 0xFF8A8A96);
			return;
		}

		if (tab == 1) drawTeamTab(x, top, w);
		else if (tab == 2) drawStaffTab(x, top, w);
		else drawClaimsTab(x, top, w);
	}

	/** A "?" badge that shows the help text as a tooltip while hovered. */
	private void helpIcon(int x, int y)
	{
		boolean hov = hover(x, y, 11, 11);
		Ui.rect(x, y, x + 11, y + 11, hov ? 0xFF3A5F8A : 0xFF26323F);
		Ui.frame(x, y, x + 11, y + 11, hov ? 0xFFFFFFFF : 0xFF5AA8FF);
		field_146289_q.func_78276_b("?", x + 3, y + 2, 0xFFFFFFFF);
		zone("help", x, y, 11, 11, () -> { });
		if (hov)
			for (String line : HELP) tooltip.addAll(field_146289_q.func_78271_c(line.replace("{key}", ClientSide.keyName()), 240));
	}

	private int bar(int x, int y, int w, String label, int used, int max) { return bar(x, y, w, label, used, max, null); }

	private int bar(int x, int y, int w, String label, int used, int max, String warning)
	{
		// Unlimited players get only the text line, with no max and no bar, so the row is 12 px
		// tall instead of 17.
		if (Net.data.unlimited())
		{
			field_146289_q.func_78261_a(label + ": " + used + " §7(без лимита)", x, y, 0xFFD8D8DE);
			return y + 12;
		}
		String text = label + ": " + used + " / " + max;
		field_146289_q.func_78261_a(text, x, y, 0xFFD8D8DE);
		// A null or empty warning draws no "(!)" marker and adds no tooltip.
		if (warning != null && !warning.isEmpty())
		{
			int wx = x + field_146289_q.func_78256_a(text) + 4;
			boolean hov = hover(wx - 1, y - 1, field_146289_q.func_78256_a("(!)") + 2, 10);
			field_146289_q.func_78261_a("(!)", wx, y, hov ? 0xFFFFFFFF : 0xFFFF9C8F);
			zone("limit-warning", wx - 1, y - 1, field_146289_q.func_78256_a("(!)") + 2, 10, () -> { });
			if (hov)
			{
				tooltip.add("\u00a7cЕсли лимит уменьшится");
				tooltip.addAll(field_146289_q.func_78271_c("\u00a77" + warning, 230));
			}
		}
		int by = y + 10;
		Ui.rect(x, by, x + w, by + 3, 0xFF2A2A33);
		// Fill is zero when max is 0 or less, which avoids dividing by zero, and is clamped to the
		// track width once used exceeds max. With w=100, used=45 and max=60 the fill is 75 px;
		// with used=70 it would be 116, so it stays at 100.
		int fill = max <= 0 ? 0 : Math.min(w, w * used / max);
		// Red when over the limit, yellow from 90% upward. Comparing used*10 with max*9 avoids
		// integer division: with max=20, yellow starts at 18.
		Ui.rect(x, by, x + fill, by + 3, used > max ? 0xFFFF6B60 : (used * 10 >= max * 9 ? 0xFFFFC83D : 0xFF4CE07F));
		return by + 7;
	}

}

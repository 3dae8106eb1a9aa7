package su.fm.fineteleport.client;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;

public class GuiTeleport extends GuiScreen {

	/* The selected tab: 0 - warps, 1 - home, 2 - players. */
	private int section;
	/**
	 * The selected warp is looked up by name on each draw, and a warp that is gone shows the
	 * overview.
	 */
	private String selected; // the selected warp, null - none

	/* The right drawer: the page of its form (1 - new warp, 2 - welcome,
	   3 - access, 4 - give, 5 - send) and whether it is open. */
	private int drawer = 0;
	private boolean drawerOpen;

	private int x0;
	private int y0;
	private int w;
	private int h;
	private int dx;
	private int dw;
	private int by;
	private int bh;

	private final List<String> tooltip = new ArrayList<>();

	private void drawWarpDetails(State s) {
		Ui.rect(dx, by, dx + dw, by + bh, -266724831);
		Ui.frame(dx, by, dx + dw, by + bh, -14277074);
		/* The message area is the bottom part of the panel, the scrolled
		   part above it ends where the message starts: */
		int msgTop = by + bh - messageHeight(dw - 10);
		State.Warp w = selected == null ? null : s.warp(selected);
		if (w == null) {
			/* Nothing is selected (or the selected warp is gone): show the
			   personal limits and a hint, the notes below them are cut above
			   the message area: */
			int y = by + 6;
			field_146289_q.func_78261_a("Ваши варпы", dx + 6, y, 0xFFFFFFFF);
			y += 13;
			y = limits(s, dx + 6, y, dw - 12);
			y += 4;
			y = wrap("\u00a77Выберите варп в списке слева: телепорт, компас, а у своих - управление.",
					dx + 6, y, dw - 12, 0xFF8A8A96, msgTop - 2);
			if (!s.timersNote.isEmpty()) {
				y = wrap("\u00a76" + s.timersNote, dx + 6, y + 3, dw - 12, 0xFF8A8A96, msgTop - 2);
			}
			if (!s.feesNote.isEmpty()) {
				wrap("\u00a76" + s.feesNote, dx + 6, y + 3, dw - 12, 0xFF8A8A96, msgTop - 2);
			}
			message(dx + 5, msgTop, dw - 10);
			return;
		}
		/* The scrolled area stays inside the one pixel frame: */
		int innerH = msgTop - by - 2;
		// The callback gets the start y and returns the content height.
		scrolled(101, dx + 1, by + 1, dw - 2, innerH, y0 -> warpDetails(s, w, y0) - y0);
		message(dx + 5, msgTop, dw - 10);
	}

	/* The scrolled part of the warp panel: name, status and facts, the
	   player actions and, for those who may modify the warp, the management
	   buttons. Returns the y below the content. */
	private int warpDetails(State s, State.Warp w, int y) {
		final int x = dx + 6;
		final int iw = dw - 12;
		y += 5;
		boolean pub = w.is(1);
		boolean mine = w.is(2);
		boolean modify = w.is(16);
		// The name is wrapped 12 px narrower so it does not run under the star.
		for (Object line : field_146289_q.func_78271_c(w.name, iw - 12)) {
			field_146289_q.func_78261_a((String) line, x, y, 0xFFFFFFFF);
			y += 10;
		}
		/* The star toggles the favourite mark of the warp: */
		boolean star = w.is(32);
		// The star sits at a fixed spot in the panel corner, not at the scrolled y.
		boolean hovStar = hover(dx + dw - 15, by + 4, 11, 11);
		Ui.icon(Ui.STAR, dx + dw - 13, by + 6, star ? 0xFFFFD24D : hovStar ? 0xFFC0C0C8 : 0xFF4A4A55);
		final String name = w.name;
		// The click sends 0 if the warp was starred when drawn, otherwise 1.
		zone("dstar", dx + dw - 15, by + 4, 11, 11, () -> TpClient.act((byte) 13, "w:" + name, "",
				star ? 0 : 1));
		y++;
		field_146289_q.func_78276_b(pub ? "\u00a7aпубличный" : "\u00a7bприватный", x, y, 0xFFD8D8DE);
		field_146289_q.func_78276_b(Ui.trim(field_146289_q, mine ? "\u00a7aваш варп"
				: "\u00a77владелец \u00a7f" + w.owner, iw - 60), x + 60, y, 0xFFD8D8DE);
		y += 11;
		field_146289_q.func_78276_b(Ui.trim(field_146289_q,
				"\u00a77" + w.world + ": \u00a7f" + w.x + " " + w.y + " " + w.z, iw), x, y, 0xFFD8D8DE);
		y += 10;
		// A negative distance is left out of the line.
		double d = distance(w.world, w.is(64), w.x, w.z);
		field_146289_q.func_78276_b("\u00a77посещений \u00a7f" + w.visits
				+ (d >= 0 ? "\u00a77, до него \u00a7f" + Math.round(d) + " м" : ""), x, y, 0xFFD8D8DE);
		y += 10;
		if (!mine && (w.is(4) || w.is(8))) {
			field_146289_q.func_78276_b("\u00a7bвас пригласили"
					+ (w.is(8) && !w.is(4) ? " группой" : ""), x, y, 0xFFD8D8DE);
			y += 10;
		}
		/* Section 1 - available to the player: */
		y += 4;
		boolean busy = TpClient.busy();
		if (s.w(1)) {
			button("go", x, y, iw, 15, "Телепорт", !busy, () -> go(name));
			y += 18;
		}
		// The right-hand button takes iw - half - 3, so odd widths still fill the row. Example: iw
		// = 100 gives 48 + 3 + 49.
		int half = (iw - 3) / 2;
		if (s.w(4)) {
			button("point", x, y, half, 13, "Компас", !busy, () -> TpClient.act((byte) 11, name, "", 0));
			button("point-reset", x + half + 3, y, iw - half - 3, 13, "Сбросить", !busy,
					() -> TpClient.act((byte) 11, "", "", 0));
			if (hover(x, y, iw, 13)) {
				tooltip.add(hover(x, y, half, 13) ? "Компас будет указывать на этот варп"
						: "Компас снова будет указывать на спавн");
			}
			y += 16;
		}
		if (s.w(1048576)) {
			drawerButton("send", x, y, iw, "Отправить игрока", 5, () -> openDrawer(5));
			y += 16;
		}
		if (!modify) {
			// This note is shown only for a warp that is not the player's, not public and not an
			// invitation.
			if (!mine && !pub && !w.is(4) && !w.is(8)) {
				y = wrap("\u00a78виден вам как персоналу", x, y, iw, 0xFF60606A, 0);
			}
			return y + 4;
		}
		/* Section 2 - management: */
		Ui.rect(x, y, x + iw, y + 1, 0xFF2A2A33);
		y += 4;
		field_146289_q.func_78276_b(mine ? "Управление" : "\u00a76Управление (персонал)", x, y, 0xFF8A8A96);
		y += 11;
		boolean canPub = s.w(131072);
		boolean canPriv = s.w(65536);
		if (canPub || canPriv) {
			segment("set-public", x, y, half, "Публичный", pub, canPub && !busy,
					() -> TpClient.act((byte) 4, name, "", 1));
			segment("set-private", x + half + 3, y, iw - half - 3, "Приватный", !pub, canPriv && !busy,
					() -> TpClient.act((byte) 4, name, "", 0));
			y += 16;
		}
		boolean canWelcome = s.w(128);
		boolean canAccess = s.w(4096) || s.w(16384)
				|| s.w(8192) || s.w(32768);
		if (canWelcome || canAccess) {
			// A single button takes the whole row; two share it as halves.
			int bw = canWelcome && canAccess ? half : iw;
			int bx = x;
			if (canWelcome) {
				drawerButton("welcome", bx, y, bw, "Приветствие", 2, () -> openDrawer(2));
				bx += bw + 3;
			}
			if (canAccess) {
				// The count adds up players and groups.
				int n = w.players.size() + w.groups.size();
				drawerButton("access", bx, y, iw - (bx - x), "Доступ" + (n > 0 ? " (" + n + ")" : ""), 3,
						() -> openDrawer(3));
			}
			y += 16;
		}
		boolean canUpdate = s.w(64);
		boolean canGive = s.w(256);
		if (canUpdate || canGive) {
			int bw = canUpdate && canGive ? half : iw;
			int bx = x;
			if (canUpdate) {
				// The key holds the action and the warp name, so a pending confirmation belongs to
				// this warp only.
				String key = "update:" + name;
				button("update", bx, y, bw, 13, asking(key) ? "Точно сюда?" : "Перенести", !busy, () -> {
					if (confirmed(key)) {
						TpClient.act((byte) 8, name, "", 0);
					}
				}, asking(key) ? 0xFFFFC83D : 0xFF5AA8FF);
				if (hover(bx, y, bw, 13)) {
					tooltip.add("Варп встанет туда, где вы стоите сейчас");
				}
				bx += bw + 3;
			}
			if (canGive) {
				drawerButton("give", bx, y, iw - (bx - x), "Передать", 4, () -> openDrawer(4));
			}
			y += 16;
		}
		if (s.w(32)) {
			String key = "delete:" + name;
			button("delete", x, y, iw, 13, asking(key) ? "Точно удалить «" + name + "»?" : "Удалить",
					!busy, () -> {
						if (confirmed(key)) {
							TpClient.act((byte) 3, name, "", 0);
						}
					}, 0xFFFF8A7A);
			y += 16;
		}
		if (!w.welcome.isEmpty() && canWelcome) {
			y = wrap("\u00a77Приветствие: \u00a7f" + w.welcome, x, y + 2, iw, 0xFFD8D8DE, 0);
		}
		return y + 4;
	}

	/* The button of a drawer form: the arrow shows whether its form is open. */
	private void drawerButton(String name, int x, int y, int w, String text, int page, Runnable action) {
		boolean open = drawerOpen && drawer == page;
		// Drawer buttons stay enabled while a request is pending, unlike the action buttons.
		button(name, x, y, w, 13, text, true, action);
		/* The arrow is drawn only where it does not overlap the text: */
		if (field_146289_q.func_78256_a(text) <= w - 18) {
			Ui.icon(open ? Ui.RIGHT : Ui.LEFT, x + w - 7, y + 4, 0xFFC8D8EC);
		}
	}

	/* One limit bar: the caption with the values and below a thin bar that
	   turns yellow when the limit is running out and red when it is reached.
	   Returns the y right after the bar (or after the caption without a limit). */
	private int bar(int x, int y, int w, String label, int used, int max) {
		if (max < 0) {
			field_146289_q.func_78276_b(label + ": " + used + " \u00a77(без лимита)", x, y, 0xFFD8D8DE);
			return y + 11;
		}
		field_146289_q.func_78276_b(label + ": " + used + " / " + max, x, y, 0xFFD8D8DE);
		int yb = y + 10;
		Ui.rect(x, yb, x + w, yb + 3, 0xFF2A2A33);
		// Example: w = 100, used = 3, max = 10 gives 30 px. The fill is capped at the full width
		// when used is over max. With max 0, the bar is full as soon as anything is used.
		int fill = max <= 0 ? (used > 0 ? w : 0) : Math.min(w, w * used / max);
		Ui.rect(x, yb, x + fill, yb + 3,
				used >= max ? 0xFFFF6B60 : used * 10 >= max * 8 ? 0xFFFFC83D : 0xFF4CE07F);
		return yb + 7;
	}

	/* The personal limit block: three bars (all, public and private warps)
	   and the multi-line server note with its lines joined by ';': */
	private int limits(State s, int x, int y, int w) {
		if ((s.wflags & 8) == 0) {
			field_146289_q.func_78276_b("Варпов: " + s.total + " \u00a77(лимитов нет)", x, y, 0xFFD8D8DE);
			return y + 11;
		}
		y = bar(x, y, w, "Всего", s.total, s.totalMax);
		y = bar(x, y, w, "Публичные", s.pub, s.pubMax);
		y = bar(x, y, w, "Приватные", s.priv, s.privMax);
		// Only a note whose first newline comes after its first character is shown here. Its lines
		// are joined by ';' to fit the panel.
		if (!s.limitNote.isEmpty() && s.limitNote.indexOf('\n') > 0) {
			y = wrap("\u00a78" + s.limitNote.replace('\n', ';'), x, y, w, 0xFF60606A, 0);
		}
		return y;
	}

	/* The height of the message area under the scrolled part of a panel -
	   the message box depends on the panel width and on the length of the
	   text, so it is measured before the scrolled window is clamped. */
	private int messageHeight(int width) {
		// Keep this in step with message(): the same 8000 ms cutoff and line count, because the
		// space reserved here must match what is drawn. Example: two wrapped lines give 2 * 10 + 6
		// = 26 px, which is the 24 px box plus 2 px. While busy, 14 px is kept for the waiting
		// text.
		String m = TpClient.message;
		if (TpClient.busy()) {
			return 14;
		}
		if (m == null || m.isEmpty() || System.currentTimeMillis() - TpClient.messageAt > 8000) {
			return 0;
		}
		return field_146289_q.func_78271_c(m, width).size() * 10 + 6;
	}

	/* The message area under the scrolled part: while a request waits for
	   the server - the animated waiting text, for 8 seconds after the reply -
	   its text in a tinted box (green for a success, red for a denial),
	   otherwise nothing. */
	private void message(int x, int y, int width) {
		if (TpClient.busy()) {
			// Cycles through 0 to 3 dots, one step every 300 ms.
			int dots = (int) (System.currentTimeMillis() / 300 % 4);
			field_146289_q.func_78276_b("Ждём сервер" + "...".substring(0, dots), x + 1, y + 3,
					0xFF8A8A96);
			return;
		}
		String m = TpClient.message;
		if (m == null || m.isEmpty() || System.currentTimeMillis() - TpClient.messageAt > 8000) {
			return;
		}
		int hgt = field_146289_q.func_78271_c(m, width).size() * 10 + 4;
		Ui.rect(x - 2, y, x + width + 2, y + hgt, TpClient.messageOk ? 0x3036C46A : 0x40D9534F);
		wrap(m, x, y + 2, width, TpClient.messageOk ? 0xFF7FE0A0 : 0xFFFF8A7A, 0);
	}

	private void drawBottom(State s) {
		int y = y0 + h - 19;
		Ui.rect(x0 + 1, y - 2, x0 + w - 1, y - 1, 0xFF22222A);
		/* The buttons are laid out right to left: the new warp button first,
		   then the server extras while they fit into the right half: */
		int right = x0 + w - 4;
		boolean busy = TpClient.busy();
		// Only in the warps tab, and only with the 16 or 8 flag. The button takes the rightmost
		// place before any extras.
		if (section == 0 && s.warpsOn() && (s.w(16) || s.w(8))) {
			int bw = field_146289_q.func_78256_a("+ Новый варп") + 14;
			right -= bw;
			button("new", right, y, bw, 15, "+ Новый варп", true, () -> openDrawer(1));
			right -= 3;
		}
		// Going from the last extra backwards keeps the list order left to right. The loop stops
		// at the first extra that would cross the middle of the window, so the extras before it
		// are dropped even if they are narrower.
		for (int i = s.extras.size() - 1; i >= 0; i--) {
			State.Extra e = s.extras.get(i);
			// An extra's button is at most 70 px wide.
			int bw = Math.min(70, field_146289_q.func_78256_a(e.title) + 12);
			if (right - bw < x0 + w / 2) {
				break;
			}
			right -= bw;
			button("extra:" + e.id, right, y, bw, 15, e.title, !busy,
					() -> TpClient.act((byte) 30, e.id, "", 0));
			if (hover(right, y, bw, 15) && !e.tooltip.isEmpty()) {
				tooltip.add(e.tooltip);
			}
			right -= 3;
		}
		/* The live status of the selected section, the tooltip explains it: */
		List<String> tip = new ArrayList<>();
		String left;
		if (section == 0) {
			if (!s.warpsOn()) {
				left = "";
			} else if ((s.wflags & 8) != 0) {
				left = "Мои варпы: " + s.total + "/" + max(s.totalMax) + " \u00a77(публ. " + s.pub + "/"
						+ max(s.pubMax) + ", прив. " + s.priv + "/" + max(s.privMax) + ")";
				if (!s.limitNote.isEmpty()) {
					for (String l : s.limitNote.split("\n")) {
						tip.add("\u00a77" + l);
					}
				}
			} else {
				left = "Мои варпы: " + s.total;
			}
			if (!s.timersNote.isEmpty()) {
				tip.add("\u00a76" + s.timersNote);
			}
			if (!s.feesNote.isEmpty()) {
				tip.add("\u00a76" + s.feesNote);
			}
		} else if (section == 1) {
			left = !s.homesOn() ? "" : s.home != null
					? "Дом: \u00a7a" + (s.home.pub ? "общедоступный" : "приватный")
					: "Дом: \u00a77не установлен";
			if (!s.homeNote.isEmpty()) {
				tip.add("\u00a76" + s.homeNote);
			}
		} else {
			left = !s.playersOn() ? "" : "Запросы ко мне: " + (s.accepting ? "\u00a7aпринимаю"
					: "\u00a7cне принимаю");
			if (s.playersOn()) {
				tip.add(s.cancelSeconds > 0 ? "\u00a77Запрос действует " + s.cancelSeconds + " с."
						: "\u00a77Запрос действует, пока его не примут или не отклонят.");
				if (!s.accepting) {
					tip.add("\u00a77Вам никто не может отправить запрос (/tptoggle).");
				}
			}
		}
		// The status text is cut to the space left of the buttons. The tooltip only reacts over
		// the part actually shown.
		String shown = Ui.trim(field_146289_q, left, right - x0 - 4 - 4);
		field_146289_q.func_78276_b(shown, x0 + 4 + 2, y + 4, 0xFFD8D8DE);
		if (!tip.isEmpty() && hover(x0 + 4, y, field_146289_q.func_78256_a(shown) + 4, 15)) {
			tooltip.addAll(tip);
		}
	}

	private static String max(int m) {
		// A negative limit is shown as "-".
		return m < 0 ? "-" : String.valueOf(m);
	}

}

/*
 * Draws the server's top lists from ProfileClient.tops, the latest answer the client received. The
 * first init sends the request, and the tick method asks again once a recount is overdue. Each
 * frame, func_73863_a chooses between a waiting, error or empty view. When boards exist it
 * resolves the current board, then draws the page tabs with pages, the sort row with sorts for
 * grouped boards, and the list with its footer through list and row. Each step appends to dbg,
 * which is handed to debug at the end of the frame. The static lastBoard and LAST_SORT outlive the
 * screen, so a new GuiTops starts where the last one was left.
 */
package su.fm.fineprofile.client;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiScreen;

import su.fm.finelib.client.Faces;
import su.fm.fineprofile.net.Proto;

/**
 * the top lists of the server: one tab per page, a sort switch
 * under the header for grouped boards, your own place under
 * the list
 */
public class GuiTops extends BaseGui {

	/**
	 * Height of one list row, and the step the scrolled content grows by per entry.
	 */
	private static final int ROW_H = 18;
	/**
	 * Formats a board's updatedAt in the footer as hours and minutes, in the JVM's default time
	 * zone.
	 */
	private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm", Locale.ROOT);
	/** remembered between opens */
	private static String lastBoard = "";
	/** the sort the player last picked on each page */
	private static final Map<String, String> LAST_SORT = new HashMap<>();

	/**
	 * May name a board the server no longer sends; every frame resolves it through t.board and
	 * stores the result back.
	 */
	private String board;
	/**
	 * Cleared at the start of every frame and filled while drawing, so it only ever holds the
	 * current frame's state.
	 */
	private final StringBuilder dbg = new StringBuilder();

	public GuiTops(GuiScreen parent) {
		super(parent);
		this.board = lastBoard;
	}

	@Override
	public void func_73866_w_() {
		super.func_73866_w_();
		// openedAt is set only here, so a repeated init of the same screen keeps the first time
		// and sends no second request.
		if (openedAt == 0) {
			openedAt = System.currentTimeMillis();
			ProfileClient.askTops();
		}
	}

	@Override
	public void func_146281_b() {
		super.func_146281_b();
		// Saved on close so the next GuiTops opens on the same board.
		lastBoard = board;
	}

	/** asks again once the next recount is overdue, at most every half minute */
	public void func_73876_c() {
		TopsState t = ProfileClient.tops;
		long now = System.currentTimeMillis();
		// Needs a known recount time, a 5 second grace after it, and 30 seconds since the last
		// ask. For example, with nextAt 100000 and server time 105001 it asks, unless the previous
		// ask was 20 seconds ago.
		if (t != null && t.nextAt > 0 && t.serverTime() > t.nextAt + 5000L && now - ProfileClient.topsAskedAt > 30000L) {
			ProfileClient.askTops();
		}
	}

	@Override
	protected boolean ownKey(int key) {
		// An unbound key has code 0 and must not match key 0.
		return ClientProxy.TOPS.func_151463_i() != 0 && key == ClientProxy.TOPS.func_151463_i();
	}

	private static List<String> help() {
		List<String> out = new ArrayList<>();
		out.add("\u00a7lТопы");
		out.add("Лучшие игроки сервера: по фаникам, по онлайну на "
				+ "этом сервере (сортировки под шапкой: 24 часа, "
				+ "7 дней, 1 месяц, за вайп, всё время) и по онлайну "
				+ "на всех серверах проекта.");
		out.add("Ваша строка подсвечена, ваше место - под списком, "
				+ "даже если вы не в топе.");
		out.add("\u00a77Списки пересчитываются раз в несколько минут, "
				+ "время следующего - внизу справа.");
		return out;
	}

	/** the local player's name, empty without a session */
	private String me() {
		return field_146297_k.func_110432_I() == null ? "" : field_146297_k.func_110432_I().func_111285_a();
	}

	@Override
	public void func_73863_a(int mx, int my, float partialTicks) {
		begin(mx, my);
		dbg.setLength(0);
		int tx = header(Ui.CUP, "Топы", help());
		TopsState t = ProfileClient.tops;
		// Checked in order: the server lacks the mod, no answer yet (after 6 seconds the waiting
		// text becomes a failure text), a protocol mismatch, then no boards at all.
		if (!ProfileClient.serverHas) {
			wrap("На этом сервере нет FineProfile.", x0 + 10, by + 8, w - 20, 0xFF8A8A96);
			dbg.append("view none\n");
		} else if (t == null) {
			wrap(System.currentTimeMillis() - openedAt > 6000
					? "Сервер не ответил. Попробуйте открыть окно ещё раз."
					: "Спрашиваем сервер...", x0 + 10, by + 8, w - 20, 0xFF8A8A96);
			dbg.append("view waiting\n");
		} else if (t.version != Proto.VERSION) {
			wrap("На сервере другая версия FineProfile: обновите клиент "
					+ "через лаунчер.", x0 + 10, by + 8, w - 20, 0xFF8A8A96);
			dbg.append("view version\n");
		} else if (t.boards.isEmpty()) {
			wrap(t.note.isEmpty() ? "Топов пока нет." : t.note, x0 + 10, by + 8, w - 20, 0xFF8A8A96);
			dbg.append("view empty ").append(t.note.replace(' ', '_')).append('\n');
		} else {
			TopsState.Board b = t.board(board);
			// Storing the resolved id keeps a later click or save from using a stale name.
			board = b.id;
			int sy = pages(t, b, tx);
			// Only boards with a group have several sorts on their page.
			if (!b.group.isEmpty()) {
				sy = sorts(t, b, sy);
			}
			list(t, b, sy);
		}
		end();
		debug("tops", dbg);
	}

	/** the page tabs, one per page: in the header when they fit,
	 * otherwise in lines under it; returns the y the next row
	 * starts at */
	private int pages(TopsState t, TopsState.Board b, int tx) {
		// Keeps the first board of each page in the server's order; that board is the tab's
		// fallback target.
		List<TopsState.Board> pages = new ArrayList<>();
		List<String> keys = new ArrayList<>();
		for (TopsState.Board o : t.boards) {
			if (!keys.contains(o.page())) {
				keys.add(o.page());
				pages.add(o);
			}
		}
		// Each tab takes its text width plus 14, plus a 2 pixel gap; the start of -2 drops the
		// last gap. Titles of 30 and 40 pixels need 44 + 2 + 54 = 100.
		int need = -2;
		for (TopsState.Board o : pages) {
			need += field_146289_q.func_78256_a(o.pageTitle()) + 16;
		}
		// The tabs must end 34 pixels before the right edge to share the header line.
		boolean inHeader = tx + need <= x0 + w - 34;
		int sx = inHeader ? tx : x0 + 4;
		int sy = inHeader ? y0 + 4 : by;
		int right = inHeader ? x0 + w - 34 : x0 + w - 4;
		for (TopsState.Board o : pages) {
			String title = o.pageTitle();
			// Capped so a single long title still fits on one line.
			int sw = Math.min(right - x0 - 4, field_146289_q.func_78256_a(title) + 14);
			// Only wraps when the tab is not first on its line, so an oversized tab never leaves
			// an empty line behind; tabs in the header never wrap.
			if (!inHeader && sx > x0 + 4 && sx + sw > right) {
				sx = x0 + 4;
				sy += 15;
			}
			String key = o.page();
			String first = o.id;
			// Grouped pages use their group in the id, so the tab keeps the same id whatever sort
			// is selected.
			segment("board:" + (o.group.isEmpty() ? o.id : o.group), sx, sy, sw,
					title, key.equals(b.page()),
					() -> {
						/* back to the sort where the player left
						 * it, but never one the server no longer
						 * sends */
						String last = LAST_SORT.get(key);
						TopsState.Board l = last == null ? null : t.board(last);
						// t.board can hand back a different board for an unknown id, so the id and
						// page are checked before the remembered sort is used.
						board = l != null && l.id.equals(last) && key.equals(l.page()) ? last : first;
					});
			sx += sw + 2;
		}
		dbg.append("pages ").append(inHeader ? "header" : "lines").append(' ')
				.append(String.join(",", keys)).append('\n');
		// Tabs in the header leave the body starting at by; wrapped tabs push it 16 pixels below
		// their last line.
		return inHeader ? by : sy + 16;
	}

	/** the sort switch of the current page; returns the y the
	 * list starts at */
	private int sorts(TopsState t, TopsState.Board b, int sy) {
		String label = "Сортировка:";
		int sx = x0 + 6;
		field_146289_q.func_78276_b(label, sx, sy + 3, 0xFF8A8A96);
		int from = sx + field_146289_q.func_78256_a(label) + 5;
		int right = x0 + w - 4;
		sx = from;
		StringBuilder ids = new StringBuilder();
		for (TopsState.Board o : t.boards) {
			if (!o.page().equals(b.page())) {
				continue;
			}
			// Sort buttons wrap back to the column after the label, not to the left edge.
			int sw = Math.min(right - from, field_146289_q.func_78256_a(o.title) + 14);
			if (sx > from && sx + sw > right) {
				sx = from;
				sy += 15;
			}
			String id = o.id;
			String key = o.page();
			segment("sort:" + id, sx, sy, sw, o.title, o.id.equals(b.id),
					() -> {
						board = id;
						// Remembered per page, so the tab click in pages can return to this sort.
						LAST_SORT.put(key, id);
					});
			sx += sw + 2;
			ids.append(ids.length() == 0 ? "" : ",").append(id)
					.append('=').append(o.title.replace(' ', '_'));
		}
		dbg.append("sorts ").append(ids).append(" on ").append(b.id).append('\n');
		return sy + 16;
	}

	/** the list itself: the info line on top, your own place and
	 * the refresh time below */
	private void list(TopsState t, TopsState.Board b, int ly) {
		int lx = x0 + 4;
		int lw = w - 8;
		// The bottom 26 pixels hold the two footer lines, drawn at foot + 4 and foot + 15.
		int foot = bb - 26;
		Ui.rect(lx, ly, lx + lw, foot, 0xFF18181F);
		Ui.frame(lx, ly, lx + lw, foot, 0xFF24242C);

		String me = me();
		dbg.append("board ").append(b.id).append(" rows ").append(b.rows.size())
				.append(" total ").append(b.total).append(" own ").append(b.ownState).append(' ')
				.append(b.ownPlace).append(' ').append((long) b.ownValue)
				.append(" updated ").append(b.updatedAt)
				.append(" note ").append(b.note.replace(' ', '_'))
				.append(" info ").append(b.info.replace(' ', '_')).append('\n');
		int top0 = ly + 1;
		if (!b.info.isEmpty()) {
			Ui.icon(Ui.INFO, lx + 6, ly + 4, 0xFF5AA8FF);
			field_146289_q.func_78276_b(Ui.trim(field_146289_q, b.info, lw - 22),
					lx + 14, ly + 4, 0xFF8A8A96);
			if (hover(lx + 2, ly + 2, lw - 4, 11)) {
				hint(b.info);
			}
			Ui.rect(lx + 4, ly + 14, lx + lw - 4, ly + 15, 0xFF26262E);
			// The info line and its divider move the list top down to 16 pixels below ly.
			top0 = ly + 16;
		}
		if (b.rows.isEmpty()) {
			wrap(b.note.isEmpty() ? "Список пуст." : b.note, lx + 8, top0 + 7, lw - 16, 0xFF8A8A96);
		}
		// The callback draws every row and returns the content height: 10 rows start at top + 2
		// and end at top + 182, giving 184.
		scrolled(2, lx + 1, top0, lw - 2, foot - top0 - 1, top -> {
			int y = top + 2;
			for (TopsState.Entry e : b.rows) {
				// The own row is found by name, ignoring case.
				row(b, e, lx, lw, y, e.name.equalsIgnoreCase(me));
				y += ROW_H;
			}
			return y - top + 2;
		});

		// oc stays bright only in the branch with a real place, and the check below uses that to
		// choose the layout with a value.
		int oc = 0xFFD8D8DE, wc = 0xFF8A8A96;
		boolean coin = false;
		String own;
		if (b.ownState == 1) {
			own = "Вас нет в топе: вы в списке исключений.";
			oc = 0xFF8A8A96;
		} else if (b.ownState != 2 && b.ownPlace > 0) {
			own = "Ваше место " + b.ownPlace + " - ";
			coin = b.unit == Proto.U_MONEY && Ui.hasCoin();
		} else {
			own = !b.absent.isEmpty() ? b.absent
					: b.unit == Proto.U_MONEY ? "Вас нет в этом топе: пока нет фаников."
					: "Вас нет в этом топе: онлайн ещё не записан.";
			oc = 0xFF8A8A96;
		}
		if (oc == 0xFFD8D8DE) {
			field_146289_q.func_78276_b(own, lx + 4, foot + 4, oc);
			int vx = lx + 4 + field_146289_q.func_78256_a(own);
			if (coin) {
				Ui.coin(vx, foot + 3, 10);
				vx += 12;
			}
			String v = value(b, b.ownValue);
			field_146289_q.func_78276_b(Ui.trim(field_146289_q, v, lx + lw - 4 - vx),
					vx, foot + 4, b.unit == Proto.U_MONEY ? 0xFFFFD86B : 0xFFFFFFFF);
			// This extended text only feeds the debug line.
			own = own + (coin ? "[coin]" : "") + v;
		} else {
			field_146289_q.func_78276_b(Ui.trim(field_146289_q, own, lw - 8), lx + 4, foot + 4, oc);
		}
		String when;
		// With rows shown, a note replaces the time in amber; with no rows the note is already in
		// the list body.
		if (!b.note.isEmpty() && !b.rows.isEmpty()) {
			when = b.note;
			wc = 0xFFFFC83D;
		} else {
			// Milliseconds left until the recount. 125000 gives 2 minutes and 5 seconds; zero or
			// less reads as recounting.
			long next = t.nextAt - t.serverTime();
			when = (b.updatedAt > 0 ? "Обновлено в " + TIME.format(new Date(b.updatedAt)) + ", " : "") + (next > 0
					? "следующее через " + Ui.two(next / 60000) + ":" + Ui.two(next / 1000 % 60)
					: "пересчитывается...");
		}
		field_146289_q.func_78276_b(Ui.trim(field_146289_q, when, lw - 8), lx + 4, foot + 15, wc);
		dbg.append("foot ").append(own.replace(' ', '_')).append(" | ").append(when.replace(' ', '_')).append('\n');
	}

	private String value(TopsState.Board b, double v) {
		// U_MONEY is money. Any other unit is hours, with the value cut to a whole long.
		return b.unit == Proto.U_MONEY
				? Ui.money(v) + (Ui.hasCoin() ? "" : " фаников")
				: Ui.hours((long) v);
	}

	private void row(TopsState.Board b, TopsState.Entry e, int lx, int lw, int y, boolean own) {
		int rw = lw - 3 - 8;
		boolean hov = hover(lx + 2, y, rw, ROW_H);
		if (own) {
			Ui.rect(lx + 2, y, lx + 2 + rw, y + ROW_H, 0x603A8DDE);
		} else if (hov) {
			Ui.rect(lx + 2, y, lx + 2 + rw, y + ROW_H, 0x20FFFFFF);
		}
		Ui.rect(lx + 6, y + ROW_H - 1, lx + rw - 2, y + ROW_H, 0x14FFFFFF);

		/* the first three places get a medal colour: a tinted band,
		 * a stripe on its left edge and the number in that colour */
		int place = e.place;
		// Zero means no medal and selects the grey plain number below.
		int medal = place == 1 ? 0xFFFFD24A : place == 2 ? 0xFFC8CCD6 : place == 3 ? 0xFFD8915A : 0;
		String p = String.valueOf(place);
		int pw = field_146289_q.func_78256_a(p);
		if (medal != 0) {
			// Keeps the medal's RGB at alpha 0x40 for the tinted band.
			Ui.rect(lx + 6, y + 2, lx + 28, y + ROW_H - 3, (medal & 0xFFFFFF) | 0x40000000);
			Ui.rect(lx + 6, y + 2, lx + 8, y + ROW_H - 3, medal);
			field_146289_q.func_78261_a(p, lx + 18 - pw / 2 + 1, y + 5, medal);
		} else {
			field_146289_q.func_78276_b(p, lx + 18 - pw / 2 + 1, y + 5, 0xFF8A8A96);
		}

		Faces.draw(e.name, lx + 33, y + 3, 12);
		field_146289_q.func_78276_b(Ui.trim(field_146289_q, e.name, lw / 2),
				lx + 50, y + 5, own ? 0xFFFFFFFF : 0xFFD8D8DE);
		String v = value(b, e.value);
		int vw = field_146289_q.func_78256_a(v);
		// Right-aligned within the row; a coin icon, when present, goes 12 pixels left of the
		// value.
		int vx = lx + rw - 6 - vw;
		field_146289_q.func_78276_b(v, vx, y + 5, b.unit == Proto.U_MONEY ? 0xFFFFD86B : own ? 0xFFFFFFFF : 0xFFD8D8DE);
		if (b.unit == Proto.U_MONEY && Ui.hasCoin()) {
			Ui.coin(vx - 12, y + 4, 10);
		}

		zone("row:" + e.place + ":" + e.name, lx + 2, y, rw, ROW_H, () -> {
		});
		dbg.append("row ").append(e.place).append(' ').append(e.name)
				.append(' ').append(v.replace(' ', '_')).append(own ? " own" : "").append('\n');
	}
}

package su.fm.fineteleport.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import su.fm.finelib.client.ScrollBars;

public class GuiTeleport extends GuiScreen {
	/**
	 * Static, so the chosen sort order is kept when the screen is closed and opened again.
	 */
	private static int sort = -1;
	private int section;
	private int filter;
	private int homeFilter;
	private String selected;
	private String homeSelected;
	private String playerSelected;
	private int drawer = 0;
	private boolean drawerOpen;
	private float anim;
	/** Warp edited in the side drawer. */
	private String drawerWarp;

	private int x0;
	private int y0;
	private int w;
	private int h;
	private int bh;

	/** A clickable area registered while drawing. */
	private static final class Zone {
		final String name;
		final int x;
		final int y;
		final int w;
		final int h;
		final Runnable action;

		Zone(String name, int x, int y, int w, int h, Runnable action) {
			this.name = name;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.action = action;
		}
	}

	/**
	 * Rebuilt while drawing; the list order is the paint order, so later zones lie on top of
	 * earlier ones.
	 */
	private final List<Zone> zones = new ArrayList<Zone>();
	private GuiTextField searchField;
	private GuiTextField nameField;
	private GuiTextField createWelcomeField;
	private GuiTextField welcomeField;
	private GuiTextField accessField;
	private GuiTextField giveField;
	private GuiTextField homeAccessField;
	private GuiTextField autoField;
	/** The fields drawn this frame; mouse clicks are passed to them. */
	private final List<GuiTextField> visibleFields = new ArrayList<GuiTextField>();
	/** Scroll offset per page id. */
	private final Map<Integer, Integer> scroll = new HashMap<Integer, Integer>();
	private int scrollPage = -1;
	private int scrollMax;
	private final ScrollBars bars = new ScrollBars(scroll);
	private int pressY;
	private String confirm;
	/** Keys of the rows in the current list, for click and arrow selection. */
	private final List<String> rowKeys = new ArrayList<String>();

	private void drawHomeAccess(State s, int x, int top, int dwid, int bottom) {
		int ix = x + 7;
		int iw = dwid - 14;
		int y = top;
		State.Home home = s.home;
		if (home == null) {
			field_146289_q.func_78276_b("\u0414\u043e\u043c\u0430 \u043d\u0435\u0442.", ix, y, 0xFF8A8A96);
			return;
		}
		boolean canInv = s.h(32);
		boolean canUninv = s.h(64);
		// public: anyone may enter, your own invites are moot there
		if (home.pub) {
			y = wrap("\u00a78\u0414\u043e\u043c \u043e\u0431\u0449\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0439: \u043f\u0440\u0438\u0439\u0442\u0438 \u043c\u043e\u0436\u0435\u0442 \u043b\u044e\u0431\u043e\u0439. \u041f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u044f \u043d\u0443\u0436\u043d\u044b \u043f\u0440\u0438\u0432\u0430\u0442\u043d\u043e\u043c\u0443 \u0434\u043e\u043c\u0443.", ix, y, iw, 0xFF60606A, 0);
			y += 2;
		}
		if (canInv) {
			textField("haccess", homeAccessField, ix, y, "\u043d\u0438\u043a \u0438\u0433\u0440\u043e\u043a\u0430");
			// Read each frame only to enable the button; the action reads the field again at click
			// time.
			String target = homeAccessField.func_146179_b().trim();
			button("haccess-invite", ix + iw - 46, y, 46, 12, "\u041f\u043e\u0437\u0432\u0430\u0442\u044c",
					!target.isEmpty() && !TpClient.busy(), () -> {
						TpClient.act((byte) 24, "", homeAccessField.func_146179_b().trim(), 0);
						homeAccessField.func_146180_a("");
					});
			y += 16;
		}
		// Locale.ROOT keeps the case-insensitive match independent of the user's locale; the same
		// text filters the online list.
		String q = homeAccessField.func_146179_b().trim().toLowerCase(Locale.ROOT);
		List<String> online = new ArrayList<String>();
		for (String p : s.online) {
			// Players already invited are left out, so nobody is offered twice.
			if (!home.invited.contains(p) && (q.isEmpty() || p.toLowerCase(Locale.ROOT).contains(q))) {
				online.add(p);
			}
		}
		// The callback returns the content height, e.g. two invited rows and no online section
		// give 11 + 24 + 2 = 37.
		scrolled(203, x + 2, y, dwid - 4, bottom - y, y0 -> {
			int yy = y0;
			field_146289_q.func_78276_b("\u041f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u044b (" + home.invited.size() + "):", ix, yy, 0xFF8A8A96);
			yy += 11;
			if (home.invited.isEmpty()) {
				field_146289_q.func_78276_b("\u00a78\u043d\u0438\u043a\u043e\u0433\u043e", ix, yy, 0xFF60606A);
				yy += 11;
			}
			for (String p : home.invited) {
				// Names are trimmed to iw - 20 to leave room for the 14-pixel cross chip; online
				// names use iw - 56 for the 50-pixel chip.
				field_146289_q.func_78276_b(Ui.trim(field_146289_q, p, iw - 20), ix + 2, yy + 1, 0xFFD8D8DE);
				if (canUninv) {
					chipIcon("huninvite:" + p, ix + iw - 14, yy, 14, Ui.CROSS, 0xFFFF8A7A,
								() -> TpClient.act((byte) 25, "", p, 0));
				}
				yy += 12;
			}
			if (canInv) {
				yy += 3;
				field_146289_q.func_78276_b("\u0412 \u0441\u0435\u0442\u0438:", ix, yy, 0xFF8A8A96);
				yy += 11;
				if (online.isEmpty()) {
					field_146289_q.func_78276_b("\u00a78\u043d\u0438\u043a\u043e\u0433\u043e", ix, yy, 0xFF60606A);
					yy += 11;
				}
				for (String p : online) {
					field_146289_q.func_78276_b(Ui.trim(field_146289_q, p, iw - 56), ix + 2, yy + 1, 0xFFD8D8DE);
					chip("hinvite:" + p, ix + iw - 50, yy, 50, "\u041f\u043e\u0437\u0432\u0430\u0442\u044c", 0xFF7FE0A0, () -> TpClient.act((byte) 24, "", p, 0));
					yy += 12;
				}
			}
			return yy - y0 + 2;
		});
	}

	@Override
	protected void func_73869_a(char c, int key) {
		// an active field takes everything (enter runs the action bound to it)
		for (GuiTextField f : fields()) {
			if (f != null && f.func_146206_l()) {
				if (key == Keyboard.KEY_ESCAPE) {
					f.func_146195_b(false);
					return;
				}
				if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
					enter(f);
					return;
				}
				if (key == Keyboard.KEY_TAB) {
					return;
				}
				f.func_146201_a(c, key);
				if (f == searchField) {
					// Typing changes the result list, so that section's list (page 100, 102 or
					// 104) jumps back to the top.
					scroll.put(section == 0 ? 100 : section == 1 ? 102 : 104, 0);
				}
				return;
			}
		}
		if (key == Keyboard.KEY_NONE) {
			return;
		}
		if (key == Keyboard.KEY_ESCAPE) {
			if (drawerOpen) {
				closeDrawer();
			} else {
				close();
			}
			return;
		}
		if (key == Keyboard.KEY_F && func_146271_m()) { // Ctrl+F: search
			unfocus();
			searchField.func_146195_b(true);
			return;
		}
		if (key == Keyboard.KEY_UP || key == Keyboard.KEY_DOWN) {
			step(key == Keyboard.KEY_UP ? -1 : 1);
			return;
		}
		// enter: teleport to the selected warp, or visit the selected home
		if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
			State s = TpClient.state;
			if (s == null) {
				return;
			}
			if (section == 0 && selected != null) {
				go(selected);
			} else if (section == 1 && homeSelected != null) {
				boolean own = homeSelected.isEmpty();
				// The ternary binds first: the own row (empty key) needs a home and flag 1;
				// another player's row needs flag 16 or 512.
				if (own ? s.home != null && s.h(1) : s.h(16) || s.h(512)) {
					TpClient.act((byte) 20, homeSelected, "", 0);
				}
			}
			return;
		}
		// Closes on the inventory key, or on the OPEN binding when it has a key code.
		if (key == field_146297_k.field_71474_y.field_151445_Q.func_151463_i() || ClientProxy.OPEN.func_151463_i() != 0 && key == ClientProxy.OPEN.func_151463_i()) {
			close();
		}
	}

	/** Arrow keys: select the next or previous row of the current list. */
	private void step(int d) {
		if (rowKeys.isEmpty()) {
			return;
		}
		String cur = section == 0 ? selected : section == 1 ? homeSelected : playerSelected;
		// A selection missing from the current list (or none) restarts at the first row.
		int i = cur == null ? -1 : rowKeys.indexOf(cur);
		// Clamped, not wrapped: with 5 rows, Down on row 4 stays on 4 and Up on row 0 stays on 0.
		int next = Math.max(0, Math.min(rowKeys.size() - 1, i < 0 ? 0 : i + d));
		if (section == 0) {
			selected = rowKeys.get(next);
		} else if (section == 1) {
			homeSelected = rowKeys.get(next);
		} else {
			playerSelected = rowKeys.get(next);
		}
		confirm = null;
		// bring the row into the scroll area (rows are 12 pixels high; the first home row is not scrolled)
		int page = section == 0 ? 100 : section == 1 ? 102 : 104;
		// The home list's first row sits above the scroll area, so its index is -1 and scrolling
		// is left alone.
		int index = section == 1 ? next - 1 : next;
		if (index >= 0) {
			int s = scroll.getOrDefault(page, 0).intValue();
			int rowTop = index * 12;
			// Example: bh = 200 gives 140 visible pixels; row 15 (top 180) at scroll 0 moves the
			// scroll to 180 + 12 - 140 = 52.
			int visible = Math.max(12, bh - 60);
			if (rowTop < s) {
				scroll.put(page, rowTop);
			} else if (rowTop + 12 > s + visible) {
				scroll.put(page, rowTop + 12 - visible);
			}
		}
	}

	/** Enter inside a field: runs that field's action instead of teleporting. */
	private void enter(GuiTextField f) {
		State s = TpClient.state;
		if (f == nameField || f == createWelcomeField) {
			// Both creation fields submit the same form.
			create();
		} else if (f == welcomeField && s != null && drawerWarp != null) {
			// A blank welcome text is not sent, but the field still loses focus below.
			if (!welcomeField.func_146179_b().trim().isEmpty()) {
				TpClient.act((byte) 5, drawerWarp, welcomeField.func_146179_b().trim(), 0);
			}
		} else if (f == accessField && drawerWarp != null) {
			invite(drawerWarp);
			// These branches return early so the field keeps focus for the next entry.
			return;
		} else if (f == giveField) {
			return;
		} else if (f == homeAccessField && !homeAccessField.func_146179_b().trim().isEmpty()) {
			TpClient.act((byte) 24, "", homeAccessField.func_146179_b().trim(), 0);
			homeAccessField.func_146180_a("");
			return;
		} else if (f == autoField && !autoField.func_146179_b().trim().isEmpty()) {
			TpClient.act((byte) 46, "add", autoField.func_146179_b().trim(), 0);
			autoField.func_146180_a("");
			return;
		} else if (f == searchField && !rowKeys.isEmpty()) {
			// Enter in the search box selects the first result
			if (section == 0) {
				selected = rowKeys.get(0);
			} else if (section == 2) {
				playerSelected = rowKeys.get(0);
			} else {
				// skip the first home row when there is another
				homeSelected = rowKeys.size() > 1 ? rowKeys.get(1) : rowKeys.get(0);
			}
		}
		f.func_146195_b(false);
	}

	private String lastClickInfo = "";

	@Override
	protected void func_73864_a(int x, int y, int button) {
		// Stored before any zone action runs, so actions can read where the press began.
		pressY = y;
		for (GuiTextField f : visibleFields) {
			// Every visible field sees the click, so clicking elsewhere takes focus away from the
			// one that had it.
			f.func_146192_a(x, y, button);
		}
		// zones are stacked; last one is topmost (overlay above its host)
		for (int i = zones.size() - 1; i >= 0; i--) {
			Zone z = zones.get(i);
			if (Ui.in(x, y, z.x, z.y, z.w, z.h)) {
				lastClickInfo = x + " " + y + " " + button + " " + z.name + " " + z.x + " " + z.y + " " + z.w + " " + z.h;
				// Any button consumes the click over a zone, but only the left button runs its
				// action.
				if (button == 0) {
					z.action.run();
				}
				return;
			}
		}
		lastClickInfo = x + " " + y + " " + button + " none";
		// a click outside the window closes the drawer
		if (button == 0 && drawerOpen && !Ui.in(x, y, x0, y0, w, h)) {
			closeDrawer();
		}
	}

	@Override
	protected void func_146273_a(int x, int y, int button, long time) {
		// A drag taken by a scroll bar is not passed on to the screen.
		if (button == 0 && bars.drag(y)) {
			return;
		}
		super.func_146273_a(x, y, button, time);
	}

	@Override
	protected void func_146286_b(int x, int y, int which) {
		if (which == 0) {
			bars.release();
		}
		super.func_146286_b(x, y, which);
	}

	@Override
	public void func_146274_d() {
		super.func_146274_d();
		int wheel = Mouse.getEventDWheel();
		// scrollPage below 0 means no scroll area is under the wheel this frame.
		if (wheel != 0 && scrollPage >= 0) {
			// Each wheel notch moves 24 pixels, two 12-pixel rows; the result is clamped to
			// 0..scrollMax, e.g. 10 scrolled up gives 0.
			int s = scroll.getOrDefault(scrollPage, 0).intValue() + (wheel > 0 ? -24 : 24);
			scroll.put(scrollPage, Math.max(0, Math.min(scrollMax, s)));
		}
	}

	/** Writes GUI state to the debug file when -Dfineteleport.debug is set. */
	private static final String DEBUG = System.getProperty("fineteleport.debug");

	private long debugAt;

	private void debug(State s) {
		if (DEBUG == null) {
			return;
		}
		long now = System.currentTimeMillis();
		// At most one write every 250 ms, as this runs while drawing.
		if (now - debugAt < 250) {
			return;
		}
		debugAt = now;
		StringBuilder sb = new StringBuilder();
		sb.append("window ").append(x0).append(' ').append(y0).append(' ').append(w).append(' ').append(h)
				.append(" scale ").append(new ScaledResolution(field_146297_k, field_146297_k.field_71443_c, field_146297_k.field_71440_d).func_78325_e())
				.append(" gui ").append(field_146294_l).append('x').append(field_146295_m).append('\n');
		sb.append("section ").append(section).append(" filter ").append(filter).append(" hfilter ").append(homeFilter)
				.append(" sort ").append(sort).append(" selected ").append(selected).append(" home ").append(homeSelected)
				.append(" drawer ").append(drawer).append(" anim ").append(anim).append('\n');
		sb.append("click ").append(lastClickInfo).append(" confirm ").append(confirm).append('\n');
		sb.append("message ").append(TpClient.messageOk ? "ok " : "no ").append(TpClient.message.replace('\n', '|')).append('\n');
		if (s != null) {
			sb.append("state wflags ").append(s.wflags).append(" wperms ").append(s.wperms)
					.append(" hflags ").append(s.hflags).append(" hperms ").append(s.hperms)
					.append(" limits ").append(s.total).append('/').append(s.totalMax).append(' ')
					.append(s.pub).append('/').append(s.pubMax).append(' ').append(s.priv).append('/').append(s.privMax)
					.append(" offer ").append(s.offerWarp).append(" world ").append(s.world)
					.append(" online ").append(String.join(",", s.online)).append(" groups ").append(String.join(",", s.groups))
					.append(" extras ").append(s.extras.size()).append('\n');
			for (State.Warp wp : s.warps) {
				// Spaces become underscores so each value stays one space-separated token.
				sb.append("warp ").append(wp.name.replace(' ', '_')).append(' ').append(wp.owner).append(' ').append(wp.flags)
						.append(' ').append(wp.world).append(' ').append(wp.x).append(' ').append(wp.y).append(' ').append(wp.z)
						.append(" visits=").append(wp.visits).append(" welcome=").append(wp.welcome.replace(' ', '_'))
						.append(" players=").append(String.join(",", wp.players)).append(" groups=").append(String.join(",", wp.groups))
						.append('\n');
			}
			if (s.home != null) {
				sb.append("myhome ").append(s.home.world).append(' ').append(s.home.x).append(' ').append(s.home.y).append(' ').append(s.home.z)
						.append(" public=").append(s.home.pub).append(" invited=").append(String.join(",", s.home.invited)).append('\n');
			} else {
				sb.append("myhome none\n");
			}
			for (State.HomeRef r : s.homes) {
				sb.append("home ").append(r.owner).append(' ').append(r.flags).append('\n');
			}
			sb.append("players pflags ").append(s.pflags).append(" pperms ").append(s.pperms)
					.append(" cancel ").append(s.cancelSeconds).append(" accepting ").append(s.accepting)
					.append(" in ").append(s.inFrom.isEmpty() ? "-" : s.inFrom).append(' ').append(s.inHere).append(' ').append(s.inLeft)
					.append(" selected ").append(playerSelected).append(" poff ").append(s.poff.replace(' ', '_')).append('\n');
			for (State.Player pl : s.players) {
				sb.append("player ").append(pl.name).append(' ').append(pl.flags).append(' ').append(pl.left).append('\n');
			}
			sb.append("back flags ").append(s.bflags).append(" world ").append(s.bWorld.isEmpty() ? "-" : s.bWorld)
					.append(' ').append(s.bx).append(' ').append(s.by).append(' ').append(s.bz)
					.append(" off ").append(s.boff.replace(' ', '_')).append(" noright ").append(s.bNoRight.replace(' ', '_'))
					.append(" note ").append(s.bNote.replace(' ', '_')).append('\n');
			StringBuilder rs = new StringBuilder();
			for (State.Recent r : s.recents) {
				rs.append(rs.length() > 0 ? "," : "").append(r.name.replace(' ', '_'));
			}
			sb.append("recent max ").append(s.recentMax).append(' ')
					.append(rs.length() > 0 ? rs : "-").append('\n');
			sb.append("auto flags ").append(s.aflags).append(" max ").append(s.autoMax)
					.append(" names ").append(s.autoNames.isEmpty() ? "-" : String.join(",", s.autoNames))
					.append(" mates ").append(s.mates.isEmpty() ? "-" : String.join(",", s.mates)).append('\n');
		}
		sb.append("fields search=").append(searchField.func_146179_b()).append("|name=").append(nameField.func_146179_b())
				.append("|welcome=").append(welcomeField.func_146179_b()).append("|access=").append(accessField.func_146179_b())
				.append("|give=").append(giveField.func_146179_b()).append('\n');
		bars.debug(sb);
		for (Zone z : zones) {
			// Each zone is written as its centre point; the drawer zone is left out.
			if (!z.name.equals("drawer")) {
				sb.append("zone ").append(z.name.replace(' ', '_')).append(' ')
						.append(z.x + z.w / 2).append(' ').append(z.y + z.h / 2).append('\n');
			}
		}
		try {
			// Rewrites the whole file with the latest snapshot.
			Files.write(new File(DEBUG).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException ignored) {
		}
	}
}

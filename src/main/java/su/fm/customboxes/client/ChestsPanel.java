package su.fm.customboxes.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;

import su.fm.customboxes.BoxType;
import su.fm.customboxes.CustomBoxes;
import su.fm.customboxes.Tier;
import su.fm.customboxes.net.ChestsInfo;
import su.fm.customboxes.net.OpenedBatch;
import su.fm.customboxes.net.RouletteOver;
import su.fm.finelib.client.ScrollBar;

/**
 * The "Chests" panel of the cases screen: a list of box kinds on the left, the selected kind
 * with its reel and buttons on the right, and the history of openings on top when it is open.
 *
 * <p>Most labels come from the texts the server sends with the info.
 */
final class ChestsPanel
{
	static final ChestsPanel INSTANCE = new ChestsPanel();

	private static final int PANEL = 0x141821;
	private static final int LIST_W = 118, ROW = 26, LINE = 12;
	private static final int REEL_AIR = 8;
	static final int EXTRA_H = 26;
	private static final int ACCENT = 0xD8A840, TEXT = 0xFFE8ECEF, DIM = 0xFF8A93A6;

	private static final int BUTTON_H = 16;
	/** How long to wait for the answer to the click before giving up; the pause between boxes of a batch. */
	private static final long WAIT_MAX = 8000, PAUSE_MS = 350;
	private static final int REST = 5;


	// the list
	private String selected;

	/** The pointer was on the batch button: the key line counts the keys for a batch. */
	private boolean overBatch;

	private final ScrollBar bar = new ScrollBar(ROW);

	/** Our clicks and the server's answers are not paired in any way: we only have this seq. */
	private int waitingSeq = -1;
	private long waitingSince;

	/** Seq of our last request: older server messages are ignored unless they are a refusal. */
	private int askedSeq = -1;
	private long askedAt;

	/** The server refused or warned: shown in the line above the buttons. */
	private String message = "";
	private boolean messageBad;

	// the reel and what's being played
	private final Reel reel = new Reel(209F);
	private String reelKind;
	private Batch batch;

	/** The last frame the panel was drawn; {@link #visible()} checks it. */
	private long shownAt;

	/** The list and reel areas as last drawn, for clicks and the wheel. */
	private int lx, ly, lh, reelX, reelY, reelW;

	/** x,y,w,h of the buttons as they were drawn. */
	private final int[] bOpen = new int[4], bBatch = new int[4], bClose = new int[4];

	/** x, y and index of each batch slot drawn in the last frame. */
	private final List<int[]> slots = new ArrayList<>();


	private ChestsPanel()
	{
	}


	/** One opened batch and what is needed to show it: the best item and tier of each box. */
	private static final class Batch
	{
		final OpenedBatch msg;
		final BoxType type;
		final int n;

		/** The best item in each box, and its tier. */
		final ItemStack[] best;
		final Tier[] tiers;

		/** Which box is on the reel now. */
		int current = -1;

		/** Every box has been shown. */
		boolean done;

		/** The server has already been told that the batch is over — exactly once. */
		boolean told;

		/** When the next box starts after the previous one stopped; 0 — not scheduled. */
		long nextAt;

		Batch(OpenedBatch msg, BoxType type)
		{
			this.msg = msg;
			this.type = type;
			n = msg.stacks.size();

			best = new ItemStack[n];
			tiers = new Tier[n];

			for (int i = 0; i < n; i++)
			{
				List<ItemStack> stacks = msg.stacks.get(i);
				List<Integer> lines = msg.lines.get(i);
				int bestLine = -1;

				// The rarest line is the best one.
				for (int l = 0; l < stacks.size(); l++)
				{
					// Lower chance means rarer. On equal chances the earlier line stays best,
					// because the test is strict. An unknown line counts as chance 1, the most
					// common.
					if (bestLine < 0 || chance(type, lines.get(l)) < chance(type, lines.get(bestLine)))
					{
						bestLine = l;
					}
				}

				// An empty box has no best item.
				best[i] = bestLine < 0 ? null : stacks.get(bestLine);
				tiers[i] = bestLine < 0 ? Tier.COMMON : Tier.of(chance(type, lines.get(bestLine)));
			}
		}


		Tier bestTier()
		{
			// Keeps the lowest ordinal among the boxes, starting from COMMON. An empty batch gives
			// COMMON.
			Tier t = Tier.COMMON;

			for (Tier x : tiers)
			{
				if (x.ordinal() < t.ordinal())
				{
					t = x;
				}
			}

			return t;
		}


		int items()
		{
			int c = 0;

			for (List<ItemStack> s : msg.stacks)
			{
				for (ItemStack stack : s)
				{
					c += stack.field_77994_a;
				}
			}

			return c;
		}
	}


	static double chance(BoxType type, int line)
	{
		// A missing type or a line outside the entries counts as chance 1.
		return type == null || line < 0 || line >= type.entries.size() ? 1D : type.chance(type.entries.get(line));
	}


	private static ChestsInfo info()
	{
		return ChestsClient.info;
	}


	static String text(String key)
	{
		ChestsInfo i = info();
		String v = i == null ? null : i.texts.get(key);
		return v == null ? "" : v;
	}


	private ChestsInfo.Kind kind(String name)
	{
		ChestsInfo i = info();

		if (i == null || name == null)
		{
			return null;
		}

		for (ChestsInfo.Kind k : i.kinds)
		{
			if (k.name.equals(name))
			{
				return k;
			}
		}

		return null;
	}


	private boolean visible()
	{
		// draw() stamps shownAt every frame and onHide() zeroes it. The panel counts as shown only
		// within 400 ms of its last frame.
		return Minecraft.func_71386_F() - shownAt < 400;
	}


	private boolean spinning()
	{
		return batch != null && !batch.done;
	}


	private boolean waiting()
	{
		// The wait lapses after WAIT_MAX even if no answer comes, so the buttons cannot stay
		// locked.
		return waitingSeq >= 0 && Minecraft.func_71386_F() - waitingSince < WAIT_MAX;
	}


	/** The panel is shown: select the given kind and ask for fresh data. */
	void onShow(String kind)
	{
		// A running batch keeps its kind selected. The kind asked for is ignored then.
		if (kind != null && !kind.isEmpty() && !spinning())
		{
			select(kind);
		}

		shownAt = Minecraft.func_71386_F();
		askedSeq = ChestsClient.ask();
		askedAt = Minecraft.func_71386_F();
	}


	/** The panel is hidden: skip the reel (which tells the server), stop scrolling, close the history. */
	void onHide()
	{
		// Hiding the panel ends a running batch at once, so the server is told.
		if (spinning())
		{
			finishAll(false);
		}

		shownAt = 0;
		bar.stop();
		HistoryView.INSTANCE.close();
	}


	/** Something has changed: ask for fresh data if the panel is shown. */
	void onChanged()
	{
		if (visible())
		{
			askedSeq = ChestsClient.ask();
			askedAt = Minecraft.func_71386_F();
		}
	}


	/** Advances the reel: the win sound when it stops, then a pause and the next box. */
	void tick()
	{
		long now = Minecraft.func_71386_F();
		Batch b = batch;

		if (b == null || b.done)
		{
			return;
		}

		if (reel.due(now))
		{
			reel.finished = true;

			if (reel.sounds)
			{
				Reel.winSound(b.tiers[b.current]);
			}

			// Every box but the last waits PAUSE_MS before the next starts. After the last,
			// finishAll runs without sound, because the win sound has just played.
			if (b.current < b.n - 1)
			{
				b.nextAt = now + PAUSE_MS;
			}
			else
			{
				finishAll(false);
			}
		}
		else if (reel.finished && b.nextAt > 0 && now >= b.nextAt)
		{
			b.nextAt = 0;
			startOpening(b.current + 1);
		}
	}


	/** New info from the server.
	 *
	 * <p>If no kind is selected or it has vanished from the list, the first one with boxes
	 * in it is picked (or the first one at all). A choice that still exists is not touched.
	 */
	void onInfo(ChestsInfo msg)
	{
		// A seq at or past the awaited one stands the button down. Older answers leave it to wait,
		// or to time out after WAIT_MAX in waiting().
		if (waitingSeq >= 0 && msg.seq >= waitingSeq)
		{
			waitingSeq = -1; // both the success and the refusal stand the button down
		}

		// A message answering an older request would be stale, so it is dropped. A refusal is
		// still shown, whatever its seq.
		if (!msg.message.isEmpty() && (msg.seq >= askedSeq || msg.bad))
		{
			message = msg.message;
			messageBad = msg.bad;
		}

		// A selection that still exists is kept. With no kinds at all, nothing is picked.
		if (selected != null && kind(selected) != null || msg.kinds.isEmpty())
		{
			return;
		}

		String first = msg.kinds.get(0).name;

		for (ChestsInfo.Kind k : msg.kinds)
		{
			if (k.cart + k.inv > 0)
			{
				first = k.name;
				break;
			}
		}

		select(first);
	}


	/** The opened batch arrives: play it on the reel, or tell the server it is over if it can't be shown. */
	void onBatch(OpenedBatch msg)
	{
		if (waitingSeq >= 0 && msg.seq >= waitingSeq)
		{
			waitingSeq = -1;
		}

		Batch b = new Batch(msg, BoxType.get(msg.type));

		// The server is told the batch is over even when it is never shown. This covers a hidden
		// panel and a batch with no boxes.
		if (!visible() || b.n == 0)
		{
			tellOver(b);
			return;
		}

		// A batch still playing is replaced; the server hears that it is over.
		if (batch != null)
		{
			tellOver(batch);
		}

		batch = b;
		selected = msg.type;
		message = "";
		startOpening(0);
	}


	/** Puts box {@code i} of the batch on the reel and starts spinning. */
	private void startOpening(int i)
	{
		Batch b = batch;
		b.current = i;

		// Without the info: sounds on and the default spin time.
		ChestsInfo inf = info();
		reel.sounds = inf == null || inf.sounds;

		reel.fill(b.type, b.best[i], b.tiers[i]);

		// Without info the spin is 5200 ms. Batches use their own spin time.
		long ms = inf == null ? 5200 : b.n > 1 ? (long) inf.batchSpinMs : inf.spinMs;
		reel.start(Minecraft.func_71386_F(), ms);
		reelKind = b.msg.type;
	}


	/** Skips to the end of the batch: the last box is shown and the server is told it is over. */
	private void finishAll(boolean sound)
	{
		Batch b = batch;

		if (b == null || b.done)
		{
			return;
		}

		// Skipping jumps straight to the last box, so the reel shows its best item.
		if (b.current < b.n - 1)
		{
			b.current = b.n - 1;
			reel.fill(b.type, b.best[b.current], b.tiers[b.current]);
		}

		reel.finished = true;
		b.done = true;
		b.nextAt = 0;

		tellOver(b);

		// The skip sound uses the best tier of the whole batch, not that of the box last on the
		// reel.
		if (sound && reel.sounds)
		{
			Reel.winSound(b.bestTier());
		}
	}


	/** Tells the server the batch has been shown — once per batch. */
	private void tellOver(Batch b)
	{
		// Both a natural end and a skip call this. The flag makes sure RouletteOver goes out once
		// per batch.
		if (b.told)
		{
			return;
		}

		b.told = true;
		CustomBoxes.network.sendToServer(new RouletteOver(b.msg.id));
	}


	private void select(String kind)
	{
		if (kind.equals(selected))
		{
			return;
		}

		selected = kind;

		// The result of another kind should not hang over the panel.
		if (batch != null && batch.done && !kind.equals(batch.msg.type))
		{
			batch = null;
		}
	}


	/** With no batch, the reel shows the selected kind. */
	private void idleReel()
	{
		// reelKind holds what is already on the reel, so the reel is not refilled every frame.
		if (batch != null || selected == null || selected.equals(reelKind))
		{
			return;
		}

		reel.fill(BoxType.get(selected), null, Tier.COMMON);
		reelKind = selected;
	}


	private static final class Can
	{
		boolean ok;
		String reason = "";
		int buy;
		double each, cost;
	}


	/** Why {@code n} boxes can't be opened — or ok, and then {@code reason} is a purchase hint or empty.
	 * Missing keys are bought when buying is on, the key has a price and the balance covers it. */
	private Can can(ChestsInfo.Kind k, int n)
	{
		Can c = new Can();
		ChestsInfo inf = info();

		// The checks run in order: boxes, count, limit, keys, money. The first failure gives the
		// reason. With no kind, no info or n <= 0, the result is not ok and has an empty reason,
		// so no tooltip is shown.
		if (k == null || inf == null || n <= 0)
		{
			return c;
		}

		int total = k.cart + k.inv;

		if (total == 0)
		{
			c.reason = text("noBoxes");
			return c;
		}

		if (total < n)
		{
			c.reason = text("notEnough").replace("%n%", String.valueOf(n)).replace("%have%", String.valueOf(total));
			return c;
		}

		// A negative left means no limit. When nothing is left and the server sent its own limit
		// line, that line is used.
		if (k.left >= 0 && k.left < n)
		{
			c.reason = k.left == 0 && !k.limitLine.isEmpty()
				? k.limitLine
				: text("limit").replace("%left%", String.valueOf(k.left));
			return c;
		}

		int keys = inf.keysCart + inf.keysInv;

		if (k.needkey && keys < n)
		{
			// Example: 1 key, 5 boxes and a price of 10 give 4 keys to buy for 40.
			int missing = n - keys;

			if (!inf.buy || k.price <= 0)
			{
				c.reason = text("noKeys").replace("%need%", String.valueOf(n)).replace("%keys%", String.valueOf(keys));
				return c;
			}

			c.buy = missing;
			c.each = k.price;
			c.cost = missing * k.price;
			String price = money(c.cost);

			// A NaN balance is treated as unknown and is not checked. The 1e-9 stops a balance
			// equal to the cost from failing on rounding.
			if (!Double.isNaN(inf.balance) && inf.balance + 1e-9 < c.cost)
			{
				c.reason = text("noMoney").replace("%price%", price).replace("%balance%", money(inf.balance));
				return c;
			}

			c.reason = text("buy").replace("%missing%", String.valueOf(missing)).replace("%price%", price).replace("%each%", money(k.price));
		}

		c.ok = true;
		return c;
	}


	private int batchSize()
	{
		ChestsInfo inf = info();
		return inf == null ? 0 : inf.batch;
	}


	/** Draws the panel. {@code a}: x, y, w, h, mouse x, mouse y, -, header y, header right edge.
	 * Returns the tooltip: a stack, a list of lines, or null. */
	Object draw(int[] a)
	{
		int x = a[0], y = a[1], w = a[2], h = a[3];
		int mx = a[4], my = a[5];
		int hy = a[7], hr = a[8];
		long now = Minecraft.func_71386_F();
		shownAt = now;
		FontRenderer font = Minecraft.func_71410_x().field_71466_p;
		ChestsInfo inf = info();
		HistoryView hist = HistoryView.INSTANCE;

		// The open history covers the panel: nothing under it is hovered.
		int rmx = mx, rmy = my;

		// Hover coordinates are moved off screen while the history is open. The real ones, rmx and
		// rmy, still go to the history and the scroll bar.
		if (hist.open)
		{
			mx = -10000;
			my = -10000;
		}

		// Read before the rectangles are cleared, so it uses last frame's batch button.
		overBatch = in(bBatch, mx, my);
		slots.clear();
		// Rectangles are cleared every frame, and in() rejects a zero width. A button not drawn
		// this frame cannot take a click.
		clear(bOpen);
		clear(bBatch);
		clear(bClose);

		if (inf == null || !inf.enabled || inf.kinds.isEmpty())
		{
			bar.hide();
		}

		if (inf == null)
		{
			// Still no answer: ask again every few seconds.
			if (now - askedAt > 3000)
			{
				askedSeq = ChestsClient.ask();
				askedAt = now;
			}

			centered(font, "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...", x + w / 2, y + h / 2 - 4, DIM);
			return null;
		}

		int right = hr;

		if (inf.buy && !Double.isNaN(inf.balance))
		{
			right = drawMoney(font, inf.balance, hr, hy, true, -1522854) - 8;
		}

		if (inf.enabled && inf.historyOn)
		{
			hist.drawButton(font, right, hy, rmx, rmy);
		}
		else
		{
			hist.hideButton();
			hist.close();
		}

		if (!inf.enabled)
		{
			centered(font, text("off"), x + w / 2, y + h / 2 - 4, DIM);
			return null;
		}

		if (inf.kinds.isEmpty())
		{
			for (Object o : font.func_78271_c(text("empty"), w - 20))
			{
				centered(font, (String) o, x + w / 2, y + h / 2 - 4, DIM);
				y += 10;
			}

			return null;
		}

		idleReel();
		Object hover = drawList(font, inf, x, y, h, mx, my, rmy);
		int dx = x + LIST_W + 8;
		int dw = w - LIST_W - 8;
		Object over = drawDetail(font, inf, dx, y, dw, h, mx, my, now);

		if (hist.open)
		{
			return hist.draw(font, x, y, w, h, rmx, rmy, now);
		}

		return over != null ? over : hover;
	}


	private static void clear(int[] r)
	{
		r[3] = 0;
		r[2] = 0;
		r[1] = 0;
		r[0] = 0;
	}


	/** The kind list on the left; returns the hovered kind's stack. */
	private Object drawList(FontRenderer font, ChestsInfo inf, int x, int y, int h, int mx, int my, int realMy)
	{
		lx = x;
		ly = y;
		lh = h;
		Draw.rect(x, y, x + LIST_W, y + h, 1073741824);
		bar.layout(x + LIST_W, y, h, inf.kinds.size() * ROW, realMy);

		// While the bar is dragged, no row is hovered.
		boolean free = !bar.held();
		Object hover = null;
		Draw.scissor(x, y, LIST_W, h);

		for (int i = 0; i < inf.kinds.size(); i++)
		{
			ChestsInfo.Kind k = inf.kinds.get(i);
			BoxType t = BoxType.get(k.name);
			int ry = y + i * ROW - Math.round(bar.value);

			if (ry + ROW < y || ry > y + h)
			{
				continue;
			}

			boolean sel = k.name.equals(selected);
			boolean over = free && mx >= x && mx < bar.rowsRight() && my >= Math.max(y, ry)
				&& my < Math.min(y + h, ry + ROW);

			if (sel)
			{
				Draw.rect(x, ry, x + LIST_W, ry + ROW, 1090519039);
				Draw.rect(x, ry, x + 2, ry + ROW, Draw.argb(ACCENT, 1F));
			}
			else if (over)
			{
				Draw.rect(x, ry, x + LIST_W, ry + ROW, 553648127);
			}

			int total = k.cart + k.inv;

			if (t != null)
			{
				Draw.item(t.stack(1), x + 4, ry + 5, 1F, false);
			}

			String name = t == null ? k.name : t.itemname;
			font.func_78261_a(font.func_78269_a(name, 92), x + 23, ry + 3, total > 0 ? TEXT : DIM);
			String sub = "x" + total + (k.needkey ? text("listKey") : "");
			font.func_78276_b(font.func_78269_a(sub, 92), x + 23, ry + 3 + LINE, total > 0 ? -3617320 : -10853772);

			if (over && t != null)
			{
				hover = t.stack(1);
			}
		}

		Draw.noScissor();
		bar.draw(mx, my, bar.value);
		return hover;
	}


	/** The selected kind on the right: counts, the reel, the result and the buttons. */
	private Object drawDetail(FontRenderer font, ChestsInfo inf, int dx, int y, int dw, int h, int mx, int my, long now)
	{
		ChestsInfo.Kind k = kind(selected);
		BoxType t = k == null ? null : BoxType.get(k.name);

		if (k == null || t == null)
		{
			font.func_78261_a(text("selectHint"), dx, y + 4, DIM);
			return null;
		}

		Object hover = null;
		Draw.item(t.stack(1), dx, y, 2F, false);

		if (mx >= dx && mx < dx + 32 && my >= y && my < y + 32)
		{
			hover = t.stack(1);
		}

		int tx = dx + 37;
		int tw = dw - 37;
		font.func_78261_a(font.func_78269_a(t.itemname, tw), tx, y, TEXT);

		String count = (inf.countInventory ? text("count") : text("countCart"))
			.replace("%cart%", String.valueOf(k.cart)).replace("%inv%", String.valueOf(k.inv))
			.replace("%total%", String.valueOf(k.cart + k.inv));
		font.func_78276_b(font.func_78269_a(count, tw), tx, y + LINE, DIM);

		int keys = inf.keysCart + inf.keysInv;
		// While the pointer is on the batch button, the key line counts the keys for a whole
		// batch.
		int need = !k.needkey ? 0 : overBatch && batchSize() > 1 ? batchSize() : 1;
		String key = (!k.needkey ? text("keyNone") : keys > 0 ? text("keyHas") : text("keyMissing"))
			.replace("%need%", String.valueOf(need)).replace("%keys%", String.valueOf(keys))
			.replace("%cart%", String.valueOf(inf.keysCart)).replace("%inv%", String.valueOf(inf.keysInv));
		font.func_78276_b(font.func_78269_a(key, tw), tx, y + 2 * LINE, DIM);

		if (!k.limitLine.isEmpty())
		{
			font.func_78276_b(font.func_78269_a(k.limitLine, tw), tx, y + 3 * LINE, DIM);
		}

		reelX = dx;
		reelY = y + 48 + REEL_AIR;
		reelW = dw;
		reel.draw(dx, reelY, dw, now, PANEL);

		int ry = reelY + 38 + 6 + 8;
		Object chip = drawResult(font, dx, ry, dw, mx, my, now);

		if (chip != null)
		{
			hover = chip;
		}

		int by = y + h - BUTTON_H;
		int closeW = 46;
		int gap = 4;
		int n = batchSize();
		// Example: dw 200 with a batch button gives (200 - 46 - 8) / 2 = 73 for each open button.
		int bw = n > 1 ? (dw - closeW - 2 * gap) / 2 : dw - closeW - gap;
		set(bOpen, dx, by, bw, BUTTON_H);

		if (n > 1)
		{
			set(bBatch, dx + bw + gap, by, bw, BUTTON_H);
		}

		set(bClose, dx + dw - closeW, by, closeW, BUTTON_H);

		Can one = can(k, 1);
		Can many = n > 1 ? can(k, n) : null;
		boolean busy = waiting() || spinning();
		Object tip1 = priceButton(font, bOpen, text("open"), text("open"), one, busy, mx, my);
		Object tip2 = n > 1
			? priceButton(font, bBatch, text("batch").replace("%n%", String.valueOf(n)),
				text("batchShort").replace("%n%", String.valueOf(n)), many, busy, mx, my)
			: null;
		button(font, bClose, text("close"), true, 9081766, mx, my);

		if (tip1 != null)
		{
			hover = tip1;
		}

		if (tip2 != null)
		{
			hover = tip2;
		}

		// The status line above the buttons.
		String line;

		if (waiting())
		{
			line = text("waiting");
		}
		else if (spinning())
		{
			line = text("skip");
		}
		else if (!message.isEmpty())
		{
			line = message;
		}
		else if (batch != null && batch.done && batch.n > 1)
		{
			line = text("got").replace("%items%", String.valueOf(batch.items()));
		}
		else
		{
			line = one.ok && one.buy <= 0 ? "" : one.reason;
		}

		int statusY = by - 2 - 2 * LINE;
		List<?> lines = font.func_78271_c(line == null ? "" : line, dw);

		if (lines.size() == 1)
		{
			// A single line is moved down half of the two-line space (2 × 12), so it sits centred.
			statusY += 6;
		}

		for (int i = 0; i < lines.size() && i < 2; i++)
		{
			font.func_78261_a((String) lines.get(i), dx, statusY + i * LINE,
				messageBad && line == message ? -30086 : -3617320);
		}

		return hover;
	}


	private static void set(int[] r, int x, int y, int w, int h)
	{
		r[0] = x;
		r[1] = y;
		r[2] = w;
		r[3] = h;
	}


	private static boolean in(int[] r, int x, int y)
	{
		return r[2] > 0 && x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
	}


	/** Under the reel: the items of a single box, or one slot per box of a batch. */
	private Object drawResult(FontRenderer font, int x, int y, int w, int mx, int my, long now)
	{
		Batch b = batch;

		if (b == null)
		{
			return null;
		}

		Object hover = null;

		if (b.n == 1)
		{
			if (!reel.finished)
			{
				return null;
			}

			List<ItemStack> stacks = b.msg.stacks.get(0);
			List<Integer> lines = b.msg.lines.get(0);
			int cx = x;

			for (int i = 0; i < stacks.size(); i++)
			{
				ItemStack s = stacks.get(i);
				Tier tier = Tier.of(chance(b.type, lines.get(i)));
				String name = s.func_82833_r() + (s.field_77994_a > 1 ? " x" + s.field_77994_a : "");
				int cw = 20 + font.func_78256_a(name) + 4;
				int left = stacks.size() - i;

				// What doesn't fit is a "+N" whose tooltip lists everything.
				if (cx + cw > x + w && i > 0)
				{
					font.func_78261_a("+" + left, cx + 2, y + 5, DIM);

					if (mx >= cx && mx < cx + 20 && my >= y && my < y + 18)
					{
						hover = linesOf(b, 0);
					}

					break;
				}

				// The first chip is cut to the width left.
				cw = Math.min(cw, x + w - cx);
				Draw.rect(cx, y, cx + cw, y + 18, Draw.argb(tier.color, 0.14F));
				Draw.rect(cx, y + 17, cx + cw, y + 18, Draw.argb(tier.color, 0.9F));
				Draw.item(s, cx + 1, y + 1, 1F, false);
				font.func_78261_a(font.func_78269_a(name, cw - 22), cx + 20, y + 5, Draw.argb(tier.color, 1F));

				if (mx >= cx && mx < cx + cw && my >= y && my < y + 18)
				{
					hover = s;
				}

				cx += cw + 3;
			}

			return hover;
		}

		int sx = x;

		for (int i = 0; i < b.n; i++)
		{
			// A box counts as shown once it is past, or once it has stopped on the reel, or when
			// the batch is done.
			boolean shown = i < b.current || i == b.current && reel.finished || b.done;
			int c = shown ? b.tiers[i].color : 3817810;
			Draw.rect(sx, y, sx + 18, y + 18, Draw.argb(1909553, 1F));
			Draw.rect(sx, y + 17, sx + 18, y + 18, Draw.argb(c, shown ? 0.9F : 0.5F));

			// The box now spinning pulses.
			if (i == b.current && !b.done && !reel.finished)
			{
				Draw.outline(sx, y, 18, 18, Draw.argb(ACCENT, 0.55F + 0.45F * (float) Math.sin(now / 160.0)));
			}

			if (shown && b.best[i] != null)
			{
				Draw.item(b.best[i], sx + 1, y + 1, 1F, true);
			}

			slots.add(new int[] {sx, y, i});

			if (shown && mx >= sx && mx < sx + 18 && my >= y && my < y + 18)
			{
				hover = linesOf(b, i);
			}

			sx += 21;
		}

		return hover;
	}


	/** Tooltip of box {@code i}: the kind, then every item coloured by its tier. */
	private List<String> linesOf(Batch b, int i)
	{
		List<String> out = new ArrayList<>();
		out.add("\u00a7f" + (b.type == null ? b.msg.type : b.type.itemname)
			+ (b.n > 1 ? " \u00a77(" + (i + 1) + " \u0438\u0437 " + b.n + ")" : ""));
		List<ItemStack> s = b.msg.stacks.get(i);
		List<Integer> l = b.msg.lines.get(i);

		for (int j = 0; j < s.size(); j++)
		{
			Tier t = Tier.of(chance(b.type, l.get(j)));
			out.add(colour(t) + s.get(j).func_82833_r()
				+ (s.get(j).field_77994_a > 1 ? " x" + s.get(j).field_77994_a : ""));
		}

		return out;
	}


	private static String colour(Tier tier)
	{
		switch (tier)
		{
			case LEGENDARY:
				return "\u00a76";
			case EPIC:
				return "\u00a75";
			case RARE:
				return "\u00a79";
			case UNCOMMON:
				return "\u00a7a";
			default:
				return "\u00a77";
		}
	}


	/** An open button; with keys to buy it shows the price, and the reason goes to the tooltip. */
	private Object priceButton(FontRenderer font, int[] r, String label, String shortLabel, Can can, boolean busy,
		int mx, int my)
	{
		boolean enabled = can != null && can.ok && !busy;
		boolean over = in(r, mx, my);
		Draw.rect(r[0], r[1], r[0] + r[2], r[1] + r[3], Draw.argb(over && enabled ? 2765640 : 1909553, 1F));
		Draw.outline(r[0], r[1], r[2], r[3], Draw.argb(enabled ? ACCENT : 3817810, over && enabled ? 1F : 0.7F));
		int color = enabled ? over ? -1 : -2564890 : DIM;
		ChestsInfo inf = info();

		if (can != null && can.buy > 0 && inf != null)
		{
			boolean coin = Draw.picture(inf.moneyIcon);
			// With the coin picture the sum is a bare number. Without it the currency word is
			// added.
			String sum = coin ? number(can.cost) : money(can.cost);
			String lab = label;
			int pw = (coin ? 11 : 0) + font.func_78256_a(sum);

			// Too wide: the short label.
			if (font.func_78256_a(lab) + 4 + pw > r[2] - 6)
			{
				lab = shortLabel;
			}

			int total = font.func_78256_a(lab) + 4 + pw;
			int tx = r[0] + (r[2] - total) / 2;
			font.func_78276_b(lab, tx, r[1] + 4, color);
			tx += font.func_78256_a(lab) + 4;

			if (coin)
			{
				Draw.picture(inf.moneyIcon, tx, r[1] + 3, 10, enabled ? 1F : 0.5F);
				tx += 11;
			}

			font.func_78276_b(sum, tx, r[1] + 4, enabled ? -1522854 : color);
		}
		else
		{
			String t = font.func_78269_a(label, r[2] - 4);
			font.func_78276_b(t, r[0] + (r[2] - font.func_78256_a(t)) / 2, r[1] + 4, color);
		}

		// The tooltip appears only when the button is idle and either blocked or about to buy
		// keys.
		if (over && !busy && can != null && !can.reason.isEmpty() && (!can.ok || can.buy > 0))
		{
			List<String> tip = new ArrayList<>();

			for (Object o : font.func_78271_c(can.reason, 200))
			{
				tip.add((String) o);
			}

			return tip;
		}

		return null;
	}


	private static void button(FontRenderer font, int[] r, String text, boolean enabled, int accent, int mx, int my)
	{
		boolean over = enabled && in(r, mx, my);
		Draw.rect(r[0], r[1], r[0] + r[2], r[1] + r[3], Draw.argb(over ? 2765640 : 1909553, 1F));
		Draw.outline(r[0], r[1], r[2], r[3], Draw.argb(enabled ? accent : 3817810, over ? 1F : 0.7F));
		String t = font.func_78269_a(text, r[2] - 4);
		font.func_78276_b(t, r[0] + (r[2] - font.func_78256_a(t)) / 2, r[1] + 4,
			enabled ? over ? -1 : -2564890 : DIM);
	}


	private static void centered(FontRenderer font, String text, int cx, int y, int color)
	{
		font.func_78261_a(text, cx - font.func_78256_a(text) / 2, y, color);
	}


	/** Draws a sum, with the coin icon if there is one; returns its left edge when right-aligned. */
	private int drawMoney(FontRenderer font, double v, int right, int y, boolean alignRight, int color)
	{
		ChestsInfo inf = info();
		boolean coin = inf != null && Draw.picture(inf.moneyIcon);
		String sum = coin ? number(v) : money(v);
		int w = font.func_78256_a(sum) + (coin ? 12 : 0);
		int x = alignRight ? right - w : right;

		if (coin)
		{
			Draw.picture(inf.moneyIcon, x, y - 1, 10, 1F);
			x += 12;
		}

		font.func_78261_a(sum, x, y, color);
		// The left edge is returned. The caller places the history button 8 px to its left.
		return alignRight ? right - w : right;
	}


	/** Thousands split by spaces, cents after a comma when there are any. */
	private String number(double v)
	{
		long whole = (long) Math.floor(Math.abs(v) + 1e-9);
		// Example: 1234567.5 gives whole 1234567 and cents 50, printed as "1 234 567,50". The sign
		// comes from v, so the digits are built from the absolute value.
		long cents = Math.round((Math.abs(v) - whole) * 100.0) % 100;
		StringBuilder b = new StringBuilder(Long.toString(whole));

		for (int i = b.length() - 3; i > 0; i -= 3)
		{
			b.insert(i, ' ');
		}

		return (v < 0 ? "-" : "") + b + (cents > 0 ? String.format(",%02d", cents) : "");
	}


	/** The sum with the currency word; the server sends its forms for 1, 2-4 and 5+, comma-separated. */
	private String money(double v)
	{
		ChestsInfo inf = info();
		String[] forms = inf == null ? new String[0] : inf.currency.split("\\s*,\\s*");
		String n = number(v);

		if (forms.length == 0 || forms[0].isEmpty())
		{
			return n;
		}

		long whole = (long) Math.floor(Math.abs(v) + 1e-9);
		boolean cents = Math.round((Math.abs(v) - whole) * 100.0) % 100 != 0;
		long a = whole % 100;
		long d = whole % 10;
		// Picks the currency form. Any cents use form 1. Endings 11 to 14 use form 2, ending 1
		// uses form 0, and endings 2 to 4 use form 1. For example 21 gives form 0, 12 gives form
		// 2, 3 gives form 1 and 1.5 gives form 1. With fewer than three forms the last one given
		// is used.
		int f = cents ? 1 : a >= 11 && a <= 14 ? 2 : d == 1 ? 0 : d >= 2 && d <= 4 ? 1 : 2;
		return n + " " + forms[Math.min(f, forms.length - 1)];
	}


	/** {@code a}: mouse x, mouse y, button. */
	boolean click(int[] a)
	{
		int mx = a[0], my = a[1], button = a[2];
		ChestsInfo inf = info();

		if (inf == null || !inf.enabled)
		{
			return false;
		}

		HistoryView hist = HistoryView.INSTANCE;

		// Clicks are taken in this order: history, close button, scroll bar, skip, list, then open
		// buttons.
		if (hist.clickButton(mx, my, button) || hist.click(mx, my, button))
		{
			return true;
		}

		if (in(bClose, mx, my) && button == 0)
		{
			press();
			Minecraft.func_71410_x().func_147108_a(null);
			return true;
		}

		if (bar.press(mx, my, button))
		{
			return true;
		}

		// While spinning, a click on the reel or an open button skips to the end.
		if (spinning())
		{
			// While a batch plays, only the reel (38 px high) or an open button skips. Any other
			// click falls through, and the list cannot be clicked.
			if (!in(bOpen, mx, my) && !in(bBatch, mx, my)
				&& (mx < reelX || mx >= reelX + reelW || my < reelY || my >= reelY + 38))
			{
				return false;
			}

			finishAll(true);
			return true;
		}

		if (mx >= lx && mx < lx + LIST_W && my >= ly && my < ly + lh)
		{
			// Example: ly 0, scroll 30 and a click at 10 give (10 + 30) / 26 = row 1.
			int i = (int) ((my - ly + bar.value) / (float) ROW);

			if (i >= 0 && i < inf.kinds.size())
			{
				String name = inf.kinds.get(i).name;

				if (!name.equals(selected))
				{
					select(name);
					message = "";
					press();
				}

				// Right click on a row opens one at once.
				if (button == 1)
				{
					open(1);
				}
			}

			return true;
		}

		// Past the list, only the left button works.
		if (button != 0)
		{
			return false;
		}

		if (in(bOpen, mx, my))
		{
			open(1);
			return true;
		}

		if (in(bBatch, mx, my))
		{
			open(batchSize());
			return true;
		}

		return false;
	}


	/** {@code a[1]}: the key code. */
	boolean key(int[] a)
	{
		int key = a[1];

		if (key == 0)
		{
			return false;
		}

		ChestsInfo inf = info();

		if (inf == null || !inf.enabled)
		{
			return false;
		}

		if (HistoryView.INSTANCE.key(key))
		{
			return true;
		}

		// Space: skip the reel.
		if (key == Keyboard.KEY_SPACE)
		{
			if (spinning())
			{
				finishAll(true);
			}

			return true;
		}

		// Enter and numpad enter: skip, or open one.
		if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER)
		{
			if (spinning())
			{
				finishAll(true);
			}
			else
			{
				open(1);
			}

			return true;
		}

		// Up and down walk the list, wrapping around.
		if (key != Keyboard.KEY_UP && key != Keyboard.KEY_DOWN || spinning() || inf.kinds.isEmpty())
		{
			return false;
		}

		// If the selected kind is not in the list, counting starts from row 0.
		int at = 0;

		for (int i = 0; i < inf.kinds.size(); i++)
		{
			if (inf.kinds.get(i).name.equals(selected))
			{
				at = i;
			}
		}

		// floorMod wraps around, so up from the first row goes to the last.
		at = Math.floorMod(at + (key == Keyboard.KEY_DOWN ? 1 : -1), inf.kinds.size());
		select(inf.kinds.get(at).name);
		message = "";

		// Keep the selected row in view.
		float top = at * ROW;

		// Scrolls just enough to bring the row fully into view, whether it is above or below.
		if (top < bar.value)
		{
			bar.value = top;
		}
		else if (top + ROW > bar.value + lh)
		{
			bar.value = top + ROW - lh;
		}

		return true;
	}


	/** {@code a}: wheel delta, mouse x, mouse y. */
	boolean wheel(int[] a)
	{
		if (HistoryView.INSTANCE.wheel(a[0], a[1], a[2]))
		{
			return true;
		}

		if (a[1] >= lx && a[1] < lx + LIST_W && a[2] >= ly && a[2] < ly + lh)
		{
			// Any wheel step moves one row, whatever the size of the delta.
			bar.value -= Math.signum(a[0]) * ROW;
			return true;
		}

		return false;
	}


	/** Asks the server to open {@code n} boxes of the selected kind. */
	private void open(int n)
	{
		// Only one request or reel at a time. A batch size of 0 does nothing.
		if (n <= 0 || waiting() || spinning())
		{
			return;
		}

		ChestsInfo.Kind k = kind(selected);

		// Blocked: the reason is in the button's tooltip, here only a bass note.
		Can c = can(k, n);

		if (!c.ok)
		{
			Minecraft.func_71410_x().func_147118_V().func_147682_a(
				PositionedSoundRecord.func_147674_a(new ResourceLocation("note.bass"), 0.8F));
			return;
		}

		press();
		message = "";
		messageBad = false;
		waitingSeq = ChestsClient.open(k.name, n, c.buy, c.each);
		waitingSince = Minecraft.func_71386_F();

		// Messages answering older requests are ignored from now on.
		askedSeq = waitingSeq;
	}


	private static void press()
	{
		Minecraft.func_71410_x().func_147118_V().func_147682_a(
			PositionedSoundRecord.func_147674_a(new ResourceLocation("gui.button.press"), 1F));
	}
}

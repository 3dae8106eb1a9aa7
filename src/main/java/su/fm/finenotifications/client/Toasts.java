/*
 * Keeps a queue of notice cards and draws the first few as sliding toasts each frame: from the HUD
 * overlay when no screen is open, otherwise after the open screen draws. add either merges a
 * repeat into a live card or appends a new Card. draw lays out each visible card, eases its y
 * toward a slot stacked below the request cards, counts down its time unless hovered, and removes
 * it once its exit fade ends. wrap splits text into Pieces that carry their format codes and URL.
 * drawLines rebuilds the Link list every frame, and onClientTick reads it to open a link clicked
 * while chat is open.
 */
package su.fm.finenotifications.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

import su.fm.finelib.Png;
import su.fm.finenotifications.Icons;
import su.fm.finenotifications.Notice;

/**
 * In-game toast stack: geometry, sliding animation, hit testing and drawing.
 *
 * <p>Layout per card: a colour bar on the left edge tinted with the kind colour,
 * a tinted square behind the icon, the icon (a file icon or a registered item stack,
 * falling back to vanilla per {@link Notice.Kind}), a kind-tinted title, and the body
 * below. A depleting progress line on the bottom edge shows the time left. Entry
 * slides in from off-screen; exit fades and slides back. A counter shows "x3" when
 * repeats were merged.</p>
 *
 * <p>Draws after the screen so it renders over every GUI including inventories.
 * URLs are underlined cyan and clickable.</p>
 */
public final class Toasts {

    /** Client settings: sizes, side, sound and how many cards show. */
    static ClientConfig config;

    /**
     * Screen margin, gap between stacked cards and inner padding, all in scaled GUI pixels.
     */
    static final int MARGIN = 6;
    static final int GAP = 4;
    static final int PAD = 6;
    static final int ICON = 16;
    /**
     * Entry and exit animation lengths in milliseconds; draw divides elapsed time by these to get
     * progress from 0 to 1.
     */
    static final long IN_MS = 240;
    static final long OUT_MS = 200;

    /**
     * Colours are plain RGB here; argb adds the alpha byte at draw time.
     */
    static final int BACKGROUND = 0x12161F;

    static final int BORDER = 0x2C3444;
    static final int TEXT = 0xE8EBF0;

    /** A laid-out run of text on a row, with its position, width and URL if any. */
    static final class Piece {
        /**
         * The text is prefixed with the format codes in force where it starts, so it draws
         * correctly on its own; x is relative to the row's left edge.
         */
        final String text;
        final int x;
        final int width;
        final String url;

        Piece(String text, int x, int width, String url) {
            this.text = text;
            this.x = x;
            this.width = width;
            this.url = url;
        }
    }

    /** A URL's bounds this frame, for clicking. */
    private static final class Link {
        /**
         * Scaled screen coordinates, with x1 and y1 exclusive, as tested by linkAt.
         */
        final int x0, y0, x1, y1;
        final String url;

        Link(int x0, int y0, int x1, int y1, String url) {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.url = url;
        }
    }

    /**
     * Matches http or https followed by characters other than whitespace and §, and backtracks so
     * the match cannot end on punctuation, quotes or a closing bracket. A URL at the end of a
     * sentence therefore leaves the full stop out.
     */
    private static final Pattern URL = Pattern.compile("(?i)https?://[^\\s§]+[^\\s§.,;:!?)\\]\"'»]");

    /**
     * Fallback item icon and chime pitch per notice kind. The icon is used when Icons has no stack
     * for the notice, and the pitch when the card first appears.
     */
    private static final Map<Notice.Kind, ItemStack> ICONS = new EnumMap<Notice.Kind, ItemStack>(Notice.Kind.class);
    private static final Map<Notice.Kind, Float> PITCH = new EnumMap<Notice.Kind, Float>(Notice.Kind.class);

    static {
        ICONS.put(Notice.Kind.WARNING, new ItemStack(Items.field_151129_at));
        ICONS.put(Notice.Kind.INFO, new ItemStack(Items.field_151008_G));
        ICONS.put(Notice.Kind.SERVER, new ItemStack(Items.field_151166_bC));
        ICONS.put(Notice.Kind.SALE, new ItemStack(Items.field_151045_i));
        ICONS.put(Notice.Kind.SUCCESS, new ItemStack(Items.field_151062_by));

        PITCH.put(Notice.Kind.WARNING, 0.6F);
        PITCH.put(Notice.Kind.INFO, 1.2F);
        PITCH.put(Notice.Kind.SERVER, 1.0F);
        PITCH.put(Notice.Kind.SALE, 1.5F);
        PITCH.put(Notice.Kind.SUCCESS, 1.8F);
    }

    /** One notice's worth of state. */
    private static final class Card {
        /**
         * Title and text are stored already passed through prepare.
         */
        final Notice.Kind kind;
        final String title;
        final String text;
        final ItemStack icon;
        final String iconFile;
        /**
         * A merge can raise durationMs. shownMs counts only time the card was not hovered, and a
         * merge resets it to zero.
         */
        long durationMs;
        long shownMs;

        /**
         * Frame time of the first draw. It stays -1 until the card gets a visible slot.
         */
        long enterAt = -1;

        /**
         * Frame time the exit began, or -1 while the card is still counting down.
         */
        long leaveAt = -1;
        int count = 1;

        /**
         * Animated y. It is NaN until the first draw sets it to the card's target slot.
         */
        float y = Float.NaN;

        List<List<Piece>> titleLines;
        List<List<Piece>> lines;
        int width;
        int height;

        /**
         * Screen width the current layout was made for. The initial -1 forces a layout on first
         * draw, and a resize forces it again.
         */
        int laidFor = -1;

        Card(Notice notice) {
            this.kind = notice.kind;
            this.title = prepare(notice.shownTitle());
            this.text = prepare(notice.text);
            this.iconFile = Png.fileName(notice.icon);
            // A stack registered in Icons wins over the kind's fallback; a null icon name skips
            // the lookup.
            ItemStack own = notice.icon == null ? null : Icons.find(notice.icon);
            this.icon = own != null ? own : ICONS.get(notice.kind);
            // The 1000L makes the multiplication happen in long arithmetic.
            this.durationMs = notice.seconds * 1000L;
        }

        boolean leaving() {
            return leaveAt >= 0;
        }

        /**
         * Compares the prepared forms, so the &c and §c spellings of the same notice count as
         * equal.
         */
        boolean same(Notice notice) {
            return kind == notice.kind && text.equals(prepare(notice.text))
                    && title.equals(prepare(notice.shownTitle()));
        }

        void layout(FontRenderer font, int screenWidth) {
            // Upper width bound: maxWidth from config, capped by the screen width minus both
            // margins, but never below 80. The lower bound cannot exceed the upper one.
            final int maxCap = Math.max(80, Math.min(config.maxWidth, screenWidth - MARGIN * 2));
            final int minCap = Math.min(config.minWidth, maxCap);
            if (laidFor == screenWidth) {
                return;
            }
            // The 36 pixels hold the colour bar, padding and icon; the title gets 24 more for the
            // repeat counter. Example: widest title 90 and body 120 give natural = max(114, 120) =
            // 120, so width is 156 if that lies within the bounds.
            final int deco = 36;
            final int natural = Math.max(widest(font, title) + 24, widest(font, text));
            width = Math.max(minCap, Math.min(maxCap, natural + deco));
            titleLines = wrap(font, title, width - deco);
            lines = wrap(font, text, width - deco);
            // Rows are 10 pixels tall, with one pixel less at the bottom, and the height never
            // drops below what the 16-pixel icon needs. One title row and two body rows give 6 +
            // 30 + 5 = 41.
            height = Math.max(PAD * 2 + ICON, PAD + (titleLines.size() + lines.size()) * 10 + PAD - 1);
            laidFor = screenWidth;
        }
    }

    private static final List<Card> cards = new ArrayList<Card>();

    /** URL bounds drawn this frame, for click tests. */
    private static final List<Link> links = new ArrayList<Link>();

    /** Shared with the request cards. */
    static final RenderItem items = new RenderItem();

    /** Time of the previous frame in milliseconds, or 0 before the first. */
    private static long lastFrame;

    /** Queue a notice, merging into an identical card already on screen. */
    public static void add(Notice notice) {
        // Only cards that have not started leaving can absorb a repeat. The merged card restarts
        // its timer and keeps the longer of the two durations.
        for (Card card : cards) {
            if (!card.leaving() && card.same(notice)) {
                card.count++;
                card.shownMs = 0;
                card.durationMs = Math.max(card.durationMs, notice.seconds * 1000L);
                return;
            }
        }
        cards.add(new Card(notice));
        // Caps the queue at 32 by dropping the card at index maxVisible, the oldest card not being
        // shown, so the cards on screen stay.
        while (cards.size() > 32) {
            cards.remove(config.maxVisible);
        }
    }

    /** Describe the live queue, one card per line, for debug output. */
    static String debug() {
        StringBuilder sb = new StringBuilder();
        for (Card c : cards) {
            // Spaces and breaks in the title are replaced so that each card stays on one line of
            // whitespace-separated fields.
            sb.append("toast ").append(c.kind.letter)
                    .append(" title=").append(c.title.replace(' ', '_').replace('\n', '|'))
                    .append(" iconFile=").append(c.iconFile)
                    .append(" fileHere=").append(ClientProxy.FILE_ICONS.has(c.iconFile))
                    .append(" item=").append(c.icon != null && c.icon.func_77973_b() != null ? c.icon.func_77977_a() : "-")
                    .append(c.leaving() ? " leaving" : "")
                    .append('\n');
        }
        return sb.toString();
    }

    /**
     * Chat-style {@code &c} become {@code §c}, and a literal {@code \n} becomes a break.
     * A lone {@code &} not followed by a code is kept as-is.
     */
    static String prepare(String text) {
        // Example: "&cHot" followed by a backslash, then "n", then "now" becomes "§cHot", a real
        // line break, "now". An "&z" or a trailing "&" stays literal, and carriage returns are
        // dropped.
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&' && i + 1 < text.length()
                    && "0123456789abcdefklmnorABCDEFKLMNOR".indexOf(text.charAt(i + 1)) >= 0) {
                out.append('\u00A7');
            } else if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                out.append('\n');
                i++;
            } else if (c != '\r') {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The colour and style codes in force at the end of {@code text}, so that a
     * wrapped run continues in them on the next row.
     */
    static String formatAt(String text) {
        StringBuilder format = new StringBuilder();
        // Jumps from each § past its code character; a § in the last position is ignored.
        for (int i = text.indexOf('\u00A7'); i >= 0 && i + 1 < text.length(); i = text.indexOf('\u00A7', i + 2)) {
            char c = Character.toLowerCase(text.charAt(i + 1));
            // Example: "§lBold §cRed" ends with just "§c", because a colour code clears earlier
            // styles such as bold. §r clears everything.
            if ("0123456789abcdef".indexOf(c) >= 0) {
                format.setLength(0);
            }
            if (c == 'r') {
                format.setLength(0);
            } else if ("0123456789abcdefklmno".indexOf(c) >= 0) {
                format.append('\u00A7').append(c);
            }
        }
        return format.toString();
    }

    /**
     * Measures each line with the codes carried over from the lines before it, so bold set on one
     * line also widens the lines after it.
     */
    static int widest(FontRenderer font, String text) {
        int w = 0;
        String format = "";
        // The limit -1 keeps trailing empty lines, matching what wrap produces.
        for (String line : text.split("\n", -1)) {
            w = Math.max(w, font.func_78256_a(format + line));
            format = formatAt(format + line);
        }
        return w;
    }

    /**
     * Greedy word wrap into rows of Pieces. Each line break starts a new row, and words go on the
     * current row while they fit. A word wider than a whole row is cut into row-wide chunks.
     * format holds the codes active so far and prefixes every piece, so colour survives wrapping.
     * An empty paragraph still yields one empty row.
     */
    static List<List<Piece>> wrap(FontRenderer font, String text, int width) {
        List<List<Piece>> lines = new ArrayList<List<Piece>>();
        String format = "";
        final int space = font.func_78256_a(" ");

        for (String paragraph : text.split("\n", -1)) {
            List<Piece> line = new ArrayList<Piece>();
            int x = 0;
            for (String word : paragraph.split(" ", -1)) {
                // Runs of spaces produce empty words. Each one adds a space width, except at the
                // start of a row.
                if (word.isEmpty()) {
                    x += x > 0 ? space : 0;
                    continue;
                }
                // The URL is searched in the word with its codes stripped, and every chunk of a
                // cut word carries it, so any chunk is clickable.
                String plain = EnumChatFormatting.func_110646_a(word);
                Matcher m = URL.matcher(plain);
                String url = m.find() ? m.group() : null;
                String rest = word;
                while (!rest.isEmpty()) {
                    int gap = x > 0 ? space : 0;
                    int w = font.func_78256_a(format + rest);
                    // A word that does not fit moves to a fresh row, unless the row is already
                    // empty, in which case the word is cut instead.
                    if (x > 0 && x + gap + w > width) {
                        lines.add(line);
                        line = new ArrayList<Piece>();
                        x = 0;
                        gap = 0;
                    }
                    String part = rest;
                    if (w > width) {
                        // Word wider than a row: cut it, never between a § and its code
                        int end = 1;
                        // Grows the cut one character at a time while the longer prefix still
                        // fits. At least one character is taken, even if it alone overflows.
                        while (end < rest.length() && font.func_78256_a(format + rest.substring(0, end + 1)) <= width) {
                            end++;
                        }
                        if (rest.charAt(end - 1) == '\u00A7' && end < rest.length()) {
                            end++;
                        }
                        part = rest.substring(0, end);
                        w = font.func_78256_a(format + part);
                    }
                    line.add(new Piece(format + part, x + gap, w, url));
                    x += gap + w;
                    // Codes used in this chunk carry into the next piece.
                    format = formatAt(format + part);
                    rest = rest.substring(part.length());
                    // The leftover of a cut word always continues on a new row.
                    if (!rest.isEmpty()) {
                        lines.add(line);
                        line = new ArrayList<Piece>();
                        x = 0;
                    }
                }
            }
            lines.add(line);
        }
        return lines;
    }

    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post event) {
        // Draws once per HUD frame, after the whole overlay, and only with no screen open, since
        // onScreen covers that case. The -1 mouse values disable hovering.
        if (event.type != RenderGameOverlayEvent.ElementType.ALL) {
            return;
        }
        if (Minecraft.func_71410_x().field_71462_r != null) {
            return;
        }
        draw(event.resolution, -1, -1);
    }

    @SubscribeEvent
    public void onScreen(GuiScreenEvent.DrawScreenEvent.Post event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null) {
            return;
        }

        GL11.glPushMatrix();
        // Moves 400 units toward the viewer so the toasts appear in front of the screen's own
        // contents.
        GL11.glTranslatef(0, 0, 400);
        // Resolution is rebuilt from the display size here, while the event supplies the mouse
        // position.
        draw(new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d), event.mouseX, event.mouseY);
        GL11.glPopMatrix();
    }

    /**
     * While chat is open and something is clickable, take mouse events before the
     * screen sees them: a left click on a toast link opens it, request cards get
     * their own clicks, and every other event is handed back to the screen.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        GuiScreen screen = mc.field_71462_r;
        // Acts only at tick start, only with chat open, and only when the last frame left links or
        // a request card is clickable.
        if (event.phase != TickEvent.Phase.START
                || (links.isEmpty() && !RequestCards.clickable())
                || !(screen instanceof GuiChat)
                || !Mouse.isCreated()) {
            return;
        }
        // Drains the LWJGL mouse queue; RequestCards gets first refusal on each event.
        while (Mouse.next()) {
            if (RequestCards.takeMouse(screen)) {
                continue;
            }
            if (Mouse.getEventButton() == 0
                    && Mouse.getEventButtonState()) {
                // Converts raw display pixels to scaled GUI coordinates, flipping y because the
                // raw origin is bottom-left. Example: a 1920x1080 display with a 480x270 screen
                // maps raw (400, 1000) to (100, 270 - 250 - 1 = 19).
                int x = Mouse.getEventX() * screen.field_146294_l / mc.field_71443_c;
                int y = screen.field_146295_m - Mouse.getEventY()
                        * screen.field_146295_m / mc.field_71440_d - 1;
                String url = linkAt(x, y);
                if (url != null) {
                    LinkOpener.ask(url);
                    // A press on a link is consumed and reading stops here, leaving any further
                    // queued events unread by this loop.
                    return;
                }
            }
            // Every other event is handed back to the screen; if that closes or replaces the
            // screen, reading stops.
            screen.func_146274_d();
            if (mc.field_71462_r != screen) {
                return;
            }
        }
    }

    private static String linkAt(int x, int y) {
        for (Link link : links) {
            // Returns the first link containing the point, in draw order, or null if none does.
            if (x >= link.x0 && x < link.x1 && y >= link.y0 && y < link.y1) {
                return link.url;
            }
        }
        return null;
    }

    /**
     * Draw what is on screen this frame: active request cards first, toasts under them.
     *
     * @param mouseX scaled x, or negative when the mouse is not available
     * @param mouseY scaled y, or negative when the mouse is not available
     */
    private static void draw(ScaledResolution resolution, int mouseX, int mouseY) {
        long now = Minecraft.func_71386_F();
        // dt is the time since the last frame: 0 on the first frame and never more than 100 ms, so
        // a long stall cannot jump animations or expire cards in one step.
        long dt = lastFrame == 0 ? 0 : Math.min(100, now - lastFrame);
        lastFrame = now;
        // Link bounds are rebuilt every frame, so only links drawn in this frame can be clicked.
        links.clear();
        // Toasts start below the height the request cards used.
        int targetY = MARGIN + RequestCards.draw(resolution, MARGIN, now, dt, mouseX, mouseY);
        if (cards.isEmpty()) {
            GL11.glColor4f(1, 1, 1, 1);
            return;
        }

        final Minecraft mc = Minecraft.func_71410_x();
        final FontRenderer font = mc.field_71466_p;
        int visible = 0;

        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

        // Only the first maxVisible cards are laid out and timed; cards further down wait without
        // losing time.
        for (Iterator<Card> it = cards.iterator(); it.hasNext(); ) {
            Card card = it.next();
            if (visible >= config.maxVisible) {
                break;
            }
            visible++;
            card.layout(font, resolution.func_78326_a());
            final int width = card.width;

            // On the first visible frame the entry animation starts, the card is placed at its
            // slot and the kind's chime plays.
            if (card.enterAt < 0) {
                card.enterAt = now;
                card.y = targetY;
                if (config.sound) {
                    mc.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(
                            new ResourceLocation("random.orb"), PITCH.get(card.kind)));
                }
            }

            // Eases y toward its slot independently of frame rate: each frame covers 1 -
            // e^(-dt/70) of the remaining distance, about 20% at dt = 16.
            card.y += (targetY - card.y) * (1f - (float) Math.exp(-dt / 70.0));

            final int x0 = config.left ? MARGIN : resolution.func_78326_a() - MARGIN - width;
            // The hover test uses the resting x0, not the slid x.
            final boolean hovered = mouseX >= x0 && mouseX < x0 + width
                    && mouseY >= card.y && mouseY < card.y + card.height;

            if (!card.leaving()) {
                // While the cursor is over the card, its countdown pauses.
                if (!hovered) {
                    card.shownMs += dt;
                }
                if (card.shownMs >= card.durationMs) {
                    card.leaveAt = now;
                }
            }

            // in eases from 0 to 1 over IN_MS; out rises linearly over OUT_MS once the exit
            // starts.
            final float in = ease(Math.min(1f, (now - card.enterAt) / (float) IN_MS));
            final float out = card.leaving() ? Math.min(1f, (now - card.leaveAt) / (float) OUT_MS) : 0f;
            // A finished card is removed and gives up its slot, so the next queued card can appear
            // in the same frame.
            if (out >= 1f) {
                it.remove();
                visible--;
                continue;
            }
            final float alpha = in * (1f - out);
            // On entry the card slides in from one card width plus the margin beyond its resting
            // place; on exit it slides out quadratically. Example: width 150 and 120 ms after
            // entry, t is 0.5, in is 0.875, and slide is 0.125 * 156 = 19.5 pixels.
            final float slide = (1f - in) * (width + MARGIN) + out * out * (width + MARGIN);
            final int x = Math.round(config.left ? x0 - slide : x0 + slide);

            drawCard(card, font, x, Math.round(card.y), alpha, mouseX, mouseY);
            // The next card's slot lies below this card's full height, even while this card is
            // still sliding.
            targetY += card.height + GAP;
        }
        GL11.glColor4f(1, 1, 1, 1);
    }

    private static void drawCard(Card card, FontRenderer font, int x, int y, float alpha, int mouseX, int mouseY) {
        final int width = card.width, h = card.height;

        // Background at 90% of the card's alpha, then a 1-pixel border on the top, bottom and
        // right edges, and a 2-pixel bar on the left in the kind colour.
        Gui.func_73734_a(x, y, x + width, y + h, argb(BACKGROUND, 0.9f * alpha));

        Gui.func_73734_a(x, y, x + width, y + 1, argb(BORDER, alpha));
        Gui.func_73734_a(x, y + h - 1, x + width, y + h, argb(BORDER, alpha));
        Gui.func_73734_a(x + width - 1, y + 1, x + width, y + h - 1, argb(BORDER, alpha));
        Gui.func_73734_a(x, y, x + 2, y + h, argb(card.kind.color & 0x00FFFFFF, alpha));

        // Fraction of time left, or 0 once leaving. The line spans the width between the left bar
        // and the right border.
        float left = card.leaving() ? 0f : 1f - Math.min(1f, card.shownMs / (float) card.durationMs);
        Gui.func_73734_a(x + 2, y + h - 1, x + 2 + Math.round((width - 3) * left), y + h,
                argb(card.kind.color & 0x00FFFFFF, 0.85f * alpha));

        final int iconX = x + PAD + 1;
        final int iconY = y + (h - ICON) / 2;
        Gui.func_73734_a(iconX - 2, iconY - 2, iconX + ICON + 2, iconY + ICON + 2,
                argb(card.kind.color & 0x00FFFFFF, 0.16f * alpha));

        // The file icon is tried first whenever the card is visible. The item stack is drawn only
        // if that fails, and only when alpha is above 0.4.
        if (!(alpha > 0.06f) || !ClientProxy.FILE_ICONS.draw(card.iconFile, iconX, iconY, alpha)) {
            if (alpha > 0.4f) {
                GL11.glPushMatrix();
                GL11.glEnable(GL12.GL_RESCALE_NORMAL);
                RenderHelper.func_74520_c();
                // A RuntimeException from the item render is caught, and the lighting, normal
                // rescaling and matrix are restored afterwards either way.
                try {
                    items.func_82406_b(font, Minecraft.func_71410_x().func_110434_K(), card.icon, iconX, iconY);
                } catch (RuntimeException e) {
                }
                RenderHelper.func_74518_a();
                GL11.glDisable(GL12.GL_RESCALE_NORMAL);
                GL11.glDisable(GL11.GL_LIGHTING);
                GL11.glEnable(GL11.GL_BLEND);
                GL11.glPopMatrix();
            }
        }
        // Text is skipped while the card is nearly transparent.
        if (alpha < 0.06f) {
            return;
        }
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

        final int textX = iconX + ICON + PAD;
        int lineY = y + PAD;
        lineY = drawLines(card.titleLines, font, textX, lineY, argb(card.kind.color & 0x00FFFFFF, alpha),
                alpha, mouseX, mouseY);
        // The repeat counter is drawn in grey just after the last title piece. lineY - 10 is that
        // row, because drawLines returns the y below its last row.
        if (card.count > 1 && !card.titleLines.isEmpty()) {
            List<Piece> last = card.titleLines.get(card.titleLines.size() - 1);
            int end = last.isEmpty() ? 0 : last.get(last.size() - 1).x + last.get(last.size() - 1).width;
            font.func_78261_a(" x" + card.count, textX + end, lineY - 10, argb(0xAAAAAA, alpha));
        }
        drawLines(card.lines, font, textX, lineY, argb(TEXT, alpha), alpha, mouseX, mouseY);
    }

    /** Draw lines of pieces; URLs underlined, and clickable once the toast is mostly faded in. */
    static int drawLines(List<List<Piece>> lines, FontRenderer font, int x, int y, int color, float alpha,
                         int mouseX, int mouseY) {
        for (List<Piece> line : lines) {
            for (Piece piece : line) {
                if (piece.url == null) {
                    font.func_78261_a(piece.text, x + piece.x, y, color);
                    continue;
                }
                int x0 = x + piece.x;
                int x1 = x0 + piece.width;
                // The hit box is the 10-pixel row, starting one pixel above the text.
                boolean over = mouseX >= x0 && mouseX < x1 && mouseY >= y - 1 && mouseY < y + 9;
                String plain = EnumChatFormatting.func_110646_a(piece.text);

                // The URL is drawn from its stripped text with its own codes: yellow underline
                // when hovered, aqua underline otherwise.
                font.func_78261_a((over ? "\u00A7e\u00A7n" : "\u00A7b\u00A7n") + plain, x0, y, color);
                // Links are registered for clicks only while alpha is above one half.
                if (alpha > 0.5f) {
                    links.add(new Link(x0, y - 1, x1, y + 9, piece.url));
                }
            }
            y += 10;
        }
        return y;
    }

    static int argb(int rgb, float alpha) {
        // The alpha byte is alpha * 255, rounded and clamped to 4..255. Example: 0.5 gives 128, so
        // argb(0x12161F, 0.5) is 0x8012161F; alpha 0 still gives 4.
        return (Math.max(4, Math.min(255, Math.round(alpha * 255f))) << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Cubic ease-out, 1 - (1 - t)^3: quick at first, then settling at 1; ease(0.5) = 0.875.
     */
    static float ease(float t) {
        float u = 1f - t;
        return 1f - u * u * u;
    }
}

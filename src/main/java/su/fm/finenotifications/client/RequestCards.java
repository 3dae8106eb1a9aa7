/*
 * Keeps a queue of yes/no request cards sent by the server and shows only the first one, sliding
 * it in and out and counting down to its deadline. show adds cards and dismiss or the deadline
 * starts their fade-out. Each frame draw lays out and paints the head card and publishes its
 * button zones. keyNext and mouseNext consume matching keyboard and left-click events through
 * active and answer, which sends the choice to the server. All of this shares static state, and
 * input is accepted only while draw has run within the last second.
 */
package su.fm.finenotifications.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiCommandBlock;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiScreenBook;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.gui.inventory.GuiEditSign;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

import su.fm.finelib.Png;
import su.fm.finenotifications.FineNotifications;
import su.fm.finenotifications.Icons;
import su.fm.finenotifications.RequestMessages;

public final class RequestCards {

    /**
     * Colours are plain RGB; Toasts.argb adds the alpha at draw time.
     */
    private static final int ACCENT = 0x36C3C8;
    private static final int YES = 0x4CC76A;
    private static final int NO = 0xE8603C;
    private static final int BUTTON_H = 12;
    /**
     * Used when the message names no icon or Icons.find returns null.
     */
    private static final ItemStack DEFAULT_ICON = new ItemStack(Items.field_151121_aF);
    /**
     * Only the head is drawn and answerable; the others wait, and their count is shown as "+N"
     * after the head's title.
     */
    private static final List<Req> queue = new ArrayList<Req>();
    /**
     * Keys whose press was consumed, so that their auto-repeats and their release are consumed
     * too.
     */
    private static final Set<Integer> takenKeys = new HashSet<Integer>();
    /**
     * Set after a consumed press so that the following KEY_NONE event is also swallowed.
     */
    private static boolean charAfterTaken;
    /**
     * Marks a consumed left-button press so its release is swallowed as well.
     */
    private static boolean mouseTaken;
    /**
     * active refuses input when the card has not been drawn for over 1000 ms.
     */
    private static long lastDrawn;
    /**
     * Zones are {x0, y0, x1, y1} with exclusive right and bottom edges, as tested by in; they are
     * set only while the card is armed and mostly opaque.
     */
    private static int[] yesZone;
    private static int[] noZone;

    private static final class Req {
        final int id;
        final String title;
        final String text;
        final String yes;
        final String no;
        final ItemStack icon;
        final String iconFile;
        final long start;
        final long deadline;
        /**
         * enterAt and leaveAt stay -1 until the card is first drawn or starts leaving; answer is
         * -1 unanswered, 1 yes, 0 no; y stays NaN until the first draw.
         */
        long enterAt = -1;
        long leaveAt = -1;
        int answer = -1;
        float y = Float.NaN;
        List<List<Toasts.Piece>> titleLines;
        List<List<Toasts.Piece>> lines;
        String yesLabel = "";
        String noLabel = "";
        int width;
        int height;
        /**
         * Layout cache keys; -1 forces the first layout.
         */
        int laidFor = -1;
        int laidKeys = -1;
        int laidQueue = -1;

        Req(RequestMessages.Show msg, long now) {
            id = msg.id;
            title = Toasts.prepare(msg.title.isEmpty() ? "Запрос" : msg.title);
            text = Toasts.prepare(msg.text);
            yes = msg.yes.isEmpty() ? "Да" : msg.yes;
            no = msg.no.isEmpty() ? "Нет" : msg.no;
            iconFile = Png.fileName(msg.icon);
            ItemStack icon = msg.icon.isEmpty() ? null : Icons.find(msg.icon);
            this.icon = icon != null ? icon : DEFAULT_ICON;
            start = now;
            // Ends 300 ms before the server's limit but never sooner than 1000 ms: millisLeft
            // 30000 gives 29700 ms, millisLeft 500 gives 1000 ms.
            deadline = now + Math.max(1000, msg.millisLeft - 300);
        }

        boolean leaving() {
            return leaveAt >= 0;
        }

        void layout(FontRenderer font, int screenWidth, boolean keys) {
            // Called only for the head, so this counts the cards waiting behind it.
            int more = queue.size() - 1;
            // Wrapping is redone only when screen width, the key-hint flag or the queue length
            // changes.
            if (laidFor == screenWidth && laidKeys == (keys ? 1 : 0) && laidQueue == more) return;
            ClientConfig config = Toasts.config;
            // The width cap is at least 80 and at most both maxWidth and the screen minus 12:
            // screen 200 with maxWidth 240 gives 188.
            int max = Math.max(80, Math.min(config.maxWidth, screenWidth - 12));
            int min = Math.min(config.minWidth, max);
            // Horizontal space taken by the stripe, icon and padding.
            int chrome = 36;
            yesLabel = yes + (keys ? " (" + Keyboard.getKeyName(config.keyYes) + ")" : "");
            noLabel = no + (keys ? " (" + Keyboard.getKeyName(config.keyNo) + ")" : "");
            // Each button label gets 12 px of padding and 6 px sit between them, matching the
            // button boxes in drawCard.
            int buttons = font.func_78256_a(yesLabel) + font.func_78256_a(noLabel) + 24 + 6;
            String shownTitle = title + (more > 0 ? " +" + more : "");
            int natural = Math.max(Math.max(Toasts.widest(font, shownTitle) + font.func_78256_a("999 с") + 10,
                    Toasts.widest(font, text)), buttons);
            width = Math.max(min, Math.min(max, natural + chrome));
            // Title lines are narrower so they do not run under the countdown drawn at the right
            // edge.
            titleLines = Toasts.wrap(font, shownTitle, width - chrome - font.func_78256_a("999 с") - 6);
            lines = Toasts.wrap(font, text, width - chrome);
            // One title line plus two text lines give 6 + 30 + 3 + 12 + 6 = 57.
            height = 6 + (titleLines.size() + lines.size()) * 10 + 3 + BUTTON_H + 6;
            laidFor = screenWidth;
            laidKeys = keys ? 1 : 0;
            laidQueue = more;
        }
    }

    private RequestCards() {
    }

    static void show(RequestMessages.Show msg) {
        Minecraft mc = Minecraft.func_71410_x();
        // Requests with empty text are dropped, as are ones arriving while mc.field_71441_e is
        // null.
        if (mc.field_71441_e == null || msg.text.isEmpty()) return;
        // A repeated id is ignored, and once 16 cards are queued further ones are silently
        // dropped.
        for (Req r : queue) if (r.id == msg.id) return;
        if (queue.size() >= 16) return;
        queue.add(new Req(msg, Minecraft.func_71386_F()));
    }

    /**
     * A head card already on screen fades out through leaveAt; a queued or not-yet-shown card is
     * removed at once. An unknown id does nothing.
     */
    static void dismiss(int id) {
        for (int i = 0; i < queue.size(); i++) {
            Req r = queue.get(i);
            if (r.id != id) continue;
            if (i == 0 && r.enterAt >= 0) {
                if (!r.leaving()) r.leaveAt = Minecraft.func_71386_F();
            } else {
                queue.remove(i);
            }
            return;
        }
    }

    /**
     * Input flags are reset too, so no stale release is swallowed after clearing.
     */
    static void clear() {
        queue.clear();
        takenKeys.clear();
        charAfterTaken = false;
        mouseTaken = false;
        noZone = null;
        yesZone = null;
    }

    /**
     * Returns the vertical space used, card height plus Toasts.GAP, or 0 when nothing was drawn.
     */
    static int draw(ScaledResolution resolution, int top, long now, long dt, int mouseX, int mouseY) {
        // Cleared first so zones from an earlier frame cannot be clicked if no card is drawn now.
        noZone = null;
        yesZone = null;
        Minecraft mc = Minecraft.func_71410_x();
        // Loops only to skip cards whose fade-out has finished; it returns after drawing one card.
        while (!queue.isEmpty()) {
            Req r = queue.get(0);
            if (!r.leaving() && now >= r.deadline) r.leaveAt = now;
            boolean keys = keysAllowed(mc.field_71462_r);
            r.layout(mc.field_71466_p, resolution.func_78326_a(), keys);
            // First draw: start the entry animation, snap y to the top and optionally play a
            // sound.
            if (r.enterAt < 0) {
                r.enterAt = now;
                r.y = top;
                if (Toasts.config.requestSound) {
                    mc.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(
                            new ResourceLocation("note.pling"), 1.2F));
                }
            }
            // Fade-out progress runs 0 to 1 over Toasts.OUT_MS; at 1 the card is removed and the
            // next one is tried in the same frame.
            float out = r.leaving() ? Math.max(0, Math.min(1, (now - r.leaveAt) / (float) Toasts.OUT_MS)) : 0;
            if (r.leaving() && out >= 1) {
                queue.remove(0);
                continue;
            }
            // Exponential approach that does not depend on frame rate: with dt 70 the card covers
            // about 63% of the remaining distance.
            r.y += (top - r.y) * (1f - (float) Math.exp(-dt / 70.0));
            float in = Toasts.ease(Math.min(1, (now - r.enterAt) / (float) Toasts.IN_MS));
            float alpha = in * (1f - out);
            int width = r.width;
            int x0 = Toasts.config.left ? Toasts.MARGIN : resolution.func_78326_a() - Toasts.MARGIN - width;
            // While entering, the card slides in from off-screen as the eased value grows; while
            // leaving, it slides out quadratically. The sign follows the configured side.
            float slide = (1f - in) * (width + Toasts.MARGIN) + out * out * (width + Toasts.MARGIN);
            int x = Math.round(Toasts.config.left ? x0 - slide : x0 + slide);
            drawCard(r, mc.field_71466_p, x, Math.round(r.y), alpha, now, mouseX, mouseY, keys);
            lastDrawn = now;
            // Resets the GL colour so later drawing is not tinted.
            GL11.glColor4f(1, 1, 1, 1);
            return r.height + Toasts.GAP;
        }
        return 0;
    }

    private static void drawCard(Req r, FontRenderer font, int x, int y, float alpha, long now,
                                 int mouseX, int mouseY, boolean keys) {
        int width = r.width;
        int h = r.height;
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        Gui.func_73734_a(x, y, x + width, y + h, Toasts.argb(Toasts.BACKGROUND, 0.94f * alpha));
        Gui.func_73734_a(x, y, x + width, y + 1, Toasts.argb(ACCENT, 0.7f * alpha));
        Gui.func_73734_a(x, y + h - 1, x + width, y + h, Toasts.argb(Toasts.BORDER, alpha));
        Gui.func_73734_a(x + width - 1, y + 1, x + width, y + h - 1, Toasts.argb(Toasts.BORDER, alpha));
        Gui.func_73734_a(x, y, x + 2, y + h, Toasts.argb(ACCENT, alpha));

        // Clamped to 1 to avoid dividing by zero; the bottom bar shrinks toward the deadline and
        // is empty while the card leaves.
        long total = Math.max(1, r.deadline - r.start);
        float left = r.leaving() ? 0 : Math.max(0, Math.min(1, (float) (r.deadline - now) / total));
        Gui.func_73734_a(x + 2, y + h - 1, x + 2 + Math.round((width - 3) * left), y + h,
                Toasts.argb(ACCENT, 0.85f * alpha));

        int iconX = x + Toasts.PAD + 1;
        int iconY = y + Toasts.PAD;
        Gui.func_73734_a(iconX - 2, iconY - 2, iconX + Toasts.ICON + 2, iconY + Toasts.ICON + 2,
                Toasts.argb(ACCENT, 0.16f * alpha));
        // The file icon is tried above alpha 0.06. Without it, the item fallback is drawn only
        // above 0.4, and exceptions from item rendering are swallowed so the card still draws.
        if (alpha > 0.06f && ClientProxy.FILE_ICONS.draw(r.iconFile, iconX, iconY, alpha)) {
            // the icon file was drawn, no item fallback needed
        } else if (alpha > 0.4f) {
            GL11.glPushMatrix();
            GL11.glEnable(GL12.GL_RESCALE_NORMAL);
            RenderHelper.func_74520_c();
            try {
                Toasts.items.func_82406_b(font, Minecraft.func_71410_x().func_110434_K(), r.icon, iconX, iconY);
            } catch (RuntimeException ignored) {
            }
            RenderHelper.func_74518_a();
            GL11.glDisable(GL12.GL_RESCALE_NORMAL);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glPopMatrix();
        }
        // A nearly invisible card skips text and buttons, so no zones are published.
        if (alpha < 0.06f) return;

        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        int textX = iconX + Toasts.ICON + Toasts.PAD;
        int lineY = y + Toasts.PAD;
        // Rounds up, so 1500 ms left shows "2 с"; clamped at 0.
        String secs = Math.max(0, (r.deadline - now + 999) / 1000) + " с";
        font.func_78261_a(secs, x + width - 6 - font.func_78256_a(secs), lineY,
                Toasts.argb(0xAAB4C0, alpha));
        lineY = Toasts.drawLines(r.titleLines, font, textX, lineY, Toasts.argb(ACCENT, alpha), alpha, mouseX, mouseY);
        lineY = Toasts.drawLines(r.lines, font, textX, lineY, Toasts.argb(Toasts.TEXT, alpha), alpha, mouseX, mouseY);

        // Buttons arm only after armMs on screen, while unanswered and not leaving, guarding
        // against presses made just as the card appears.
        boolean armed = !r.leaving() && r.answer < 0 && now - r.enterAt >= Toasts.config.armMs;
        int by = lineY + 3;
        int yw = font.func_78256_a(r.yesLabel) + 12;
        int nw = font.func_78256_a(r.noLabel) + 12;
        int[] yz = {textX, by, textX + yw, by + BUTTON_H};
        int[] nz = {textX + yw + 6, by, textX + yw + 6 + nw, by + BUTTON_H};
        button(font, yz, r.yesLabel, YES, alpha, armed, r.answer == 1, in(yz, mouseX, mouseY));
        button(font, nz, r.noLabel, NO, alpha, armed, r.answer == 0, in(nz, mouseX, mouseY));
        // Input handlers act on the published zones only when the card is armed and more than half
        // opaque.
        if (armed && alpha > 0.5f) {
            yesZone = yz;
            noZone = nz;
        }
    }

    private static void button(FontRenderer font, int[] z, String label, int color, float alpha,
                               boolean armed, boolean chosen, boolean hover) {
        // Fill strength from strongest to weakest: chosen, armed with hover, armed, disarmed.
        float fill = chosen ? 0.75f : armed && hover ? 0.5f : armed ? 0.28f : 0.14f;
        Gui.func_73734_a(z[0], z[1], z[2], z[3], Toasts.argb(color, fill * alpha));
        Gui.func_73734_a(z[0], z[3] - 1, z[2], z[3], Toasts.argb(color, (armed || chosen ? 1f : 0.5f) * alpha));
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        int tw = font.func_78256_a(label);
        font.func_78261_a(label, (z[0] + z[2] - tw) / 2, z[1] + 2,
                Toasts.argb(armed || chosen ? 0xFFFFFF : 0x9AA0AA, alpha));
    }

    private static boolean in(int[] z, int x, int y) {
        return z != null && x >= z[0] && x < z[2] && y >= z[1] && y < z[3];
    }

    /**
     * With no screen, config.keysInWorld decides. Chat, sign, book and command-block screens never
     * allow keys. Containers and other screens each have a config flag, and finally Typing.typing
     * must be false.
     */
    static boolean keysAllowed(GuiScreen screen) {
        ClientConfig config = Toasts.config;
        if (screen == null) return config.keysInWorld;
        if (screen instanceof GuiChat || screen instanceof GuiEditSign
                || screen instanceof GuiScreenBook || screen instanceof GuiCommandBlock) return false;
        if (screen instanceof GuiContainer ? !config.keysInContainers : !config.keysInOtherScreens) return false;
        return !Typing.typing(screen);
    }

    /**
     * Returns the head only if it is shown, not leaving, unanswered, before its deadline, drawn
     * within the last 1000 ms and armed; otherwise null.
     */
    private static Req active() {
        if (queue.isEmpty()) return null;
        Req r = queue.get(0);
        long now = Minecraft.func_71386_F();
        if (r.enterAt < 0 || r.leaving() || r.answer >= 0 || now >= r.deadline || now - lastDrawn > 1000) return null;
        return now - r.enterAt >= Toasts.config.armMs ? r : null;
    }

    static boolean clickable() {
        return active() != null && yesZone != null;
    }

    private static void answer(Req r, boolean yes) {
        r.answer = yes ? 1 : 0;
        // The fade starts 180 ms later so the chosen button's highlight stays briefly visible.
        r.leaveAt = Minecraft.func_71386_F() + 180;
        FineNotifications.network.sendToServer(new RequestMessages.Answer(r.id, yes));
        Minecraft.func_71410_x().func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(
                new ResourceLocation("gui.button.press"), 1.0F));
    }

    /**
     * has tells whether a current event exists. Matching events are consumed by advancing
     * Keyboard.next(), and the result tells whether an unconsumed event is current. A Keyboard
     * error stops consumption.
     */
    public static boolean keyNext(GuiScreen screen, boolean has) {
        try {
            while (has && takeKey(screen)) {
                has = Keyboard.next();
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return has;
    }

    private static boolean takeKey(GuiScreen screen) {
        int key = Keyboard.getEventKey();
        boolean down = Keyboard.getEventKeyState();

        // A KEY_NONE event is swallowed only right after a consumed press.
        if (key == Keyboard.KEY_NONE) {
            boolean take = charAfterTaken;
            charAfterTaken = false;
            return take;
        }
        charAfterTaken = false;

        ClientConfig config = Toasts.config;
        // Any other key passes through untouched.
        if (key != config.keyYes && key != config.keyNo) return false;

        // A release is consumed only if its press was.
        if (!down) return takenKeys.remove(key);

        // Repeats of a held, consumed key are swallowed. A non-repeat press for a key still in the
        // set clears it and is handled as a fresh press.
        if (takenKeys.contains(key)) {
            if (repeat()) {
                charAfterTaken = true;
                return true;
            }
            takenKeys.remove(key);
        }

        // A fresh press answers only if a card is active and keys are allowed on this screen; if
        // keyYes equals keyNo, yes wins.
        Req r = active();
        if (r != null && keysAllowed(screen)) {
            takenKeys.add(key);
            charAfterTaken = true;
            answer(r, key == config.keyYes);
            return true;
        }
        return false;
    }

    /**
     * Any failure of the repeat query counts as not a repeat.
     */
    private static boolean repeat() {
        try {
            return Keyboard.isRepeatEvent();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Same consumption loop as keyNext, for mouse events.
     */
    public static boolean mouseNext(GuiScreen screen, boolean has) {
        try {
            while (has && takeMouse(screen)) {
                has = Mouse.next();
            }
        } catch (RuntimeException ignored) {
        }
        return has;
    }

    static boolean takeMouse(GuiScreen screen) {
        // Only the left button is handled; other buttons pass through.
        if (Mouse.getEventButton() != 0) return false;
        if (!Mouse.getEventButtonState()) {
            boolean take = mouseTaken;
            mouseTaken = false;
            return take;
        }
        Req r = active();
        // A screen is required because coordinates are scaled by its size, so clicks with no
        // screen open are not handled.
        if (r == null || yesZone == null || screen == null) return false;
        Minecraft mc = Minecraft.func_71410_x();
        // Raw coordinates are scaled by screen.field_146294_l / mc.field_71443_c and
        // screen.field_146295_m / mc.field_71440_d, with Y flipped to match the zones; a 1:2 ratio
        // maps raw x 100 to 50.
        int x = Mouse.getEventX() * screen.field_146294_l / mc.field_71443_c;
        int y = screen.field_146295_m - Mouse.getEventY() * screen.field_146295_m / mc.field_71440_d - 1;
        boolean yes = in(yesZone, x, y);
        // A click outside both buttons is left for other handlers.
        if (!yes && !in(noZone, x, y)) return false;
        mouseTaken = true;
        answer(r, yes);
        return true;
    }

    /**
     * Spaces become underscores and newlines become '|', so each value stays a single token on its
     * line; zone centres follow when the zones are set.
     */
    static String debug() {
        StringBuilder sb = new StringBuilder();
        long now = Minecraft.func_71386_F();
        for (int i = 0; i < queue.size(); i++) {
            Req r = queue.get(i);
            sb.append("request ").append(r.id).append(' ').append(i == 0 ? "first" : "queued")
                    .append(" left=").append(Math.max(0, r.deadline - now))
                    .append(" answer=").append(r.answer)
                    .append(" leaving=").append(r.leaving())
                    .append(" title=").append(r.title.replace(' ', '_'))
                    .append(" text=").append(r.text.replace('\n', '|').replace(' ', '_'))
                    .append(" yes=").append(r.yesLabel.replace(' ', '_'))
                    .append(" no=").append(r.noLabel.replace(' ', '_'))
                    .append('\n');
        }
        Req activeReq = active();
        sb.append("active ").append(activeReq == null ? "none" : String.valueOf(activeReq.id))
                .append(" keys=").append(keysAllowed(Minecraft.func_71410_x().field_71462_r))
                .append(" taken=").append(takenKeys).append('\n');
        if (yesZone != null) {
            sb.append("zone yes ").append((yesZone[0] + yesZone[2]) / 2).append(' ')
                    .append((yesZone[1] + yesZone[3]) / 2).append('\n')
                    .append("zone no ").append((noZone[0] + noZone[2]) / 2).append(' ')
                    .append((noZone[1] + noZone[3]) / 2).append('\n');
        }
        return sb.toString();
    }
}

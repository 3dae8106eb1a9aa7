/*
 * Shows the result of opening a box that the server has already decided, first as a spinning reel
 * and then as a list of the received items. restart loads an Opened message and fills and starts
 * the Reel with the rarest received entry. Each tick checks whether the reel is due. finish can be
 * reached from the tick, Space or a left click; it sends RouletteOver once per result and plays
 * the win sound. The render pass lays out the panel and records the button rectangles that the
 * click handler hit-tests. again sends OpenAgain and stays waiting until the server answers
 * through restart or refused.
 */
package su.fm.customboxes.client;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.util.StatCollector;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

import su.fm.customboxes.BoxType;
import su.fm.customboxes.CustomBoxes;
import su.fm.customboxes.Tier;
import su.fm.customboxes.net.OpenAgain;
import su.fm.customboxes.net.Opened;
import su.fm.customboxes.net.RouletteOver;

// Box opening screen: a reel spins and stops on the result already chosen by the server,
// then the received items are listed with "open again" and "close" buttons.
public class GuiOpening extends GuiScreen {

    /**
     * Reel cell size in pixels: the panel's inner width is capped at nine cells, and the reel row
     * is one cell tall.
     */
    private static final int CELL = 38;
    private static final long SPIN_MS = 5200;
    /**
     * Fade-in length for the appear factor; for example, 110 ms after opening, appear is 0.5.
     */
    private static final long FADE_MS = 220;

    /**
     * Plain RGB values with no alpha byte; argb adds the opacity when they are drawn.
     */
    private static final int PANEL = 0x141821;
    private static final int BORDER = 0x2C3444;

    private BoxType type;
    private Opened result;
    private final Reel reel = new Reel(0f);

    private long openedAt;
    private boolean finished;
    private boolean waiting;
    /**
     * Whether RouletteOver has been sent for the current result; restart resets it, so each result
     * is reported once.
     */
    private boolean told;
    /**
     * Written by drawResult every finished frame and read by the click handler; the widths stay 0
     * until the first such frame, so nothing can be hit before then.
     */
    private int againX, againY, againW;
    private int closeX, closeY, closeW;
    private int buttonH = 16;
    // attempt limit: kept from the message and updated from refusals
    private int limitLeft = -1;
    private String limitLine = "";
    private String limitButton = "";
    /**
     * A non-null value marks the last request as refused; only restart clears it.
     */
    private String refusal;

    public GuiOpening(Opened result) {
        // openedAt is set here and not in restart, so the fade and slide-in play only when the
        // screen first appears.
        this.openedAt = Minecraft.func_71386_F();
        restart(result);
    }

    // fills the reel with the server's already generated result and starts the spin
    // (used for both the first result and "open again")
    public void restart(Opened result) {
        this.result = result;
        this.type = BoxType.get(result.type);
        // A new result is the server's reply, so any pending again() request is finished.
        this.waiting = false;

        // attempt limit as reported by the server
        this.limitLeft = result.limitLeft;
        this.limitLine = result.limitLine;
        this.limitButton = result.limitButton;
        this.refusal = null;
        this.told = false;

        this.finished = false;

        // reel rarity: the rarest of the received items
        int best = 0;
        // best starts at entry 0, so the scan begins at 1; the strict < keeps the earliest entry
        // on ties. With chances 0.5, 0.05, 0.05 the result is index 1. lines is read at the same
        // index as stacks.
        for (int i = 1; i < result.stacks.size(); i++) {
            if (chance(result.lines.get(i)) < chance(result.lines.get(best))) best = i;
        }
        // With no stacks, the reel gets a null item and COMMON.
        Tier winTier = result.stacks.isEmpty() ? Tier.COMMON : Tier.of(chance(result.lines.get(best)));
        reel.fill(type, result.stacks.isEmpty() ? null : result.stacks.get(best), winTier);
        reel.start(Minecraft.func_71386_F(), SPIN_MS);
    }

    // server refusal to open again: grays out the button and shows the reason
    public void refused(String reason) {
        // Setting limitLeft to 0 and storing the reason both make limited() true until the next
        // restart.
        this.waiting = false;
        this.limitLeft = 0;
        this.refusal = reason;
    }

    // reason text: the refusal if there is one, otherwise the limit line from the message
    private List<String> limitLines(int panelW) {
        String text = refusal != null ? refusal : limitLine;
        if (text == null || text.isEmpty()) return Collections.emptyList();
        // Wraps to 24 px less than the given width; callers pass the outer panel width, so the
        // text fits the inner width.
        return field_146289_q.func_78271_c(text, panelW - 24);
    }

    private boolean limited() {
        return limitLeft == 0 || refusal != null;
    }

    // draw chance of a result entry from the type (line — entry number)
    private double chance(int line) {
        // Falls back to 1 when the type is unknown or the entry index is out of range.
        if (type == null || line < 0 || line >= type.entries.size()) return 1;
        return type.chance(type.entries.get(line));
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73876_c() {
        // Polled each tick; the finished check keeps finish from being retried once the spin is
        // over.
        if (!finished && reel.due(Minecraft.func_71386_F())) finish();
    }

    private void finish() {
        // finish can be reached from the tick, Space and a click in the same frame, so repeats
        // return early.
        if (finished) return;
        finished = true;
        reel.finished = true;
        tellOver();
        Reel.winSound(reel.winTier);
    }

    // tells the server once that the roulette for the current result is over
    private void tellOver() {
        if (told || result == null) return;
        told = true;
        CustomBoxes.network.sendToServer(new RouletteOver(result.id));
    }

    @Override
    public void func_146281_b() {
        // Also reports from this override; the told flag keeps it to one message per result even
        // if finish already sent it.
        tellOver();
    }

    // how many rows tile the reward strip under the result
    private int rewardRows(int panelW) {
        // Uses the same cell width formula, 4 px gap and wrap rule as drawResult, so the panel
        // height matches the strip. For example, with maxX 300 and two 150 px cells, rx becomes
        // 154, and 154+150>300 starts row 2. An empty list still counts 1 row.
        int rx = 0, rows = 1, maxX = panelW - 24;
        for (ItemStack s : result.stacks) {
            String name = s.func_82833_r() + (s.field_77994_a > 1 ? " x" + s.field_77994_a : "");
            int cell = 20 + field_146289_q.func_78256_a(name) + 6;
            if (rx > 0 && rx + cell > maxX) {
                rows++;
                rx = 0;
            }
            rx += cell + 4;
        }
        return rows;
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTick) {
        long now = Minecraft.func_71386_F();
        float appear = Math.min(1f, (now - openedAt) / (float) FADE_MS);

        // dim the world, smoothly
        func_73733_a(0, 0, field_146294_l, field_146295_m, argb(0x05070C, 0.55f * appear),
            argb(0x05070C, 0.75f * appear));

        int panelW = Math.min(9 * CELL, field_146294_l - 48);
        // the "Received" section only appears after the reel finishes
        List<String> limit = finished ? limitLines(panelW + 24) : Collections.<String>emptyList();
        // Height below the reel: 12 for the label, 20 per reward row, a 6 px gap, 10 per limit
        // line plus 4, the button, and a 10 px margin. While spinning, it holds only the skip
        // hint. One row with no limit text gives 64, so panelH is 138.
        int extra = finished
            ? 12 + rewardRows(panelW + 24) * 20 + 6 + (limit.isEmpty() ? 0 : limit.size() * 10 + 4) + buttonH + 10
            : 18;
        int panelH = CELL + 36 + extra;
        // panelW was the inner width up to here; from here on it is the outer width.
        panelW += 24;

        int px = (field_146294_l - panelW) / 2;
        // The panel starts 12 px lower and eases up to its place as appear reaches 1.
        int py = (field_146295_m - panelH) / 2 - 10 + Math.round((1f - Reel.ease(appear)) * 12f);

        func_73734_a(px, py, px + panelW, py + panelH, argb(PANEL, 0.96f * appear));
        drawRectBorder(px, py, panelW, panelH, argb(BORDER, appear));
        // color accent stripe
        int typeColor = type == null ? 0xFFFFFF : type.color;
        func_73734_a(px, py, px + panelW, py + 2, argb(typeColor, appear));

        // box header
        String header = type == null ? "?" : type.itemname;
        field_146289_q.func_78261_a(header, px + 12, py + 9, argb(typeColor, appear));
        String status = finished ? reel.winTier.title
            : StatCollector.func_74838_a("gui.customboxes.opening") + "...";
        int statusColor = finished ? reel.winTier.color : 0x8A93A6;
        int sw = field_146289_q.func_78256_a(status);
        field_146289_q.func_78261_a(status, px + panelW - 12 - sw, py + 9,
            argb(statusColor, appear));

        // the reel
        int rx = px + 12, ry = py + 26;
        reel.draw(rx, ry, panelW - 24, now, PANEL);

        int ty = ry + CELL + 10;
        if (finished) {
            drawResult(px, ty, panelW, py + panelH, mouseX, mouseY, limit);
        } else {
            func_73732_a(field_146289_q, StatCollector.func_74838_a("gui.customboxes.skip"),
                field_146294_l / 2, ty + 4, argb(0x6A7386, appear));
        }
    }

    private void drawResult(int px, int y, int panelW, int bottom, int mouseX, int mouseY, List<String> limit) {
        field_146289_q.func_78261_a(StatCollector.func_74838_a("gui.customboxes.received") + ":",
            px + 12, y, 0xFFC8CDD8);
        // reward strip
        int rx = px + 12, ry = y + 12, maxX = px + panelW - 12;
        int rowH = 20;
        ItemStack hovered = null;
        for (int i = 0; i < result.stacks.size(); i++) {
            ItemStack s = result.stacks.get(i);
            Tier t = Tier.of(chance(result.lines.get(i)));
            String name = s.func_82833_r() + (s.field_77994_a > 1 ? " x" + s.field_77994_a : "");
            int cellW = 20 + field_146289_q.func_78256_a(name) + 6;
            // The first cell of a row never wraps, even if wider than maxX; this must stay in step
            // with rewardRows.
            if (rx > px + 12 && rx + cellW > maxX) {
                rx = px + 12;
                ry += rowH;
            }
            func_73734_a(rx, ry, rx + cellW, ry + 18, argb(t.color, 0.14f));
            func_73734_a(rx, ry + 17, rx + cellW, ry + 18, argb(t.color, 0.9f));
            drawItem(s, rx + 1, ry + 1, 1f);
            field_146289_q.func_78261_a(name, rx + 20, ry + 5, argb(t.color, 1f));
            if (mouseX >= rx && mouseX < rx + cellW && mouseY >= ry && mouseY < ry + 18) hovered = s;
            rx += cellW + 4;
        }

        // limit text above the buttons: why the button is inactive
        int lry = bottom - 10 - buttonH - 4 - limit.size() * 10;
        for (String line : limit) {
            func_73732_a(field_146289_q, line, px + panelW / 2, lry, 0xFFA8ADB8);
            lry += 10;
        }

        // buttons: open again / close
        int bw = 120, gap = 6;
        // These are the same conditions that again() checks, so the look of the button matches
        // whether it acts. Any nonzero keysLeft passes, negative values included.
        boolean canAgain = result.boxesLeft > 0 && result.keysLeft != 0 && !waiting && !limited();
        againW = bw;
        closeW = 70;
        int totalW = bw + gap + closeW;
        // Centres the pair of buttons, 120 + 6 + 70 = 196 px wide, within the panel.
        againX = px + (panelW - totalW) / 2;
        closeX = againX + bw + gap;
        againY = closeY = bottom - 10 - buttonH;

        String againText;
        // The limit wording takes priority over missing keys. The count form is used otherwise,
        // including when no boxes are left.
        if (result.boxesLeft > 0 && limited())
            againText = limitButton.isEmpty() ? StatCollector.func_74838_a("gui.customboxes.limit") : limitButton;
        else if (result.boxesLeft > 0 && result.keysLeft == 0) againText = StatCollector.func_74838_a("gui.customboxes.nokeys");
        else againText = StatCollector.func_74837_a("gui.customboxes.again", result.boxesLeft);
        drawButton(againX, againY, bw, againText, canAgain, mouseX, mouseY, type == null ? 0x4C8BF5 : type.color);
        drawButton(closeX, closeY, closeW, StatCollector.func_74838_a("gui.customboxes.close"),
            true, mouseX, mouseY, 0x8A93A6);

        // Drawn last, after both buttons.
        if (hovered != null) func_146285_a(hovered, mouseX, mouseY);
    }

    private void drawButton(int x, int y, int w, String text, boolean enabled, int mouseX, int mouseY, int accent) {
        // Disabled buttons never show the hover state.
        boolean hover = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + buttonH;
        func_73734_a(x, y, x + w, y + buttonH, argb(hover ? 0x2A3348 : 0x1D2331, 1f));
        drawRectBorder(x, y, w, buttonH,
            argb(enabled ? accent : 0x3A4152, hover ? 1f : 0.7f));
        func_73732_a(field_146289_q, text, x + w / 2, y + 4,
            enabled ? (hover ? 0xFFFFFFFF : 0xFFD8DCE6) : 0xFF6A7386);
    }

    private void drawItem(ItemStack stack, int x, int y, float scale) {
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, 0);
        // The field_77023_b value is saved, set to 100 for this item, and restored afterwards, so
        // other drawing keeps its own value.
        float z = field_146296_j.field_77023_b;
        field_146296_j.field_77023_b = 100f;
        GL11.glScalef(scale, scale, 1f);
        GL11.glEnable(GL12.GL_RESCALE_NORMAL);
        RenderHelper.func_74520_c();
        field_146296_j.func_82406_b(field_146289_q, field_146297_k.func_110434_K(), stack, 0, 0);
        field_146296_j.func_77021_b(field_146289_q, field_146297_k.func_110434_K(), stack, 0, 0);
        field_146296_j.field_77023_b = z;
        // Turns off the states enabled above so that the following flat rectangles and text draw
        // as before.
        RenderHelper.func_74518_a();
        GL11.glDisable(GL12.GL_RESCALE_NORMAL);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glPopMatrix();
    }

    private static void drawRectBorder(int x, int y, int w, int h, int color) {
        // Top and bottom span the full width, while the sides skip the corner pixels, so a
        // translucent border is not drawn twice at the corners.
        Gui.func_73734_a(x, y, x + w, y + 1, color);
        Gui.func_73734_a(x, y + h - 1, x + w, y + h, color);
        Gui.func_73734_a(x, y + 1, x + 1, y + h - 1, color);
        Gui.func_73734_a(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    // packs an RGB color with the given opacity into ARGB
    private static int argb(int rgb, float alpha) {
        // Alpha is clamped to 0..255, and the shift binds before the OR. For example, 0.55 gives
        // 140, which is 0x8C in the top byte.
        return Math.max(0, Math.min(255, Math.round(alpha * 255f))) << 24 | rgb & 0xFFFFFF;
    }

    @Override
    protected void func_73869_a(char c, int key) {
        // space = skip the animation
        if (key == Keyboard.KEY_SPACE && !finished) {
            finish();
            return;
        }
        if ((key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) && finished) {
            again();
            return;
        }
        super.func_73869_a(c, key);
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        // Only button 0 is handled; while spinning, any left click just skips.
        if (button != 0) return;
        if (!finished) {
            finish(); // a click skips the animation
            return;
        }
        if (mouseX >= againX && mouseX < againX + againW && mouseY >= againY && mouseY < againY + buttonH) {
            again();
        } else if (mouseX >= closeX && mouseX < closeX + closeW && mouseY >= closeY && mouseY < closeY + buttonH) {
            field_146297_k.func_147108_a(null);
        }
    }

    private void again() {
        // Repeats the canAgain conditions, so Enter and clicks on a disabled button do nothing.
        if (waiting || result.boxesLeft <= 0 || result.keysLeft == 0 || limited()) return;
        // Usually a no-op, since finish already reported; it makes sure the old result is reported
        // before the new request goes out.
        tellOver();
        // Blocks further requests until restart or refused clears it.
        waiting = true;
        CustomBoxes.network.sendToServer(new OpenAgain(result.type));
    }

}

/*
 * Draws the shared frame for the hub screens: a dimmed backdrop, then a centred panel with a title
 * bar and a close cross, then the subclass's drawBody below. func_73866_w_ sizes and centres the
 * panel into px, py, pw and ph, and those same fields are read by the drawing, by panel() and by
 * the close-button hit test, so they must be set before the first draw or click. The fade-in from
 * opened() counts from construction, because openedAt is taken when the object is created.
 */
package su.fm.finehub.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.ResourceLocation;

/**
 * Shared chrome for the hub UI: a dim backdrop and a panel with a title bar
 * and a clickable close button. Subclasses draw their content in
 * {@link #drawBody(int, int)}.
 */
public abstract class HubScreen extends GuiScreen {

    final String tabId;
    final String title;

    private final int wantW, wantH;

    protected int px, py, pw, ph;

    private final long openedAt = Minecraft.func_71386_F();

    protected HubScreen(String tabId, String title, int width, int height) {
        this.tabId = tabId;
        this.title = title;
        this.wantW = width;
        this.wantH = height;
    }

    @Override
    public void func_73866_w_() {
        // The requested size is capped at field_146294_l minus 16 and then centred. For example,
        // wantW 300 with field_146294_l 250 gives pw 234 and px 8.
        pw = Math.min(wantW, field_146294_l - 16);
        ph = Math.min(wantH, field_146295_m - 16);
        px = (field_146294_l - pw) / 2;
        py = (field_146295_m - ph) / 2;
    }

    /** {@code {x, y, w, h}} of the panel. */
    int[] panel() {
        // Each call returns a new array, so a caller that writes into it does not move the panel.
        return new int[] {px, py, pw, ph};
    }

    /** Never pause the game on our screens. */
    @Override
    public boolean func_73868_f() {
        return false;
    }

    // -------------------------------------------------------------- lifecycle

    /** Open animation progress in {@code [0, 1]}, eased over 160 ms. */
    protected float opened() {
        // The ratio reaches 1 at 160 ms and keeps growing after that, and it is handed to
        // Draw.ease without a clamp.
        return Draw.ease((Minecraft.func_71386_F() - openedAt) / 160.0F);
    }

    // ------------------------------------------------------------------ input

    /** Hit-box of the close button, a little larger than the cross itself. */
    private boolean overClose(int mx, int my) {
        // The cross is drawn from px+pw-14, py+6, one pixel inside cx, cy. The hit box reaches 2
        // px above and to the left of cx, cy and ends before cx+10, so it is 12 px square.
        int cx = px + pw - 15, cy = py + 5;
        return mx >= cx - 2 && mx < cx + 10 && my >= cy - 2 && my < cy + 10;
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        float open = opened();

        // the dim and the panel fade in with the animation
        func_73733_a(0, 0, field_146294_l, field_146295_m,
                Draw.alpha(0x90000000, open), Draw.alpha(0xA0000000, open));

        Draw.rect(px, py, pw, ph, Draw.alpha(0xF0121519, open));
        Draw.outline(px, py, pw, ph, Draw.alpha(0x38FFFFFF, open));

        Draw.rect(px + 1, py + 1, pw - 2, 18, Draw.alpha(0xFF181E24, open));
        Draw.rect(px + 1, py + 19, pw - 2, 1, Draw.alpha(0x38FFFFFF, open));

        // contents only appear once the panel is far enough in
        if (open < 0.4f) return;

        field_146289_q.func_78261_a(title, px + 8, py + 6, 0xFFE8ECEF);

        Draw.cross(px + pw - 14, py + 6, 7, overClose(mouseX, mouseY) ? 0xFFFF6B5E : 0xFF9AA3AB);

        drawBody(mouseX, mouseY);
    }

    /** Subclass content, drawn below the title bar. */
    protected abstract void drawBody(int mouseX, int mouseY);

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        // Only a left click on the close box does anything here, and no click is passed on to the
        // superclass.
        if (button == 0 && overClose(mouseX, mouseY)) {
            field_146297_k.func_147118_V()
                    .func_147682_a(PositionedSoundRecord
                            .func_147674_a(new ResourceLocation("gui.button.press"), 1f));
            field_146297_k.func_147108_a(null);
        }
    }
}

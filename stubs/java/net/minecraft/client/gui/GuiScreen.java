// Stand-in for Minecraft's GuiScreen: input read from the Mouse and Keyboard queues in handleInput as the
// game does, buttons, set-up on resize, tooltips recorded as text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.item.ItemStack;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class GuiScreen extends Gui implements GuiYesNoCallback {
    protected static RenderItem field_146296_j = new RenderItem();
    /**
     * Held here and shared by all screens, rather than in the system clipboard that Minecraft
     * reads and writes; setting null stores an empty string.
     */
    private static String clipboard = "";
    public Minecraft field_146297_k;
    public int field_146294_l, field_146295_m;
    protected List field_146292_n = new ArrayList();
    public boolean field_146291_p;
    protected FontRenderer field_146289_q;
    private GuiButton selected;
    private int eventButton = -1;
    private long lastMouseEvent;

    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        for (Object b : new ArrayList<Object>(field_146292_n)) ((GuiButton) b).func_146112_a(field_146297_k, mouseX, mouseY);
    }

    protected void func_73869_a(char c, int key) {
        if (key == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(null);
            field_146297_k.func_71381_h();
        }
    }

    public static String func_146277_j() { return clipboard; }

    public static void func_146275_d(String s) { clipboard = s == null ? "" : s; }

    /**
     * The lines go out as the item gives them, where Minecraft colours the first by rarity and the
     * rest gray, and may use the item's own font.
     */
    protected void func_146285_a(ItemStack stack, int x, int y) {
        List lines = stack.func_82840_a(field_146297_k.field_71439_g, field_146297_k.field_71474_y.field_82882_x);
        func_146283_a(lines, x, y);
    }

    /**
     * Draws the text only, 10 px a line from (x + 12, y - 12); Minecraft also draws a background
     * box, adds 2 px below the first line and shifts the box to keep it on screen.
     */
    protected void func_146283_a(List lines, int x, int y) {
        int ty = y - 12;
        for (Object o : lines) {
            field_146289_q.func_78261_a(String.valueOf(o), x + 12, ty, -1);
            ty += 10;
        }
    }

    protected void drawHoveringText(List lines, int x, int y, FontRenderer font) {
        int ty = y - 12;
        for (Object o : lines) {
            font.func_78261_a(String.valueOf(o), x + 12, ty, -1);
            ty += 10;
        }
    }

    protected void func_73864_a(int x, int y, int button) {
        if (button != 0) return;
        for (Object o : new ArrayList<Object>(field_146292_n)) {
            GuiButton b = (GuiButton) o;
            if (!b.func_146116_c(field_146297_k, x, y)) continue;
            GuiScreenEvent.ActionPerformedEvent.Pre pre = new GuiScreenEvent.ActionPerformedEvent.Pre(this, b, field_146292_n);
            if (MinecraftForge.EVENT_BUS.post(pre)) break;
            b = pre.button;
            selected = b;
            b.func_146113_a(field_146297_k.func_147118_V());
            func_146284_a(b);
            if (this == field_146297_k.field_71462_r)
                MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.ActionPerformedEvent.Post(this, b, field_146292_n));
        }
    }

    protected void func_146286_b(int x, int y, int state) {
        if (selected != null && state == 0) {
            selected.func_146118_a(x, y);
            selected = null;
        }
    }

    protected void func_146273_a(int x, int y, int button, long sinceClick) {
    }

    protected void func_146284_a(GuiButton button) {
    }

    public void func_146280_a(Minecraft mc, int width, int height) {
        field_146297_k = mc;
        field_146289_q = mc.field_71466_p;
        field_146294_l = width;
        field_146295_m = height;
        if (!MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.InitGuiEvent.Pre(this, field_146292_n))) {
            field_146292_n.clear();
            func_73866_w_();
        }
        MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.InitGuiEvent.Post(this, field_146292_n));
    }

    public void func_73866_w_() {
    }

    public void func_146269_k() {
        if (Mouse.isCreated()) {
            while (Mouse.next()) func_146274_d();
        }
        if (Keyboard.isCreated()) {
            while (Keyboard.next()) func_146282_l();
        }
    }

    public void func_146274_d() {
        int x = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int y = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        int button = Mouse.getEventButton();
        if (Mouse.getEventButtonState()) {
            eventButton = button;
            lastMouseEvent = Minecraft.func_71386_F();
            func_73864_a(x, y, button);
        } else if (button != -1) {
            eventButton = -1;
            func_146286_b(x, y, button);
        } else if (eventButton != -1 && lastMouseEvent > 0L) {
            func_146273_a(x, y, eventButton, Minecraft.func_71386_F() - lastMouseEvent);
        }
    }

    public void func_146282_l() {
        if (Keyboard.getEventKeyState()) func_73869_a(Keyboard.getEventCharacter(), Keyboard.getEventKey());
    }

    public void func_73876_c() {
    }

    public void func_146281_b() {
    }

    public void func_146276_q_() {
    }

    public boolean func_73868_f() {
        return true;
    }

    public void func_73878_a(boolean result, int id) {
    }

    public static boolean func_146272_n() {
        return Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
    }

    public static boolean func_146271_m() {
        return Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL);
    }
}

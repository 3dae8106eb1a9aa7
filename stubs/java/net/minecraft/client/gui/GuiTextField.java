// Stand-in for Minecraft's GuiTextField: a one-line editor with cursor, selection, clipboard keys and
// focus by click; its visible text is recorded when drawn.
package net.minecraft.client.gui;

import net.minecraft.util.ChatAllowedCharacters;
import org.lwjgl.input.Keyboard;

public class GuiTextField extends Gui {
    private final FontRenderer font;
    public int field_146209_f, field_146210_g;
    private final int width, height;
    private String text = "";
    private int maxLength = 32, cursor, selection;
    private boolean focused;

    public GuiTextField(FontRenderer font, int x, int y, int width, int height) {
        this.font = font;
        field_146209_f = x;
        field_146210_g = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Empty in this stub, so no ticks are counted for the cursor blink, unlike Minecraft's field.
     */
    public void func_146178_a() {
    }

    public String func_146179_b() { return text; }

    public void func_146180_a(String s) {
        text = s.length() > maxLength ? s.substring(0, maxLength) : s;
        func_146202_e();
    }

    public void func_146203_f(int max) {
        maxLength = max;
        if (text.length() > max) text = text.substring(0, max);
    }

    public int func_146200_o() { return width; }

    public int func_146198_h() { return cursor; }

    public void func_146190_e(int pos) {
        cursor = Math.max(0, Math.min(text.length(), pos));
        func_146199_i(cursor);
    }

    public void func_146199_i(int pos) { selection = Math.max(0, Math.min(text.length(), pos)); }

    public void func_146196_d() { func_146190_e(0); }

    public void func_146202_e() { func_146190_e(text.length()); }

    public boolean func_146206_l() { return focused; }

    public void func_146195_b(boolean f) { focused = f; }

    private void write(String s) {
        StringBuilder clean = new StringBuilder();
        for (char c : s.toCharArray()) if (ChatAllowedCharacters.func_71566_a(c)) clean.append(c);
        int a = Math.min(cursor, selection), b = Math.max(cursor, selection);
        String ins = clean.toString();
        int room = maxLength - text.length() + (b - a);
        if (ins.length() > room) ins = ins.substring(0, Math.max(0, room));
        text = text.substring(0, a) + ins + text.substring(b);
        func_146190_e(a + ins.length());
    }

    private void delete(int dir) {
        if (cursor != selection) {
            write("");
            return;
        }
        int a = dir < 0 ? cursor - 1 : cursor, b = dir < 0 ? cursor : cursor + 1;
        if (a < 0 || b > text.length()) return;
        text = text.substring(0, a) + text.substring(b);
        func_146190_e(a);
    }

    public boolean func_146201_a(char c, int key) {
        if (!focused) return false;
        if (GuiScreen.func_146271_m()) {
            if (key == Keyboard.KEY_A) {
                func_146202_e();
                func_146199_i(0);
                return true;
            }
            String sel = text.substring(Math.min(cursor, selection), Math.max(cursor, selection));
            if (key == Keyboard.KEY_C) {
                GuiScreen.func_146275_d(sel);
                return true;
            }
            if (key == Keyboard.KEY_V) {
                write(GuiScreen.func_146277_j());
                return true;
            }
            if (key == Keyboard.KEY_X) {
                GuiScreen.func_146275_d(sel);
                write("");
                return true;
            }
        }
        switch (key) {
            case Keyboard.KEY_BACK: delete(-1); return true;
            case Keyboard.KEY_DELETE: delete(1); return true;
            case Keyboard.KEY_HOME: func_146196_d(); return true;
            case Keyboard.KEY_END: func_146202_e(); return true;
            // Left and Right never extend the selection with Shift or jump words with Ctrl here,
            // unlike Minecraft's field.
            case Keyboard.KEY_LEFT: func_146190_e(cursor - 1); return true;
            case Keyboard.KEY_RIGHT: func_146190_e(cursor + 1); return true;
            default:
                if (!ChatAllowedCharacters.func_71566_a(c)) return false;
                write(Character.toString(c));
                return true;
        }
    }

    public void func_146192_a(int x, int y, int button) {
        // Focus always follows the click here, while Minecraft's field changes it only when it may
        // lose focus.
        focused = x >= field_146209_f && x < field_146209_f + width && y >= field_146210_g && y < field_146210_g + height;
        if (focused && button == 0) func_146190_e(font.func_78269_a(text, x - field_146209_f - 4).length());
    }

    public void func_146194_f() {
        // Only the text from its start is drawn here, with no border, cursor, selection or scroll,
        // all of which Minecraft's field draws.
        font.func_78261_a(font.func_78269_a(text, width - 8), field_146209_f + 4, field_146210_g + (height - 8) / 2, 0xE0E0E0);
    }
}

package su.fm.fineshop.client;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiTextField;

/**
 * A text box that survives the layout pass: the box is rebuilt with its text,
 * cursor and focus the moment the width around it changes.
 */
final class Field {

    final String name;
    final int max;
    GuiTextField tf;
    /**
     * Stays -1 until the first layout places the field.
     */
    int x = -1;  // where it stands at the last layout
    int y;
    int w;
    boolean shown;
    /** Prompt text for the box. */
    String hint = "";
    /**
     * Holds the text only until the box exists; after that the box has it and this is stale.
     */
    private String text0;

    Field(String name, int max, String text) {
        this.name = name;
        this.max = max;
        this.text0 = text == null ? "" : text;
    }

    /**
     * The width the current box was built with. A different width triggers a rebuild.
     */
    private int made = -1;

    GuiTextField get(FontRenderer font, int width) {
        // Never narrower than 16.
        width = Math.max(16, width);
        if (tf == null || made != width) {
            made = width;
            String text = tf == null ? text0 : tf.func_146179_b();
            boolean focus = tf != null && tf.func_146206_l();
            // A first build puts the cursor at the end of the text.
            int cursor = tf == null ? text.length() : tf.func_146198_h();
            // The old box loses focus before it is replaced, and the focus is carried to the new
            // box below.
            if (tf != null) tf.func_146195_b(false);
            tf = new GuiTextField(font, 0, 0, width, 12);
            tf.func_146203_f(max);
            tf.func_146180_a(text);
            tf.func_146190_e(Math.min(cursor, text.length()));
            tf.func_146195_b(focus);
        }
        return tf;
    }

    String text() {
        return tf == null ? text0 : tf.func_146179_b();
    }

    void set(String s) {
        // Before the first get, only the stored starting text changes.
        if (tf == null) {
            text0 = s == null ? "" : s;
        } else {
            tf.func_146180_a(s == null ? "" : s);
            tf.func_146202_e();
        }
    }

    boolean focused() {
        return tf != null && tf.func_146206_l();
    }

    void focus(boolean on) {
        if (tf != null) tf.func_146195_b(on);
    }
}

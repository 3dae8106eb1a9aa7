// Stand-in for Minecraft's KeyBinding: a named key whose presses are counted as the game counts them.
package net.minecraft.client.settings;

import java.util.ArrayList;
import java.util.List;

public class KeyBinding implements Comparable<KeyBinding> {
    /** Host: every binding made, for key presses by description. */
    public static final List<KeyBinding> ALL = new ArrayList<KeyBinding>();
    private final String description, category;
    private int keyCode;
    private int pressTime;

    public KeyBinding(String description, int keyCode, String category) {
        this.description = description;
        this.keyCode = keyCode;
        this.category = category;
        ALL.add(this);
    }

    public int func_151463_i() { return keyCode; }

    public void func_151462_b(int code) { keyCode = code; }

    public String func_151464_g() { return description; }

    public boolean func_151468_f() {
        if (pressTime == 0) return false;
        pressTime--;
        return true;
    }

    /** Host: a key or mouse code (button - 100) went down. */
    public static void func_74507_a(int code) {
        if (code == 0) return;
        // Every binding on the code counts here, while Minecraft's counts only the one its key map
        // holds.
        for (KeyBinding k : ALL) if (k.keyCode == code) k.pressTime++;
    }

    public int compareTo(KeyBinding o) {
        // Raw keys are compared here, not translated names as in Minecraft's.
        int c = category.compareTo(o.category);
        return c != 0 ? c : description.compareTo(o.description);
    }
}

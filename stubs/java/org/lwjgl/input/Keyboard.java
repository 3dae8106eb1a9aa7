// Stand-in for LWJGL 2's Keyboard: key codes and names, and an event queue that the host's console fills.
package org.lwjgl.input;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Keyboard {
    public static final int KEY_NONE = 0, KEY_ESCAPE = 1, KEY_1 = 2, KEY_2 = 3, KEY_3 = 4, KEY_4 = 5, KEY_5 = 6,
            KEY_6 = 7, KEY_7 = 8, KEY_8 = 9, KEY_9 = 10, KEY_0 = 11, KEY_MINUS = 12, KEY_EQUALS = 13, KEY_BACK = 14,
            KEY_TAB = 15, KEY_Q = 16, KEY_W = 17, KEY_E = 18, KEY_R = 19, KEY_T = 20, KEY_Y = 21, KEY_U = 22,
            KEY_I = 23, KEY_O = 24, KEY_P = 25, KEY_LBRACKET = 26, KEY_RBRACKET = 27, KEY_RETURN = 28,
            KEY_LCONTROL = 29, KEY_A = 30, KEY_S = 31, KEY_D = 32, KEY_F = 33, KEY_G = 34, KEY_H = 35, KEY_J = 36,
            KEY_K = 37, KEY_L = 38, KEY_SEMICOLON = 39, KEY_APOSTROPHE = 40, KEY_GRAVE = 41, KEY_LSHIFT = 42,
            KEY_BACKSLASH = 43, KEY_Z = 44, KEY_X = 45, KEY_C = 46, KEY_V = 47, KEY_B = 48, KEY_N = 49, KEY_M = 50,
            KEY_COMMA = 51, KEY_PERIOD = 52, KEY_SLASH = 53, KEY_RSHIFT = 54, KEY_MULTIPLY = 55, KEY_LMENU = 56,
            KEY_SPACE = 57, KEY_CAPITAL = 58, KEY_F1 = 59, KEY_F2 = 60, KEY_F3 = 61, KEY_F4 = 62, KEY_F5 = 63,
            KEY_F6 = 64, KEY_F7 = 65, KEY_F8 = 66, KEY_F9 = 67, KEY_F10 = 68, KEY_F11 = 87, KEY_F12 = 88,
            KEY_NUMPADENTER = 156, KEY_RCONTROL = 157, KEY_RMENU = 184, KEY_HOME = 199, KEY_UP = 200,
            KEY_PRIOR = 201, KEY_LEFT = 203, KEY_RIGHT = 205, KEY_END = 207, KEY_DOWN = 208, KEY_NEXT = 209,
            KEY_INSERT = 210, KEY_DELETE = 211;

    private static final Map<String, Integer> INDEX = new HashMap<String, Integer>();
    private static final String[] NAMES = new String[256];

    static {
        for (java.lang.reflect.Field f : Keyboard.class.getFields()) {
            if (!f.getName().startsWith("KEY_")) continue;
            try {
                int code = f.getInt(null);
                String name = f.getName().substring(4);
                INDEX.put(name, code);
                NAMES[code] = name;
            } catch (IllegalAccessException ignored) {
            }
        }
    }

    private static final class Ev {
        final int key; final char ch; final boolean down, repeat;
        Ev(int key, char ch, boolean down, boolean repeat) { this.key = key; this.ch = ch; this.down = down; this.repeat = repeat; }
    }

    private static final ArrayDeque<Ev> QUEUE = new ArrayDeque<Ev>();
    private static final Set<Integer> HELD = new HashSet<Integer>();
    private static Ev current = new Ev(KEY_NONE, '\0', false, false);

    /**
     * Always true in this stub; LWJGL's is false until the keyboard has been created.
     */
    public static boolean isCreated() { return true; }

    public static boolean next() {
        current = QUEUE.poll();
        if (current == null) {
            current = new Ev(KEY_NONE, '\0', false, false);
            return false;
        }
        // Held keys change here only when next reads an event or the host calls hold, so a queued
        // press counts as down only once it is read; LWJGL's isKeyDown reflects the device state
        // from its last poll, whether or not events were read.
        if (current.down) HELD.add(current.key); else HELD.remove(current.key);
        return true;
    }

    public static int getEventKey() { return current.key; }

    public static char getEventCharacter() { return current.ch; }

    public static boolean getEventKeyState() { return current.down; }

    public static boolean isRepeatEvent() { return current.repeat; }

    public static boolean isKeyDown(int key) { return HELD.contains(key); }

    /** The console's keys never repeat, so there is nothing to switch. */
    public static void enableRepeatEvents(boolean enable) { }

    public static String getKeyName(int key) { return key >= 0 && key < NAMES.length ? NAMES[key] : null; }

    public static int getKeyIndex(String name) {
        Integer code = INDEX.get(name);
        return code == null ? KEY_NONE : code;
    }

    /** Host: queues a key event. */
    public static void push(int key, char ch, boolean down) { QUEUE.add(new Ev(key, ch, down, false)); }

    /** Host: holds or lets go of a key without an event (modifiers of a key chord). */
    public static void hold(int key, boolean down) {
        if (down) HELD.add(key); else HELD.remove(key);
    }
}

// Stand-in for LWJGL 2's Mouse: position, buttons and an event queue that the host's console fills
// (raw display coordinates, y from the bottom, as LWJGL gives them).
package org.lwjgl.input;

import java.util.ArrayDeque;

public class Mouse {
    private static final class Ev {
        final int button, x, y, wheel; final boolean down;
        Ev(int button, boolean down, int x, int y, int wheel) { this.button = button; this.down = down; this.x = x; this.y = y; this.wheel = wheel; }
    }

    private static final ArrayDeque<Ev> QUEUE = new ArrayDeque<Ev>();
    private static final boolean[] HELD = new boolean[8];
    private static Ev current = new Ev(-1, false, 0, 0, 0);
    private static int x, y;

    /**
     * Always true in this stub, whereas LWJGL's Mouse reports true only once Mouse.create() has
     * made the mouse.
     */
    public static boolean isCreated() { return true; }

    public static boolean next() {
        Ev e = QUEUE.poll();
        if (e == null) return false;
        current = e;
        x = e.x;
        y = e.y;
        if (e.button >= 0 && e.button < HELD.length) HELD[e.button] = e.down;
        return true;
    }

    public static int getEventButton() { return current.button; }

    public static boolean getEventButtonState() { return current.down; }

    public static int getEventX() { return current.x; }

    public static int getEventY() { return current.y; }

    public static int getEventDWheel() { return current.wheel; }

    public static int getX() { return x; }

    public static int getY() { return y; }

    public static boolean isButtonDown(int button) { return button >= 0 && button < HELD.length && HELD[button]; }

    /** Host: queues a mouse event (button -1 for a move or wheel). */
    public static void push(int button, boolean down, int ex, int ey, int wheel) { QUEUE.add(new Ev(button, down, ex, ey, wheel)); }
}

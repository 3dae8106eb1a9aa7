// Stand-in for LWJGL's Display: there is no window, so a new mode changes nothing.
package org.lwjgl.opengl;

public final class Display {
    /**
     * Does nothing in this stub, whereas LWJGL's Display switches the window to the given mode.
     */
    public static void setDisplayMode(DisplayMode mode) {
    }
}

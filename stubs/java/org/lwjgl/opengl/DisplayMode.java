// Stand-in for LWJGL's DisplayMode: a window size.
package org.lwjgl.opengl;

public final class DisplayMode {
    /**
     * The width and height are dropped in this stub, whereas LWJGL's DisplayMode keeps them for
     * getWidth and getHeight.
     */
    public DisplayMode(int width, int height) {
    }
}

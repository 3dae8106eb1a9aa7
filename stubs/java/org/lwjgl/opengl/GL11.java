// Stand-in for LWJGL 2's GL11: no drawing; it keeps only the enabled flags and the 2D part of the
// modelview matrix (translate and scale) so that recorded text lands where the screen shows it.
package org.lwjgl.opengl;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

public class GL11 {
    public static final int GL_LINES = 1, GL_ONE = 1, GL_CURRENT_BIT = 1, GL_LINE_BIT = 4, GL_DEPTH_BUFFER_BIT = 0x100,
            GL_EQUAL = 0x202, GL_LEQUAL = 0x203, GL_GREATER = 0x204, GL_SRC_COLOR = 0x300, GL_SRC_ALPHA = 0x302,
            GL_ONE_MINUS_SRC_ALPHA = 0x303, GL_CULL_FACE = 0x0B44, GL_LIGHTING = 0x0B50, GL_COLOR_MATERIAL = 0x0B57,
            GL_FOG = 0x0B60, GL_DEPTH_TEST = 0x0B71, GL_MODELVIEW_MATRIX = 0x0BA6, GL_ALPHA_TEST = 0x0BC0,
            GL_BLEND = 0x0BE2, GL_SCISSOR_TEST = 0x0C11, GL_TEXTURE_2D = 0x0DE1, GL_TEXTURE_WIDTH = 0x1000,
            GL_TEXTURE_HEIGHT = 0x1001, GL_MODELVIEW = 0x1700, GL_TEXTURE = 0x1702, GL_FLAT = 0x1D00,
            GL_SMOOTH = 0x1D01, GL_ENABLE_BIT = 0x2000, GL_NEAREST = 0x2600, GL_LINEAR = 0x2601,
            GL_TEXTURE_MAG_FILTER = 0x2800, GL_TEXTURE_MIN_FILTER = 0x2801, GL_CLIP_PLANE4 = 0x3004,
            GL_CLIP_PLANE5 = 0x3005, GL_COLOR_BUFFER_BIT = 0x4000;

    private static final Set<Integer> ENABLED = new HashSet<Integer>();
    private static final ArrayDeque<double[]> STACK = new ArrayDeque<double[]>();
    /** Host: {scaleX, scaleY, translateX, translateY} of the modelview matrix. */
    public static double[] view = {1, 1, 0, 0};
    private static int mode = GL_MODELVIEW;

    /** Host: the screen position of a point drawn at (x, y). */
    public static int screenX(double x) { return (int) Math.round(view[0] * x + view[2]); }

    public static int screenY(double y) { return (int) Math.round(view[1] * y + view[3]); }

    /** Host: a fresh frame starts from the identity. */
    public static void reset() {
        view = new double[]{1, 1, 0, 0};
        STACK.clear();
        mode = GL_MODELVIEW;
    }

    public static void glEnable(int cap) { ENABLED.add(cap); }

    public static void glDisable(int cap) { ENABLED.remove(cap); }

    public static boolean glIsEnabled(int cap) { return ENABLED.contains(cap); }

    public static void glMatrixMode(int m) { mode = m; }

    /**
     * Only the modelview stack is kept here, unlike OpenGL, which keeps a stack for each matrix
     * mode and raises a stack-underflow error when an empty one is popped.
     */
    public static void glPushMatrix() { if (mode == GL_MODELVIEW) STACK.push(view.clone()); }

    public static void glPopMatrix() { if (mode == GL_MODELVIEW && !STACK.isEmpty()) view = STACK.pop(); }

    public static void glLoadIdentity() { if (mode == GL_MODELVIEW) view = new double[]{1, 1, 0, 0}; }

    public static void glTranslated(double x, double y, double z) {
        if (mode != GL_MODELVIEW) return;
        view[2] += view[0] * x;
        view[3] += view[1] * y;
    }

    public static void glTranslatef(float x, float y, float z) { glTranslated(x, y, z); }

    public static void glScaled(double x, double y, double z) {
        if (mode != GL_MODELVIEW) return;
        view[0] *= x;
        view[1] *= y;
    }

    public static void glScalef(float x, float y, float z) { glScaled(x, y, z); }

    /**
     * Fills only the modelview's x and y scale and translation, with identity elsewhere, for any
     * name, whereas OpenGL writes the full current value of the named state.
     */
    public static void glGetFloat(int name, FloatBuffer out) {
        for (int i = 0; i < 16 && out.capacity() > i; i++) out.put(i, i % 5 == 0 ? 1f : 0f);
        if (name == GL_MODELVIEW_MATRIX && out.capacity() >= 16) {
            out.put(0, (float) view[0]);
            out.put(5, (float) view[1]);
            out.put(12, (float) view[2]);
            out.put(13, (float) view[3]);
        }
    }

    /**
     * Always 0 here, whereas OpenGL reports the bound texture's actual value for the level.
     */
    public static int glGetTexLevelParameteri(int target, int level, int name) { return 0; }

    public static void glRotatef(float angle, float x, float y, float z) { }

    public static void glColor4f(float r, float g, float b, float a) { }

    public static void glBlendFunc(int s, int d) { }

    public static void glBindTexture(int target, int id) { }

    public static void glTexParameteri(int target, int name, int value) { }

    public static void glDepthMask(boolean flag) { }

    public static void glDepthFunc(int func) { }

    public static void glAlphaFunc(int func, float ref) { }

    public static void glShadeModel(int mode) { }

    public static void glLineWidth(float width) { }

    public static void glScissor(int x, int y, int w, int h) { }

    public static void glClipPlane(int plane, java.nio.DoubleBuffer equation) { }

    public static void glPushAttrib(int mask) { }

    public static void glPopAttrib() { }
}

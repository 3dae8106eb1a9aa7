/*
 * Extends finelib's Ui with the admin window's glyphs, so code in this package reaches both the
 * glyphs and the shared drawing helpers by one class name. Each glyph has one string per row;
 * iconW gives its width and the array length gives its height.
 */
package su.fm.finehub.client;

import su.fm.finelib.client.Ui;

/**
 * The drawing helpers of the Админка window: finelib's, with the window's own
 * glyphs next to them.
 */
final class AdminUi extends Ui {

    /*
     * The pictures of these glyphs are not in the tree; each is a blank placeholder of its size
     * until it is drawn.
     */
    /** An arrow up, five by three, in a 9x7 chip. */
    static final String[] UP = {".....", ".....", "....."};
    /** An arrow down, five by three. */
    static final String[] DOWN = {".....", ".....", "....."};
    /** The reload arrows, seven by seven. */
    static final String[] RELOAD = {".......", ".......", ".......", ".......", ".......", ".......", "......."};
    /** The tick of a checkbox, six by six. */
    static final String[] TICK = {"......", "......", "......", "......", "......", "......"};

    /**
     * Private, so the class is never instantiated.
     */
    private AdminUi() {
    }
}

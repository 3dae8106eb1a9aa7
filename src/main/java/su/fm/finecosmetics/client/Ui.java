/*
 * Adds the cosmetics window's own pixel icons to finelib's Ui, so code in this package reaches
 * them and the shared helpers through one name, as in Ui.rect and Ui.CHECK. Each array holds one
 * string per row and is drawn by the inherited icon method.
 */
package su.fm.finecosmetics.client;

/** Pixel icons of the cosmetics window, next to the shared drawing helpers. */
final class Ui extends su.fm.finelib.client.Ui {

    /**
     * Private, so the class only serves its static members.
     */
    private Ui() { }

    /*
     * The pictures of these are not in the tree; each is a blank placeholder of its size, so the
     * icon takes its place and draws nothing.
     */
    /** The hanger of the window title, nine by six. */
    static final String[] HANGER = {
            ".........", ".........", ".........", ".........", ".........", "........."};
    /** The check mark of an owned model, seven by five. */
    static final String[] CHECK = {".......", ".......", ".......", ".......", "......."};
    /** A chosen price option, five by five. */
    static final String[] RADIO_ON = {".....", ".....", ".....", ".....", "....."};
    /** A price option not chosen, five by five. */
    static final String[] RADIO_OFF = {".....", ".....", ".....", ".....", "....."};
}

/*
 * Icon patterns for the teleport window, each an array of row strings: the array length is the
 * height and each string's length is the width. For example, PIN has eight strings of seven
 * characters, which makes it seven by eight.
 */
package su.fm.fineteleport.client;

/**
 * The icon patterns of the teleport window beside the shared ones of finelib's Ui.
 * <p>
 * The pictures of these four are not in the tree; until they are drawn, each is a blank
 * placeholder of its size, so the icon takes its place and draws nothing.
 */
final class Ui extends su.fm.finelib.client.Ui {
    /**
     * Never instantiated. The class only gathers static patterns and inherits finelib's shared
     * ones.
     */
    private Ui() {}

    /** The map pin before the window title, seven by eight. */
    static final String[] PIN = {
            ".......", ".......", ".......", ".......", ".......", ".......", ".......", "......."};
    /** The lock after a private warp name, five by six. */
    static final String[] LOCK = {".....", ".....", ".....", ".....", ".....", "....."};
    /** The favourite star, seven by seven. */
    static final String[] STAR = {
            ".......", ".......", ".......", ".......", ".......", ".......", "......."};
    /** The house before "my home", seven by six. */
    static final String[] HOUSE = {".......", ".......", ".......", ".......", ".......", "......."};
}

/*
 * Holds the mail window's own icon patterns next to those it inherits. Each is an array of row
 * strings, so its width is the string length and its height the count of rows.
 */
package su.fm.finemail.client;

/**
 * The icon patterns of the mail window beside the shared ones of finelib's Ui (CROSS and GEAR come
 * from there).
 * <p>
 * The pictures of these are not in the tree; until they are drawn, each is a blank placeholder
 * of its size, so the icon takes its place and draws nothing.
 */
final class Ui extends su.fm.finelib.client.Ui {
    private Ui() {}

    /** The envelope before the window title, nine by seven. */
    static final String[] ENVELOPE = {
            ".........", ".........", ".........", ".........", ".........", ".........", "........."};
    /** A pen: write a letter, seven by seven. */
    static final String[] PEN = {
            ".......", ".......", ".......", ".......", ".......", ".......", "......."};
}

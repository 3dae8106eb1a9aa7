/*
 * Gathers the shop window's icon patterns on top of the helpers inherited from finelib's Ui, so
 * shop code reaches both through one class. Each pattern is an array of row strings: the width is
 * the length of a row, the height is the number of rows, and all rows of one pattern have the same
 * length. Paired icons share one size, EYE with EYE_OFF, RADIO_ON with RADIO_OFF and UP with DOWN,
 * so one can replace the other in place.
 */
package su.fm.fineshop.client;

/**
 * The icon patterns of the shop window beside the shared ones of finelib's Ui.
 * <p>
 * The pictures of these are not in the tree; until they are drawn, each is a blank placeholder
 * of its size, so the icon takes its place and draws nothing.
 */
final class Ui extends su.fm.finelib.client.Ui {
    /**
     * The private constructor keeps the class from being instantiated; its members are all static
     * constants read straight from the package.
     */
    private Ui() {}

    /** The bag before the window title, nine by nine. */
    static final String[] BAG = {
            ".........", ".........", ".........", ".........", ".........",
            ".........", ".........", ".........", "........."};
    /** The gem of the donate currency, seven by six. */
    static final String[] GEM = {".......", ".......", ".......", ".......", ".......", "......."};
    /** Reload, seven by seven. */
    static final String[] RELOAD = {
            ".......", ".......", ".......", ".......", ".......", ".......", "......."};
    /** An open eye: shown to players, seven by five. */
    static final String[] EYE = {".......", ".......", ".......", ".......", "......."};
    /** A crossed eye: hidden from players, seven by five. */
    static final String[] EYE_OFF = {".......", ".......", ".......", ".......", "......."};
    /** A plus, five by five. */
    static final String[] PLUS = {".....", ".....", ".....", ".....", "....."};
    /** An arrow up, five by three. */
    static final String[] UP = {".....", ".....", "....."};
    /** An arrow down, five by three. */
    static final String[] DOWN = {".....", ".....", "....."};
    /** A pen: edit, seven by seven. */
    static final String[] PEN = {
            ".......", ".......", ".......", ".......", ".......", ".......", "......."};
    /** A chosen price alternative, five by five. */
    static final String[] RADIO_ON = {".....", ".....", ".....", ".....", "....."};
    /** A price alternative not chosen, five by five. */
    static final String[] RADIO_OFF = {".....", ".....", ".....", ".....", "....."};
    /** The tick of a checkbox, seven by five. */
    static final String[] CHECK = {".......", ".......", ".......", ".......", "......."};
    /** The clock before the history title, seven by seven. */
    static final String[] CLOCK = {
            ".......", ".......", ".......", ".......", ".......", ".......", "......."};
    /** A hand: take from the hand, seven by seven. */
    static final String[] HAND = {
            ".......", ".......", ".......", ".......", ".......", ".......", "......."};
}

package su.fm.fineclaims.client;

/**
 * Colours, names and icon patterns shared by the GUIs.
 */
final class Ui extends su.fm.finelib.client.Ui {
    private Ui() {}

    /**
     * ARGB: the top byte is alpha, 0xF0 almost opaque and 0xD8 slightly more see-through.
     */
    static final int PANEL2 = 0xF01A1A21;
    static final int BG = 0xD80E0E12;
    /** The officer colour. */
    static final int OFFICER = 0xFF7FC8FF;

    /** Fill and edge colours per claim kind, in the order of NAMES; index 0 is transparent. */
    static final int[] FILL = {
            0, 0x5536C46A, 0x553A8DDE, 0x55D9534F, 0x55B8C23A, 0x55707084, 0x55C89A3C};
    /**
     * FILL alpha 0x55 is about a third, while EDGE is opaque. Index 0 is fully transparent in
     * both. FILL, EDGE and NAMES each have seven entries, one per kind.
     */
    static final int[] EDGE = {
            0, 0xFF4CE07F, 0xFF5AA8FF, 0xFFFF6B60, 0xFFD8E04C, 0xFFA0A0B4, 0xFFFFC83D};

    /** The claim kind names, matching FILL and EDGE. */
    static final String[] NAMES = {
            "Свободно", "Ваш приват", "Вы участник", "Чужой приват",
            "Ваши регионы", "Другие регионы", "Территория сервера"};

    /** The colour palette. */
    static final int[] COLORS = {
            0x4CE07F, 0x5AA8FF, 0xFFB347, 0xC77DFF, 0xFF6B9A, 0x3FD0C9,
            0xE0D84C, 0xFF7A45, 0x9AD94C, 0x7C8CFF, 0xD9534F, 0xB0B0C0,
            0x2FA36B, 0xB8860B, 0x8F5BD9, 0x5BC0DE};

    /** The leader's crown, seven by four; '#' cells are filled. */
    static final String[] CROWN = {
            "#..#..#", "#.###.#", "#######", "#######"};
    /** The officer icon, five by five. */
    static final String[] OFFICER_ICON = {
            "..#..", ".###.", "#####", ".###.", "..#.."};

    /** A dot, three by three. */
    static final String[] DOT = {".#.", "###", ".#."};
}

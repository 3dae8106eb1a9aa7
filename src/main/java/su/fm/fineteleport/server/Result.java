package su.fm.fineteleport.server;

/** The outcome of one action. */
final class Result {
    /** Whether the action succeeded. */
    final boolean ok;

    /** The message the player gets, never null. */
    final String text;

    /** Whether the screen closes. */
    final boolean close;

    /** The tab to select, empty for none. */
    final String select;

    Result(boolean ok, String text, boolean close, String select) {
        this.ok = ok;
        // Null text and null select become empty strings, so neither field is ever null.
        this.text = text == null ? "" : text;
        this.close = close;
        this.select = select == null ? "" : select;
    }

    static Result ok(String text) {
        return new Result(true, text, false, null);
    }

    static Result fail(String text) {
        return new Result(false, text, false, null);
    }
}

package su.fm.finemail.server;

import su.fm.finemail.net.Proto;

/** What a user operation (a letter or a box managing) displays in the window, plus where to move the selection. */
final class Result {
    final boolean ok;
    final String text;
    /** If &gt; 0 — where to move the selection: the id of the letter of the box. */
    final int select;
    /** The box to switch to together with the selection (0 - inbox, 1 - sent). */
    final byte box;

    Result(boolean ok, String text, int select, byte box) {
        this.ok = ok;
        // A null text becomes empty, so callers never see null.
        this.text = text == null ? "" : text;
        this.select = select;
        this.box = box;
    }

    static Result ok(String text) {
        // Select 0 means the selection stays where it is.
        return new Result(true, text, 0, Proto.INBOX);
    }

    static Result fail(String text) {
        return new Result(false, text, 0, Proto.INBOX);
    }
}

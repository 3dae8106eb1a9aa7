package su.fm.finemail.server;

import java.util.regex.Pattern;

/**
 * One letter, as it lives in the file and in both boxes of a player.
 */
final class Letter {

    /** A valid nick. */
    static final Pattern NICK = Pattern.compile("[A-Za-z0-9_]{1,16}");

    /**
     * Compared ignoring case; an empty sender also counts as the server.
     */
    static final String SERVER = "Server";

    int id;
    String from = "";
    String to = "";
    long time;
    boolean read;
    /** The first line of the text is the subject. */
    boolean subject;
    String text = "";

    /** The stored plugin line the letter was made from. */
    String raw;

    /** Cut a stored {@code "Sender: text"} line back into a letter; without a valid nick the sender is empty. */
    static Letter ofRaw(String raw, long time) {
        Letter l = new Letter();
        l.raw = raw;
        l.time = time;
        // "Steve: hi: there" gives from "Steve" and text "hi: there"; at > 0 means a line starting
        // with ": " has no sender.
        int at = raw.indexOf(": ");
        String head = at > 0 ? raw.substring(0, at) : "";
        if (NICK.matcher(head).matches()) {
            l.from = head;
            l.text = raw.substring(at + 2);
        } else {
            l.from = "";
            l.text = raw;
        }
        return l;
    }

    /** The plugin line {@code "Sender: text"}. */
    static String raw(String from, String text) {
        // The inverse of ofRaw when from is a valid nick.
        return from + ": " + text;
    }

    boolean fromServer() {
        return SERVER.equalsIgnoreCase(from) || from.isEmpty();
    }
}

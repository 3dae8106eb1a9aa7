package su.fm.finemail.client;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import su.fm.finemail.net.Proto;

/**
 * The whole mail state as the server sent it: rules, both boxes, the player
 * lists.
 */
final class State {

    /** Protocol version the server speaks: if different, the rest is not read. */
    int version;
    /** Server clock as sent in the state. */
    long serverNow;
    /** Local clock when the state arrived, base of the send cooldown. */
    long receivedAt;

    /**
     * Non-null defaults, so these hold even when read() stops early on a version mismatch.
     */
    String me = "";
    int flags;
    String note = "";

    int subjectMax;
    int textMax;
    int linesMax;
    int inboxMax;
    /** Wait until the next send, seconds, as of {@link #receivedAt}. */
    int waitSeconds;
    /** Minimal gap between sends, seconds. */
    int gapSeconds;

    final List<Item> inbox = new ArrayList<>();
    final List<Item> sent = new ArrayList<>();

    /** The player lists below were sent. */
    boolean hasNames;
    /**
     * Empty until a state with hasNames replaces them; these defaults are not to be added to.
     */
    List<String> online = Collections.emptyList();
    List<String> known = Collections.emptyList();

    static final class Item {
        int id;
        /** The box the letter is from, a constant of {@link Proto}. */
        byte box;
        String who;
        long time;
        int flags;
        String text;

        boolean read() {
            return (flags & Proto.L_READ) != 0;
        }

        boolean hasSubject() {
            return (flags & Proto.L_SUBJECT) != 0;
        }

        boolean server() {
            return (flags & Proto.L_SERVER) != 0;
        }

        /** The subject: the first line, or the whole text when it has one line; empty without a subject. */
        String subject() {
            if (!hasSubject()) {
                return "";
            }
            // "Hi\nBody" gives subject "Hi" and body "Body"; a one-line "Hi" gives "Hi" and an
            // empty body.
            int nl = text.indexOf('\n');
            return nl < 0 ? text : text.substring(0, nl);
        }

        /** The text without the subject line; the whole text when there is no subject. */
        String body() {
            if (!hasSubject()) {
                return text;
            }
            int nl = text.indexOf('\n');
            return nl < 0 ? "" : text.substring(nl + 1);
        }

        /** One line for the envelope: the subject if there is one, otherwise the first non-blank line. */
        String preview() {
            String s = subject().trim();
            if (!s.isEmpty()) {
                return s;
            }
            // Blank lines are skipped; text that is only whitespace gives "".
            for (String line : text.split("\n")) {
                if (!line.trim().isEmpty()) {
                    return line.trim();
                }
            }
            return "";
        }

        /** Unique across both boxes: box and id together. */
        String key() {
            // Inbox letter 3 gives "0:3" and sent letter 3 gives "1:3".
            return box + ":" + id;
        }
    }

    // ----------------------------------------------------------------------------

    boolean on() {
        return (flags & Proto.F_ON) != 0;
    }

    boolean may(int flag) {
        return (flags & flag) != 0;
    }

    int unread() {
        int n = 0;
        for (Item i : inbox) {
            if (!i.read()) {
                n++;
            }
        }
        return n;
    }

    Item find(byte box, int id) {
        // Any box other than SENT searches the inbox.
        for (Item i : box == Proto.SENT ? sent : inbox) {
            if (i.id == id) {
                return i;
            }
        }
        return null;
    }

    /**
     * Seconds left of the send cooldown, counted from when the state arrived and
     * rounded up.
     */
    int waitNow() {
        // Zero or less means no cooldown, whatever receivedAt is.
        if (waitSeconds <= 0) {
            return 0;
        }
        // With waitSeconds 10 and 2500 ms gone, left is 7500 and (7500 + 999) / 1000 gives 8; once
        // the time is past, the result is clamped to 0.
        long left = waitSeconds * 1000L - (System.currentTimeMillis() - receivedAt);
        return (int) Math.max(0, (left + 999) / 1000);
    }

    // ----------------------------------------------------------------------------
    // decode

    static State read(ByteBuf in) {
        State s = new State();
        s.version = in.readShort();
        if (s.version != Proto.VERSION) {
            // Unknown layout: leave the rest of the packet unread.
            return s;
        }
        s.serverNow = in.readLong();

        s.me = Proto.str(in);
        s.flags = in.readInt();
        s.note = Proto.str(in);

        // Read in exactly this order and width; it must match the server's writer field for field.
        s.subjectMax = in.readShort();
        s.textMax = in.readShort();
        s.linesMax = in.readShort();
        s.inboxMax = in.readShort();
        s.waitSeconds = in.readInt();
        s.gapSeconds = in.readShort();

        // Each box is a varint count followed by that many items.
        int n = Proto.varint(in);
        for (int i = 0; i < n; i++) {
            s.inbox.add(item(in, Proto.INBOX));
        }
        n = Proto.varint(in);
        for (int i = 0; i < n; i++) {
            s.sent.add(item(in, Proto.SENT));
        }

        // Without names, online and known stay empty.
        s.hasNames = in.readBoolean();
        if (s.hasNames) {
            s.online = Proto.strs(in);
            s.known = Proto.strs(in);
        }
        return s;
    }

    /**
     * The box is not sent per item; it comes from which list is being read.
     */
    private static Item item(ByteBuf in, byte box) {
        Item it = new Item();
        it.box = box;
        it.id = in.readInt();
        it.who = Proto.str(in);
        it.time = in.readLong();
        // One unsigned byte, 0 to 255, so letter flags must stay within the low 8 bits.
        it.flags = in.readUnsignedByte();
        it.text = Proto.str(in);
        return it;
    }
}

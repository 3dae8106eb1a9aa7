package su.fm.finemail.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Both boxes of one player and the id counter that feeds them.
 *
 * <p>Ids are unique across both boxes of the player, not per box.</p>
 */
final class Box {

    String name = "";
    /**
     * Ids start at 1; repair replaces an id of 0 or less.
     */
    int next = 1;
    List<Letter> inbox = new ArrayList<>();
    List<Letter> sent = new ArrayList<>();

    /**
     * Not saved with the box; set when repair gave a letter a new id.
     */
    transient boolean dirty;

    int newId() {
        // A counter at 0 or less restarts at 1, including after next++ wraps past
        // Integer.MAX_VALUE.
        if (next < 1) {
            next = 1;
        }
        return next++;
    }

    Letter inbox(int id) {
        for (Letter l : inbox) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }

    Letter sent(int id) {
        for (Letter l : sent) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }

    int unread() {
        int n = 0;
        for (Letter l : inbox) {
            if (!l.read) {
                n++;
            }
        }
        return n;
    }

    /**
     * A loaded file may hold anything: missing lists, missing field defaults,
     * two letters with the same id, an id far below the real ones. Make it
     * consistent before anything else touches it.
     */
    void repair() {
        if (inbox == null) {
            inbox = new ArrayList<>();
        }
        if (sent == null) {
            sent = new ArrayList<>();
        }
        // Null letters go first, so the scans below never meet one.
        inbox.removeIf(l -> l == null);
        sent.removeIf(l -> l == null);

        Set<Integer> seen = new HashSet<>();
        // Highest id first, so new ids come after all existing ones: ids 2, 7, 7 with next 1 give
        // next 8, and the second 7 becomes 8.
        int max = 0;
        for (Letter l : inbox) {
            max = Math.max(max, l.id);
        }
        for (Letter l : sent) {
            max = Math.max(max, l.id);
        }
        next = Math.max(next, max + 1);

        // Inbox before sent: on a clash the letter seen first keeps its id.
        for (List<Letter> list : Arrays.asList(inbox, sent)) {
            for (Letter l : list) {
                if (l.from == null) {
                    l.from = "";
                }
                if (l.to == null) {
                    l.to = "";
                }
                if (l.text == null) {
                    l.text = "";
                }
                // An id of 0 or less, or one already used in either box, is replaced.
                if (l.id <= 0 || !seen.add(l.id)) {
                    l.id = newId();
                    seen.add(l.id);
                    dirty = true;
                }
            }
        }
    }
}

package su.fm.finemail.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;

import su.fm.finemail.FineMail;
import su.fm.finemail.net.Proto;

/**
 * The logic of the mail: validation of a letter, the rate limit, putting it into the box of the
 * recipient (and into the mail of Essentials when that one is used), the sent box, re-reading
 * of the boxes when their lines in Essentials change.
 */
final class Mail {

    interface Listener {
        /** A letter was put into the box of the nick. */
        void delivered(String nick, Letter letter);
    }

    final ServerConfig cfg;
    final Texts texts;
    final Store store;
    /** Null means the files of Essentials are not used. */
    final Ess ess;
    final Names names;

    private final Listener listener;
    /** Times of sends, by lowercase nick: the rate limit goes from them. */
    private final Map<String, Deque<Long>> sends = new HashMap<String, Deque<Long>>();

    Mail(ServerConfig cfg, Texts texts, Store store, Ess ess, Names names, Listener listener) {
        this.cfg = cfg;
        this.texts = texts;
        this.store = store;
        this.ess = ess;
        this.names = names;
        this.listener = listener;
    }

    boolean essentials() {
        return ess != null;
    }

    // ---------- syncing with the boxes of Essentials ----------

    /**
     * Return the box of the player reconciled with the {@code mail} of his Essentials user: the lines
     * that came another way appear among the letters, the lines that are not there any more go away.
     * The box is saved when it changed.
     *
     * @param fresh gets the letters that appeared, or {@code null} when nobody is to be told
     */
    Box sync(String nick, List<Letter> fresh) {
        // The box is saved only when it is dirty, so a plain read writes nothing to disk.
        Box b = store.box(nick);
        if (ess != null) {
            Object u = ess.user(nick);
            if (u != null) {
                reconcile(b, Ess.mails(u), fresh, System.currentTimeMillis());
            }
        }
        if (b.dirty) {
            store.save(b);
        }
        return b;
    }

    /** True when the box changed. */
    static boolean reconcile(Box b, List<String> lines, List<Letter> fresh, long now) {
        List<Letter> old = new ArrayList<Letter>();
        List<Letter> own = new ArrayList<Letter>();       // letters of the window: no line of their own
        for (Letter l : b.inbox) (l.raw != null ? old : own).add(l);
        boolean[] used = new boolean[old.size()];
        List<Letter> out = new ArrayList<Letter>(lines.size() + own.size());
        boolean changed = false;
        int j = 0;
        for (String s : lines) {
            int found = -1;
            for (int k = j; k < old.size() && found < 0; k++) {         // exact match, forward...
                if (!used[k] && s.equals(old.get(k).raw)) found = k;
            }
            for (int k = 0; k < j && found < 0; k++) {                  // ...then the lines before the cursor
                if (!used[k] && s.equals(old.get(k).raw)) found = k;
            }
            if (found >= 0) {
                used[found] = true;
                // This also fires when a line is skipped, not only when two lines swap.
                if (found != j) changed = true;     // the order changed
                out.add(old.get(found));
                j = found + 1;
                continue;
            }
            // A line with no letter becomes a new letter stamped with the sync time, so its date
            // is when it was noticed, not when it was written.
            Letter l = Letter.ofRaw(s, now);
            l.id = b.newId();
            out.add(l);
            if (fresh != null) fresh.add(l);
            changed = true;
        }
        for (boolean u : used) if (!u) changed = true;   // an old letter vanished from the mailbox
        if (!own.isEmpty()) {
            // a letter of the window settles by its own timestamp instead of joining the end
            for (Letter l : own) {
                // Each window letter is inserted after every letter with the same or an earlier
                // time, so equal times keep their order.
                int at = out.size();
                while (at > 0 && out.get(at - 1).time > l.time) at--;
                out.add(at, l);
            }
        }
        // Without a change the inbox list is left as it was, even though out holds the same
        // letters.
        if (changed) {
            b.inbox = out;
            b.dirty = true;
        }
        return changed;
    }

    /** Write the box back into {@code mail} of the user: /mail of Essentials sees the same thing as the window. */
    private void writeBack(Box b, Object user) {
        List<String> lines = new ArrayList<String>();
        // Only letters with a raw line are written; window letters never reach Essentials.
        for (Letter l : b.inbox) if (l.raw != null) lines.add(l.raw);
        Ess.setMails(user, lines);
    }

    // ---------- read and manage ----------

    /** The number of unread letters of the player right now. */
    int unread(String nick) {
        return sync(nick, null).unread();
    }

    Result mark(String me, int id, boolean read) {
        Box b = sync(me, null);
        Letter l = b.inbox(id);
        if (l == null) return Result.fail(texts.get("fail.gone"));
        // Read marks live only in the box, so Essentials is not touched here.
        if (l.read != read) {
            l.read = read;
            store.save(b);
        }
        return Result.ok("");
    }

    Result delete(String me, byte box, int id) {
        Box b = sync(me, null);
        // Only SENT means the sent box; any other value goes to the inbox.
        if (box == Proto.SENT) {
            Letter l = b.sent(id);
            if (l == null) return Result.fail(texts.get("fail.gone"));
            b.sent.remove(l);
            store.save(b);
            return Result.ok(texts.get("ok.deleted_sent"));
        }
        Letter l = b.inbox(id);
        if (l == null) return Result.fail(texts.get("fail.gone"));
        b.inbox.remove(l);
        // Essentials is rewritten only when the removed letter had a line there.
        if (l.raw != null && ess != null) {
            Object u = ess.user(me);
            if (u != null) writeBack(b, u);
        }
        store.save(b);
        return Result.ok(texts.get("ok.deleted"));
    }

    Result deleteRead(String me) {
        Box b = sync(me, null);
        int n = 0;
        boolean essLines = false;
        for (int i = b.inbox.size() - 1; i >= 0; i--) {     // cutting from the back keeps the indices
            Letter l = b.inbox.get(i);
            if (l.read) {
                b.inbox.remove(i);
                n++;
                essLines |= l.raw != null;
            }
        }
        if (n == 0) return Result.ok(texts.get("ok.deleted_read", "n", "0"));
        if (essLines && ess != null) {
            Object u = ess.user(me);
            if (u != null) writeBack(b, u);
        }
        store.save(b);
        return Result.ok(texts.get("ok.deleted_read", "n", String.valueOf(n)));
    }

    // ---------- writing a letter ----------

    /** How many seconds to wait before the next letter: by the interval from the last one and by the hourly cap that slides. */
    int waitSeconds(String me, long now) {
        Deque<Long> times = sends.get(me.toLowerCase(Locale.ROOT));
        // Pruning happens here, so calling this mutates the deque that send later reads.
        if (times == null || times.isEmpty()) return 0;
        while (!times.isEmpty() && now - times.peekFirst() >= 3_600_000L) times.pollFirst();   // forget the old
        long wait = 0;
        // The gap counts from the newest send.
        if (!times.isEmpty()) wait = Math.max(wait, times.peekLast() + cfg.sendGapSeconds * 1000L - now);
        // When the cap is reached, the wait lasts until the oldest send is an hour old.
        if (cfg.sendsPerHour > 0 && times.size() >= cfg.sendsPerHour) {
            wait = Math.max(wait, times.peekFirst() + 3_600_000L - now);
        }
        // Rounds up: 14001 ms gives 15 s. A negative wait gives 0.
        return (int) Math.max(0, (wait + 999) / 1000);
    }

    /** Send a letter on behalf of the player. Returned: the text to show and the id of the sent copy to select. */
    Result send(EntityPlayerMP p, String toRaw, String subjectRaw, String textRaw) {
        String me = p.func_70005_c_();
        long now = System.currentTimeMillis();
        if (!Bk.has(p, cfg.permSend)) return Result.fail(texts.get("fail.no_send", "node", cfg.permSend));
        String to = toRaw == null ? "" : toRaw.trim();
        if (!Letter.NICK.matcher(to).matches()) return Result.fail(texts.get("fail.bad_player"));
        if (!cfg.selfSend && to.equalsIgnoreCase(me)) return Result.fail(texts.get("fail.self"));
        // With subjectMax 0 any typed subject is dropped, so the length check below passes.
        String subject = cfg.subjectMax > 0 ? clean(subjectRaw, false) : "";
        String text = clean(textRaw, true);
        if (text.isEmpty() && subject.isEmpty()) return Result.fail(texts.get("fail.empty"));
        if (subject.length() > cfg.subjectMax)
            return Result.fail(texts.get("fail.subject_long", "max", String.valueOf(cfg.subjectMax)));
        if (text.length() > cfg.textMax)
            return Result.fail(texts.get("fail.too_long", "max", String.valueOf(cfg.textMax)));
        // Lines are counted on the text alone; the folded subject adds one more line to the body.
        if (lines(text) > cfg.linesMax)
            return Result.fail(texts.get("fail.too_many_lines", "max", String.valueOf(cfg.linesMax)));

        // The deque is created before the wait check so a first send can be counted.
        Deque<Long> times = sends.computeIfAbsent(me.toLowerCase(Locale.ROOT), k -> new ArrayDeque<Long>());
        int wait = waitSeconds(me, now);
        if (wait > 0) {
            // waitSeconds has already pruned old sends, so the size here is the count for the last
            // hour.
            boolean hourly = cfg.sendsPerHour > 0 && times.size() >= cfg.sendsPerHour;
            return Result.fail(hourly
                    ? texts.get("fail.hour", "max", String.valueOf(cfg.sendsPerHour),
                    "minutes", String.valueOf((wait + 59) / 60))
                    : texts.get("fail.wait", "seconds", String.valueOf(wait)));
        }

        Object targetUser = null;
        String target;
        if (ess != null) {
            // The exact case is resolved first so the Essentials lookup and the target nick agree.
            targetUser = ess.user(names.real(to));
            if (targetUser == null) return Result.fail(texts.get("fail.unknown_player", "target", to));
            target = names.real(to);
            // an unknown case is taken from the name of the Essentials user when that one has capitals
            if (!names.knownCase(target) && Names.player(target) == null) {
                // Only done for a nick that is neither online nor in the name bank.
                String n = Ess.userName(targetUser);
                if (!n.isEmpty() && !n.equals(n.toLowerCase(Locale.ROOT))) target = n;
            }
        } else {
            target = names.real(to);
            // Without Essentials, the recipient must be online, in the name bank, or already have
            // a box.
            if (Names.player(target) == null && !names.knownCase(target) && !store.exists(target)) {
                return Result.fail(texts.get("fail.unknown_player", "target", to));
            }
        }

        Object senderUser = null;
        if (ess != null) {
            senderUser = ess.user(p);
            if (cfg.respectMute && Ess.muted(senderUser)) return Result.fail(texts.get("fail.muted"));
        }

        List<Letter> fresh = new ArrayList<Letter>();
        Box tb = sync(target, fresh);
        for (Letter f : fresh) listener.delivered(target, f);
        // The box is synced first, so lines that came through /mail send count toward the limit.
        if (tb.inbox.size() >= cfg.inboxMax)
            return Result.fail(texts.get("fail.box_full", "target", target, "max", String.valueOf(cfg.inboxMax)));

        // the subject is folded into the text as the first line
        String body = subject.isEmpty() ? text : (text.isEmpty() ? subject : subject + "\n" + text);

        // an ignored letter is not delivered, and the sender does not find out: the rate limit
        // and the sent box go as for the normal letters
        times.addLast(now);
        // The send is counted before the ignore check, and only after every failure check, so
        // rejected attempts never count while ignored letters do.
        boolean ignored = ess != null && cfg.respectIgnore && Ess.ignores(targetUser, senderUser);
        Letter l = null;
        if (!ignored) {
            l = new Letter();
            l.id = tb.newId();
            l.from = me;
            l.time = now;
            l.subject = !subject.isEmpty();
            // Example: subject "Hi" and text "x" give the body "Hi\nx", with subject=true marking
            // the first line.
            l.text = body;
            if (ess != null) {
                l.raw = Letter.raw(me, body);   // the mail line of Essentials
                List<String> lines = Ess.mails(targetUser);
                lines.add(l.raw);
                Ess.setMails(targetUser, lines);
            }
            tb.inbox.add(l);
            store.save(tb);
        }

        int copy = 0;
        if (cfg.sentMax > 0) {
            // For a letter to oneself the same Box object is reused, so the new inbox letter and
            // the sent copy are saved together.
            Box sb = target.equalsIgnoreCase(me) ? tb : store.box(me);
            Letter c = new Letter();
            c.id = sb.newId();
            c.from = me;
            c.to = target;
            c.time = now;
            c.read = true;              // your own letter is not "new"
            c.subject = !subject.isEmpty();
            c.text = body;
            sb.sent.add(c);
            while (sb.sent.size() > cfg.sentMax) sb.sent.remove(0);
            // The copy kept last is the newest; older ones were cut from the front.
            store.save(sb);
            copy = c.id;
        }

        if (cfg.logSends) {
            FineMail.LOG.info("FineMail: " + me + " -> " + target + " ("
                    + (Names.player(target) != null ? "online" : "offline") + "): " + body.length() + " chars"
                    + (ignored ? ", not delivered: " + target + " ignores " + me : ""));
        }
        // The listener is called only for a delivered letter, after the box is saved.
        if (l != null) listener.delivered(target, l);
        // copy is 0 when there is no sent box, so nothing is selected.
        return new Result(true, texts.get("ok.sent", "target", target), copy, Proto.SENT);
    }

    /** The number of lines: one line plus the number of line breaks. */
    static int lines(String text) {
        // An empty text still counts as one line.
        int n = 1;
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') n++;
        return n;
    }

    /**
     * Clean what players type: section signs and control characters are dropped, tabs become spaces,
     * line breaks become spaces in the subject; in the text the lines remain, trailing spaces are cut,
     * runs of empty lines are squashed into one and empty lines at the start and the end go away.
     */
    static String clean(String s, boolean multi) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            // Surrogates are dropped one by one, so a whole emoji pair goes away.
            char c = s.charAt(i);
            if (c == '\n') b.append(multi ? '\n' : ' ');
            else if (c == '\t') b.append(' ');
            else if (c == '§' || c < 32 || c == 127 || Character.isSurrogate(c) || c >= 0xFFF0) {
                // section signs, control characters and the like are dropped
            }
            else b.append(c);
        }
        // The -1 limit keeps trailing empty parts; they are dropped below anyway.
        String[] lines = b.toString().split("\n", -1);
        List<String> kept = new ArrayList<String>();
        int empty = 0;
        for (String line : lines) {
            String t = rtrim(line);
            if (t.trim().isEmpty()) {
                // Empty lines before the first kept line are skipped, and a run collapses to one.
                // Example: "\n\nA\n\n\nB \n" becomes "A\n\nB".
                if (!kept.isEmpty() && ++empty == 1) kept.add("");
            } else {
                empty = 0;
                kept.add(t);
            }
        }
        while (!kept.isEmpty() && kept.get(kept.size() - 1).isEmpty()) kept.remove(kept.size() - 1);
        String out = String.join("\n", kept);
        // Only the subject loses leading spaces; lines of the text keep theirs.
        return multi ? out : out.trim();
    }

    private static String rtrim(String s) {
        int e = s.length();
        while (e > 0 && s.charAt(e - 1) == ' ') e--;
        return s.substring(0, e);
    }
}

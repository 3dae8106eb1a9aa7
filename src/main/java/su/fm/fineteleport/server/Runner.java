package su.fm.fineteleport.server;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** Runs one command for a player with its messages captured. */
final class Runner {

    /** What running a command produced. */
    static final class Outcome {
        /** The messages captured while the command ran. */
        final List<String> messages;

        /** What the command's executor returned. */
        final boolean handled;

        /** Whether the preprocess event was cancelled before the command ran. */
        final boolean cancelled;

        Outcome(List<String> messages, boolean handled, boolean cancelled) {
            this.messages = messages;
            this.handled = handled;
            this.cancelled = cancelled;
        }
    }

    private Runner() {
    }

    /** Runs the command through a capturing sender; when {@code event} is set, a
     *  cancelled {@code PlayerCommandPreprocessEvent} stops it first.
     *
     *  @param echo passed on to the capture
     *  @param locale the locale of the capturing sender
     *  @param after called with the capture after the command ran, may be null */
    static Outcome run(Object command, String label, Object bukkitPlayer, String[] args,
            boolean event, boolean echo, String locale, Consumer<Capture> after) {
        // A cancelled preprocess never runs the command and reports no messages, not handled and
        // cancelled.
        if (event && Bk.preprocessCancelled(bukkitPlayer, line(label, args))) {
            return new Outcome(Collections.emptyList(), false, true);
        }
        Capture cap = new Capture(bukkitPlayer, echo, locale);
        boolean handled;
        try {
            handled = Bk.execute(command, cap.proxy, label, args);
            if (after != null) {
                after.accept(cap);
            }
        } finally {
            // The capture stops even when the command or the callback throws.
            cap.stop();
        }
        // The messages are read only after the capture has stopped.
        return new Outcome(cap.messages(), handled, false);
    }

    /** The command line as the {@code PlayerCommandPreprocessEvent} announces it. */
    static String line(String label, String[] args) {
        // Label "warp" with args ["home"] gives "/warp home"; with no args it gives "/warp".
        StringBuilder b = new StringBuilder("/").append(label);
        for (String a : args) {
            b.append(' ').append(a);
        }
        return b.toString();
    }
}

package su.fm.finelib.client;

import java.lang.reflect.Field;

/**
 * Recovering the real text from a keyTyped call.
 *
 * When lwjgl3ify's TextFieldHandler is present, its text buffer is borrowed
 * while text input is active; otherwise the single typed char is used.
 */
public final class TypedText {

    private static final StringBuilder BUFFER;
    private static final Field DEPTH;

    static {
        // Any failure leaves both fields null, and the single typed char is used instead. BUFFER
        // is only non-null when DEPTH is too.
        StringBuilder buffer = null;
        Field depth = null;
        try {
            Class<?> handler = Class.forName("me.eigenraven.lwjgl3ify.client.TextFieldHandler");
            buffer = (StringBuilder) handler.getField("textBuffer").get(null);
            depth = handler.getDeclaredField("textInputDepth");
            depth.setAccessible(true);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            buffer = null;
            depth = null;
        }
        BUFFER = buffer;
        DEPTH = depth;
    }

    private TypedText() {
    }

    /** the buffered text, consumed — or {@code c} when there is none */
    public static String of(char c) {
        if (BUFFER == null || !textInput()) {
            return String.valueOf(c);
        }
        // Cleared after reading so the same text is not inserted twice. The result may be empty,
        // which TextArea skips.
        String typed = BUFFER.toString();
        BUFFER.setLength(0);
        return typed;
    }

    /** whether the handler's text input depth is above zero */
    private static boolean textInput() {
        try {
            return DEPTH.getInt(null) > 0;
        } catch (IllegalAccessException | RuntimeException e) {
            return false;
        }
    }
}

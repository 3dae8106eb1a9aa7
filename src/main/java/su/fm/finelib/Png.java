package su.fm.finelib;

import java.util.Locale;

/**
 * Checks a PNG before its icon is given out. Both sides are read right from IHDR,
 * the picture itself is not decoded.
 */
public final class Png {

    /** The biggest side of the picture. */
    public static final int MAX_SIDE = 256;

    /** The biggest size of an icon file. */
    public static final int MAX_BYTES = 30_000;

    private static final byte[] SIGNATURE =
            {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    private Png() {}

    /** The sides of the picture out of IHDR, or nothing on no-PNG bytes (or a broken picture). */
    public static int[] size(final byte[] bytes) {
        // 33 bytes is the least that holds the 8-byte signature plus a whole IHDR chunk (4 length,
        // 4 type, 13 data, 4 CRC). Bytes 12..15 are the chunk type, 16..23 width and height,
        // big-endian.
        if (bytes == null || bytes.length < 33) return null;
        for (int i = 0; i < SIGNATURE.length; i++) if (bytes[i] != SIGNATURE[i]) return null;
        if (bytes[12] != 'I' || bytes[13] != 'H' || bytes[14] != 'D' || bytes[15] != 'R') return null;
        int w = ((bytes[16] & 0xFF) << 24) | ((bytes[17] & 0xFF) << 16)
                | ((bytes[18] & 0xFF) << 8) | (bytes[19] & 0xFF);
        int h = ((bytes[20] & 0xFF) << 24) | ((bytes[21] & 0xFF) << 16)
                | ((bytes[22] & 0xFF) << 8) | (bytes[23] & 0xFF);
        // A side with the top bit set comes out negative and is rejected here too.
        return w > 0 && h > 0 ? new int[]{w, h} : null;
    }

    /** PNG up to {@link #MAX_SIDE} by both sides. */
    public static boolean fits(final byte[] bytes) {
        int[] size = size(bytes);
        return size != null && size[0] <= MAX_SIDE && size[1] <= MAX_SIDE;
    }

    /** A file name without a slash, {@code ..} or any strange characters, ending in {@code .png}. */
    public static boolean plainName(final String name) {
        // Only 1..48 characters. The ".." test also rejects names like a..png. The ROOT locale
        // keeps the .png check from depending on the server's language.
        return name != null && name.matches("[A-Za-z0-9_\\-.]{1,48}")
                && !name.contains("..") && name.toLowerCase(java.util.Locale.ROOT).endsWith(".png");
    }

    /**
     * The name of the file out of a value of an icon field of the format {@code file:name.png},
     * and only when it is such a plain name, otherwise nothing.
     */
    public static String fileName(final String icon) {
        if (icon == null || !icon.trim().startsWith("file:")) return null;
        // 5 is the length of "file:". E.g. " file: a.png " gives a.png.
        String name = icon.trim().substring(5).trim();
        return plainName(name) ? name : null;
    }
}

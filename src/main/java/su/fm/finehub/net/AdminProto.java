package su.fm.finehub.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Packing for the admin transport: the JSON payload is deflated and split into
 * parts of at most {@link #CHUNK} bytes each.
 */
public final class AdminProto {

    /** Protocol version for the admin handshake. */
    public static final int VERSION = 1;

    /** Largest payload a single client → server part may carry. */
    public static final int MAX_UP = 30_000;
    public static final int CHUNK = 30_000;
    /** Cap on the inflated JSON size (2 MiB). */
    public static final int MAX_JSON = 2 << 20;
    public static final int MAX_PARTS = 80;

    // admin op bytes
    public static final byte STATE = 1;
    public static final byte FILE = 2;
    public static final byte SAVE_HUB = 3;
    public static final byte SAVE_KITS = 4;
    public static final byte SAVE_BOXES = 5;
    public static final byte SAVE_FILE = 6;
    public static final byte RELOAD = 7;

    public static final byte HELLO = 1;
    public static final byte S_STATE = 2;
    public static final byte S_FILE = 3;
    public static final byte RESULT = 4;

    private AdminProto() {}

    /**
     * Uses the zlib wrapper at best compression. unpack's default Inflater expects the same
     * wrapper, so both ends must change together.
     */
    public static byte[] pack(String json) {
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        d.setInput(json.getBytes(StandardCharsets.UTF_8));
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Loops until all output is flushed, because one 8192-byte buffer may hold only part of
        // it.
        while (!d.finished()) {
            int n = d.deflate(b);
            out.write(b, 0, n);
        }
        d.end();
        return out.toByteArray();
    }

    /** Inflate a reassembled buffer to JSON, or {@code null} if it is truncated, corrupt or overruns the cap. */
    public static String unpack(byte[] data) {
        if (data == null) {
            return null;
        }
        Inflater in = new Inflater();
        in.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        try {
            while (!in.finished()) {
                int n = in.inflate(b);
                // No output while more input or a dictionary is wanted means the stream ended
                // early. Returning null here stops the loop from spinning forever.
                if (n == 0 && (in.needsInput() || in.needsDictionary())) {
                    return null;
                }
                out.write(b, 0, n);
                // Checked after every 8192-byte step, so at most one step past MAX_JSON (2 << 20 =
                // 2,097,152 bytes) is buffered before giving up.
                if (out.size() > MAX_JSON) {
                    return null;
                }
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (DataFormatException e) {
            return null;
        } finally {
            in.end();
        }
    }

    /** Split a compressed buffer into ≤ {@link #CHUNK} parts; always at least one. */
    public static List<byte[]> split(byte[] packed) {
        List<byte[]> parts = new ArrayList<>();
        int i = 0;
        do {
            int n = Math.min(CHUNK, packed.length - i);
            byte[] p = new byte[Math.max(0, n)];
            System.arraycopy(packed, i, p, 0, p.length);
            parts.add(p);
            // For example, 65,000 bytes give parts of 30,000, 30,000 and 5,000. An empty buffer
            // gives one empty part.
            i += CHUNK;
        } while (i < packed.length);
        return parts;
    }
}

/*
 * Decodes a profile packet into this snapshot: header values, the rank block, display strings, and
 * a list of sections that each hold rows. The read order must match the order the server writes
 * fields, because the packet carries no field names. read does not set receivedAt, so serverTime
 * and elapsedSeconds only follow real time once a caller stores the arrival moment there.
 */
package su.fm.fineprofile.client;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import su.fm.fineprofile.net.Proto;

/** The last profile snapshot received, plus the moment it arrived, so a timer shown on screen
 *  can keep ticking between server pushes. */
final class ProfileState {

    int version;
    long serverNow;
    long receivedAt;

    String me = "";
    int flags;
    String note = "";
    byte rankState;
    String rankName = "";
    long rankEnd;
    String until = "";
    String rankHint = "";
    String prefixLine = "";
    long warn;
    long danger;
    long bar;
    String url = "";
    String moneyWord = "";
    final List<Section> sections = new ArrayList<Section>();

    static final class Section {

        String id;
        String title;
        byte icon;
        final List<Row> rows = new ArrayList<Row>();
    }

    static final class Row {

        byte kind;
        String label;
        String value;
        String hint;
        long a;
        long b;
    }

    /** Estimated server clock "now" in millis, tracking wall time since the snapshot came. */
    long serverTime() {
        // The server clock is advanced by the local time that has passed since arrival: serverNow
        // 1000, receivedAt 5000 and a local clock of 7500 give 3500.
        return serverNow + (System.currentTimeMillis() - receivedAt);
    }

    /** Whole seconds since the snapshot arrived, floored at zero. */
    long elapsedSeconds() {
        return Math.max(0L, (System.currentTimeMillis() - receivedAt) / 1000L);
    }

    boolean on() {
        // Tests one bit of the flags word, so the other flags do not affect the result.
        return (flags & Proto.F_ON) != 0;
    }

    static ProfileState read(ByteBuf in) {
        ProfileState s = new ProfileState();
        s.version = in.readShort();
        // On a version mismatch, nothing past the version is decoded, so the snapshot keeps its
        // default zeros, empty strings and no sections.
        if (s.version != Proto.VERSION) {
            return s;
        }
        s.serverNow = in.readLong();
        s.me = Proto.str(in);
        s.flags = in.readInt();
        s.note = Proto.str(in);
        s.rankState = in.readByte();
        s.rankName = Proto.str(in);
        s.rankEnd = in.readLong();
        s.until = Proto.str(in);
        s.rankHint = Proto.str(in);
        s.prefixLine = Proto.str(in);
        s.warn = in.readLong();
        s.danger = in.readLong();
        s.bar = in.readLong();
        s.url = Proto.str(in);
        s.moneyWord = Proto.str(in);

        int n = Proto.varint(in);
        // Reads at most 64 sections. Any extra sections the count announces stay unread in the
        // buffer.
        for (int i = 0; i < n && i < 64; i++) {
            Section sec = new Section();
            sec.id = Proto.str(in);
            sec.title = Proto.str(in);
            sec.icon = in.readByte();
            int rows = Proto.varint(in);
            // Each section reads at most 256 rows.
            for (int r = 0; r < rows && r < 256; r++) {
                Row row = new Row();
                row.kind = in.readByte();
                row.label = Proto.str(in);
                row.value = Proto.str(in);
                // On the wire, a and b come before hint, which differs from the field declaration
                // order.
                row.a = in.readLong();
                row.b = in.readLong();
                row.hint = Proto.str(in);
                sec.rows.add(row);
            }
            s.sections.add(sec);
        }
        return s;
    }
}

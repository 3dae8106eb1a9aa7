package su.fm.fineprofile.client;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import su.fm.fineprofile.net.Proto;

/** The last leaderboards snapshot received and when it arrived, so ages can be computed
 *  against the server's clock. */
final class TopsState {

    int version;
    long serverNow;
    /**
     * read leaves this at zero, so it has to be set when the snapshot is stored for serverTime to
     * be meaningful.
     */
    long receivedAt;
    int flags;
    String note = "";
    long nextAt;
    final List<Board> boards = new ArrayList<Board>();

    static final class Board {

        String id;
        String title;
        String note;
        byte unit;
        long updatedAt;
        final List<Entry> rows = new ArrayList<Entry>();
        int ownPlace;
        double ownValue;
        int total;
        byte ownState;
        String info = "";
        String absent = "";
        /** The group this board belongs to, empty for a board standing alone. */
        String group = "";
        /** The group's title when this board belongs to one. */
        String groupTitle = "";

        /** The key a request for this board is sent under: the board itself, or its group. */
        String page() {
            // For example, a board in group "pvp" is requested as "group:pvp", so every board in
            // that group shares one page.
            return group.isEmpty() ? id : "group:" + group;
        }

        /** The name to show for the tab: the group's when in one, the board's otherwise. */
        String pageTitle() {
            return group.isEmpty() ? title : groupTitle;
        }
    }

    static final class Entry {

        int place;
        String name;
        double value;
    }

    /** Estimated server clock "now" in millis, tracking wall time since the snapshot arrived. */
    long serverTime() {
        return serverNow + (System.currentTimeMillis() - receivedAt);
    }

    Board board(String id) {
        for (Board b : boards) {
            if (b.id.equals(id)) {
                return b;
            }
        }
        // An unknown id falls back to the first board. The result is null only when there are no
        // boards at all.
        return boards.isEmpty() ? null : boards.get(0);
    }

    static TopsState read(ByteBuf in) {
        TopsState s = new TopsState();
        // On a version mismatch only version is set, and boards stays empty.
        s.version = in.readShort();
        if (s.version != Proto.VERSION) {
            return s;
        }
        s.serverNow = in.readLong();
        s.flags = in.readInt();
        s.note = Proto.str(in);
        s.nextAt = in.readLong();
        // The count is a single signed byte, so at most 127 boards can be sent. A byte of 128 or
        // more reads as negative, and no boards are read.
        int count = in.readByte();
        for (int i = 0; i < count; i++) {
            Board b = new Board();
            b.id = Proto.str(in);
            b.title = Proto.str(in);
            b.unit = in.readByte();
            b.updatedAt = in.readLong();
            b.note = Proto.str(in);
            int rows = Proto.varint(in);
            // At most 1000 entries are read per board.
            for (int r = 0; r < rows && r < 1000; r++) {
                Entry e = new Entry();
                e.place = in.readInt();
                e.name = Proto.str(in);
                e.value = in.readDouble();
                b.rows.add(e);
            }
            b.ownPlace = in.readInt();
            b.ownValue = in.readDouble();
            b.total = in.readInt();
            b.ownState = in.readByte();
            s.boards.add(b);
        }
        // Optional trailing section with each board's explanation, empty-board label and group;
        // read only when bytes remain, otherwise those fields stay blank.
        if (in.isReadable()) {
            int n = Proto.varint(in);
            // Trailing entries are matched to boards by position. Entries beyond the number of
            // boards already read are not consumed.
            for (int i = 0; i < n && i < s.boards.size(); i++) {
                s.boards.get(i).info = Proto.str(in);
                s.boards.get(i).absent = Proto.str(in);
                s.boards.get(i).group = Proto.str(in);
                s.boards.get(i).groupTitle = Proto.str(in);
            }
        }
        return s;
    }
}

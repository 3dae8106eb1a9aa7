package su.fm.fineprofile.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import su.fm.fineprofile.net.Proto;

/** Boards: value-sorted snapshots with places. */
final class Tops {

    private Tops() {}

    /** U_MONEY for money, U_SECONDS for everything else. */
    static byte unit(String id) {
        // Any id other than "money", unknown ones included, gets U_SECONDS.
        return id.equals("money") ? Proto.U_MONEY : Proto.U_SECONDS;
    }

    /** Whether the board is one of money, online or total. */
    static boolean site(String id) {
        return id.equals("money") || id.equals("online")
                || id.equals("total");
    }

    /** A source's answer: parallel unsorted arrays and an optional line to show. */
    static final class Raw {
        String[] names = new String[1024];
        double[] values = new double[1024];
        int size;
        String note = "";

        void add(String name, double value) {
            // Doubles when full. The arrays start at 1024, so size * 2 is never zero.
            if (size == names.length) {
                names = Arrays.copyOf(names, size * 2);
                values = Arrays.copyOf(values, size * 2);
            }
            names[size] = name;
            values[size] = value;
            size++;
        }
    }

    /** Parallel value-sorted arrays plus a lowercase name index. */
    static final class Board {
        final String id;
        final String title;
        final byte unit;
        final long updatedAt;
        final String[] names;
        final double[] values;
        final int[] places;
        final Map<String, Integer> index;
        String note = "";
        String info = "";
        /** How long the build took. */
        long buildNanos;

        Board(String id, String title, byte unit, long updatedAt, String[] names,
                double[] values, int[] places) {
            this.id = id;
            this.title = title;
            this.unit = unit;
            this.updatedAt = updatedAt;
            this.names = names;
            this.values = values;
            this.places = places;
            // A capacity of twice the count keeps the map under its load factor, so it never
            // rehashes while being filled.
            index = new HashMap<>(names.length * 2);
            for (int i = 0; i < names.length; i++) {
                // Names must not be null. Rows are in place order, so when two names differ only
                // by case, the better-placed row keeps the key.
                index.putIfAbsent(names[i].toLowerCase(Locale.ROOT), i);
            }
        }

        static Board empty(String id, String title, byte unit, String note) {
            Board b = new Board(id, title, unit, 0L, new String[0], new double[0], new int[0]);
            b.note = note;
            return b;
        }

        /** The player's own record, -1 when not on the board. */
        int find(String name) {
            // The lookup ignores case. A null name gives -1.
            Integer i = name == null ? null : index.get(name.toLowerCase(Locale.ROOT));
            return i == null ? -1 : i;
        }

        int size() {
            return names.length;
        }

        Board withNote(String note) {
            // Shares the arrays with this board. buildNanos is not copied and stays 0.
            Board b = new Board(id, title, unit, updatedAt, names, values, places);
            b.note = note;
            b.info = info;
            return b;
        }

        /**
         * Keeps named, positive, not excluded records, sorts them by value
         * (highest first, then by name) and gives equal values the same place.
         */
        static Board build(String id, String title, byte unit, Raw raw, Set<String> exclude,
                Map<String, String> realNames, long at) {
            long t0 = System.nanoTime();
            Integer[] order = new Integer[raw.size];
            int n = 0;
            for (int i = 0; i < raw.size; i++) {
                if (raw.names[i] == null || raw.names[i].isEmpty()) {
                    continue;
                }
                // Written as a negation so that NaN is dropped along with zero and negatives.
                if (!(raw.values[i] > 0)) {
                    continue; // no value to show, no place on a board of values
                }
                // The name is lowercased before the check, so exclude must hold lowercase names.
                if (exclude.contains(raw.names[i].toLowerCase(Locale.ROOT))) {
                    continue;
                }
                order[n++] = i;
            }
            order = Arrays.copyOf(order, n);
            // Ties are ordered by the raw names, case-sensitively, not by the real names shown
            // later.
            Arrays.sort(order, (a, b) -> {
                int cmp = Double.compare(raw.values[b], raw.values[a]);
                return cmp != 0 ? cmp : raw.names[a].compareTo(raw.names[b]);
            });
            String[] names = new String[n];
            double[] values = new double[n];
            int[] places = new int[n];
            for (int i = 0; i < n; i++) {
                String name = raw.names[order[i]];
                // realNames is keyed by lowercase name. A null map or a missing key keeps the name
                // as given.
                String real = realNames == null ? null : realNames.get(name.toLowerCase(Locale.ROOT));
                names[i] = real != null ? real : name;
                values[i] = raw.values[order[i]];
                // Equal values share a place and the next one skips ahead: 50, 40, 40, 30 get
                // places 1, 2, 2, 4.
                places[i] = i > 0 && values[i] == values[i - 1] ? places[i - 1] : i + 1;
            }
            Board b = new Board(id, title, unit, at, names, values, places);
            b.note = raw.note;
            // Counts filtering, sorting and building the name index.
            b.buildNanos = System.nanoTime() - t0;
            return b;
        }
    }
}

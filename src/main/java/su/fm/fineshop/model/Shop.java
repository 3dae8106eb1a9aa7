/*
 * Holds the shop's tabs and the counter that issues new ids. Lookups scan tabs, then each tab's
 * lots, in list order and return the first match or null. fixIds uses both tab ids and lot ids, so
 * one counter covers both kinds.
 */
package su.fm.fineshop.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Витрина целиком: вкладки с лотами; nextId выдаёт новые id
 */
public final class Shop {
    public int rev = 1;
    public int nextId = 1;
    public List<Tab> tabs = new ArrayList<Tab>();

    public int newId() {
        // Returns the current value and then increments it, so the first call on a fresh Shop
        // returns 1.
        return nextId++;
    }

    public Tab tab(int id) {
        for (Tab t : tabs) if (t.id == id) return t;
        return null;
    }

    /** вкладка, где лежит лот */
    public Tab tabOf(int lotId) {
        for (Tab t : tabs)
            for (Lot l : t.lots)
                if (l.id == lotId) return t;
        return null;
    }

    public Lot lot(int id) {
        for (Tab t : tabs)
            for (Lot l : t.lots)
                if (l.id == id) return l;
        return null;
    }

    public int lots() {
        int n = 0;
        for (Tab t : tabs) n += t.lots.size();
        return n;
    }

    /** поднимает nextId выше старшего id вкладок и лотов */
    public void fixIds() {
        int max = 0;
        for (Tab t : tabs) {
            max = Math.max(max, t.id);
            for (Lot l : t.lots) max = Math.max(max, l.id);
        }
        // With tab ids up to 4 and lot ids up to 9, a nextId of 5 becomes 10, while a nextId of 12
        // is left as it is.
        if (nextId <= max) nextId = max + 1;
    }
}

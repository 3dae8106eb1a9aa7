/*
 * Holds one shop state decoded from the server's JSON by read, which starts from the field
 * defaults and overwrites only what the JSON carries. The lookups by tab or lot id scan the tabs
 * in order and return the first match or null. read also hands any embedded wallet to
 * ShopClient.wallet, so decoding a state updates the money fields as a side effect.
 */
package su.fm.fineshop.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import su.fm.finelib.price.Fmt;
import su.fm.fineshop.model.Codec;
import su.fm.fineshop.model.Lot;
import su.fm.fineshop.model.Tab;

/**
 * состояние магазина, присланное сервером
 */
final class State {
    int version;
    int rev;
    boolean admin;
    boolean on;
    boolean may;
    String note = "";
    List<Integer> quantities = new ArrayList<>();
    /**
     * 2304, the same default read uses when maxUnits is absent.
     */
    int maxUnits = 256 * 9;
    int descMax;
    int descLines = 20;
    boolean hist;
    int histPage = 50;
    boolean moneyHas;
    /** формы слова валюты для Fmt.plural */
    String[] currency = {"Фаник", "Фаника", "Фаников"};
    String moneyIcon = "";
    String moneyItem = "minecraft:gold_nugget";
    List<Tab> tabs = new ArrayList<>();
    long receivedAt;
    boolean donateOn;
    String donateLabel = "Донат";
    String donateCurrency = "F";
    String donateOff = "недоступно на этом сервере";

    static State read(String json) {
        JsonObject o = new JsonParser().parse(json).getAsJsonObject();

        State s = new State();

        s.version = Codec.num(o, "v", 0);
        s.rev = Codec.num(o, "rev", 0);
        s.admin = Codec.bool(o, "admin", false);
        s.on = Codec.bool(o, "on", false);
        // may defaults to true, while admin and on default to false.
        s.may = Codec.bool(o, "may", true);
        s.note = Codec.str(o, "note", "");

        JsonElement q = o.get("quantities");

        if (q != null && q.isJsonArray()) {
            for (JsonElement e : q.getAsJsonArray()) {
                s.quantities.add(e.getAsInt());
            }
        }

        s.maxUnits = Codec.num(o, "maxUnits", 9 * 256);
        s.descMax = Codec.num(o, "descMax", 0);
        s.descLines = Codec.num(o, "descLines", 20);
        s.hist = Codec.bool(o, "hist", false);
        s.histPage = Codec.num(o, "histPage", 50);

        JsonObject m = o.getAsJsonObject("money");

        if (m != null) {
            s.moneyHas = Codec.bool(m, "has", false);

            JsonArray cur = m.getAsJsonArray("currency");

            // The currency forms are taken only when exactly three are given; any other count
            // keeps the defaults.
            if (cur != null && cur.size() == 3) {
                s.currency = new String[]{cur.get(0).getAsString(), cur.get(1).getAsString(), cur.get(2).getAsString()};
            }

            s.moneyIcon = Codec.str(m, "icon", "");
            s.moneyItem = Codec.str(m, "item", "minecraft:gold_nugget");
        }

        JsonObject d = o.getAsJsonObject("donate");

        if (d != null) {
            s.donateOn = Codec.bool(d, "on", false);
            s.donateLabel = Codec.str(d, "label", "Донат");
            s.donateCurrency = Codec.str(d, "currency", "F");
            s.donateOff = Codec.str(d, "off", "недоступно на этом сервере");
        }

        JsonElement tabs = o.get("tabs");

        if (tabs != null && tabs.isJsonArray()) {
            for (JsonElement te : tabs.getAsJsonArray()) {
                JsonObject to = te.getAsJsonObject();

                // Each tab header comes from Codec.tabHead, and its lots are appended in JSON
                // order.
                Tab t = Codec.tabHead(to);

                JsonElement lots = to.get("lots");

                if (lots != null && lots.isJsonArray()) {
                    for (JsonElement le : lots.getAsJsonArray()) {
                        t.lots.add(Codec.lot(le.getAsJsonObject()));
                    }
                }

                s.tabs.add(t);
            }
        }

        JsonObject w = o.getAsJsonObject("wallet");

        if (w != null) {
            // This updates ShopClient's money fields during parsing, before the caller assigns the
            // new state.
            ShopClient.wallet(w);
        }

        return s;
    }

    /**
     * A linear scan; if ids repeat, the first tab in list order wins, as in lot and tabOf.
     */
    Tab tab(int id) {
        for (Tab t : tabs) {
            if (t.id == id) {
                return t;
            }
        }

        return null;
    }

    Lot lot(int id) {
        for (Tab t : tabs) {
            for (Lot l : t.lots) {
                if (l.id == id) {
                    return l;
                }
            }
        }

        return null;
    }

    Tab tabOf(int lotId) {
        for (Tab t : tabs) {
            for (Lot l : t.lots) {
                if (l.id == lotId) {
                    return t;
                }
            }
        }

        return null;
    }

    String currencyWord(BigDecimal v) {
        // дробное значение берет ту же форму слова, что и 2
        long n = v.stripTrailingZeros().scale() > 0 ? 2 : v.longValue();

        // For 1.50 the stripped value 1.5 has scale 1, so n is 2; 100 strips to 1E+2 with scale
        // -2, so n is 100.
        return Fmt.plural(n, currency[0], currency[1], currency[2]);
    }
}

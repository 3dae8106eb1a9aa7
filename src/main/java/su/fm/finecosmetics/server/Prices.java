/*
 * Loads the model price and display settings file, creating it from a built-in template when it is
 * missing. It parses the file leniently so that the `//` comment lines in the header are accepted.
 * Each model object is checked and turned into an immutable Entry, and every rejected or defaulted
 * field is reported as a line in the caller's problems list. Each load returns a new snapshot
 * tagged with an increasing read number. text() writes the entries back under the same header,
 * sorted by id and without entries that set nothing.
 */
package su.fm.finecosmetics.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import su.fm.finelib.price.Comp;
import su.fm.finelib.price.Match;
import su.fm.finelib.price.PriceJson;

/**
 * Цены и настройки моделей из prices.json: чтение, проверка и текст файла для записи.
 */
final class Prices {
    /**
     * One model's checked settings; an empty string or null field means the default applies.
     */
    static final class Entry {
        final String id;
        final boolean sale;
        final List<List<Comp>> price;
        final int ver;
        final String json;
        final String grant;
        final String node;
        final boolean hidden;
        final String layer;
        final Float cut;
        final boolean hideCape;

        Entry(String id, boolean sale, List<List<Comp>> price,
              String grant, String node, boolean hidden, String layer, Float cut, boolean hideCape) {
            this.id = id;
            this.sale = sale;
            this.price = price;
            this.grant = grant;
            this.node = node;
            this.hidden = hidden;
            this.layer = layer;
            this.cut = cut;
            this.hideCape = hideCape;
            // The price is kept in its compact form (flag false), while toJson uses the flag-true
            // form for writing; ver hashes only sale, this compact price, grant and hidden, so
            // changing node, layer, cut or hideCape leaves ver unchanged.
            json = PriceJson.price(price, false).toString();
            ver = (sale + json + grant + hidden).hashCode();
        }

        /**
         * True unless the model is for sale with no price alternatives; for example, sale=false
         * with an empty price gives true, and sale=true with an empty price gives false.
         */
        boolean priced() { return !sale || !price.isEmpty(); }

        /** Пустой entry (ничего не задано) в файл не пишется. */
        boolean empty() { return sale && price.isEmpty() && grant.isEmpty() && node.isEmpty()
                && !hidden && layer.isEmpty() && cut == null && !hideCape; }

        /**
         * Only values that differ from the defaults are written, so an entry at all defaults
         * becomes {} and text() drops it through empty().
         */
        JsonObject toJson() {
            JsonObject o = new JsonObject();
            if (!sale) o.addProperty("sale", false);
            if (hidden) o.addProperty("hidden", true);
            if (!grant.isEmpty()) o.addProperty("grant", grant);
            if (!node.isEmpty()) o.addProperty("node", node);
            if (!layer.isEmpty()) o.addProperty("layer", layer);
            if (cut != null) o.add("cut", new JsonPrimitive(cut));
            if (hideCape) o.addProperty("hideCape", true);
            if (!price.isEmpty()) o.add("price", PriceJson.price(price, true));
            return o;
        }

        /** null, если цена с ошибкой; прочие неверные поля попадают в problems и берутся по умолчанию. */
        static Entry read(String id, JsonObject o, List<String> problems) {
            // A missing sale means the model is for sale.
            boolean sale = PriceJson.bool(o, "sale", true);
            List<List<Comp>> price = PriceJson.price(o.get("price"));
            // A bad price discards the whole entry, whereas each later field that fails its check
            // only falls back to its default.
            String bad = check(price);
            if (bad != null) {
                problems.add(id + ": " + bad + " - цена не взята");
                return null;
            }
            // Lower-casing makes "PEX" valid as "pex"; String.matches must match the whole string,
            // so "pexx" is rejected.
            String grant = PriceJson.str(o, "grant", "").trim().toLowerCase(Locale.ROOT);
            if (!grant.isEmpty() && !grant.matches("pex|mod|auto")) {
                problems.add(id + ": grant " + grant + " - бывает pex, mod, auto; взят grantDefault");
                grant = "";
            }
            String node = PriceJson.str(o, "node", "").trim();
            // Только латиница, цифры и _ . - *
            if (!node.isEmpty() && !node.matches("[A-Za-z0-9_.\\-*]+")) {
                problems.add(id + ": node " + node + " - латиница, цифры, _ - . ; не взят");
                node = "";
            }
            String layer = PriceJson.str(o, "layer", "").trim().toLowerCase(Locale.ROOT);
            if (!layer.isEmpty() && !layer.matches("keep|cut|hide")) {
                problems.add(id + ": layer " + layer + " - бывает keep, cut, hide; взят по умолчанию");
                layer = "";
            }
            Float cut = null;
            JsonElement c = o.get("cut");
            // не число в cut не роняет загрузку, а только попадает в problems
            if (c != null && c.isJsonPrimitive()) {
                try {
                    // A non-numeric string such as "abc" throws here and is reported; the range
                    // check is inclusive, so 16 is kept and 16.5 is rejected.
                    float v = c.getAsFloat();
                    if (v >= -16F && v <= 16F) {
                        cut = v;
                    } else {
                        problems.add(id + ": cut " + v + " - от -16 до 16 точек; взят по размеру модели");
                    }
                } catch (RuntimeException e) {
                    problems.add(id + ": cut - не число");
                }
            }
            // A model that is not for sale keeps no price, so a price left in the file is neither
            // used nor written back.
            return new Entry(id, sale, sale ? price : new ArrayList<>(), grant, node,
                    PriceJson.bool(o, "hidden", false), layer, cut, PriceJson.bool(o, "hideCape", false));
        }
    }

    /**
     * An unmodifiable view of the map in the order the ids appeared in the file.
     */
    final Map<String, Entry> models;

    /** Номер чтения: меняется с каждым перечтением файла. */
    final int rev;

    /**
     * Shared by all loads and pre-incremented, so the first load gets 1 and empty() (rev 0) never
     * equals a loaded rev.
     */
    private static int revs;

    private Prices(Map<String, Entry> models, int rev) {
        this.models = Collections.unmodifiableMap(models);
        this.rev = rev;
    }

    static Prices empty() {
        return new Prices(new LinkedHashMap<String, Entry>(), 0);
    }

    static Prices load(File file, List<String> problems) throws IOException {
        // On first run the template is written and then read back like any other file, which gives
        // an empty models map and no problems.
        if (!file.exists()) Files.write(file.toPath(), TEMPLATE.getBytes(StandardCharsets.UTF_8));
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // A leading UTF-8 byte order mark is dropped so that it does not reach the parser as text.
        if (text.startsWith("\uFEFF")) text = text.substring(1); // BOM

        JsonElement root;
        try {
            JsonReader r = new JsonReader(new StringReader(text));
            // Lenient mode lets Gson skip the `//` comment lines that HEADER and TEMPLATE put
            // inside the object.
            r.setLenient(true);
            root = new JsonParser().parse(r);
        } catch (RuntimeException e) {
            // причина разбора уходит вызывающему в сообщении исключения
            throw new IOException("prices.json is no JSON: " + e.getMessage());
        }

        Map<String, Entry> out = new LinkedHashMap<>();
        // A missing root, a non-object root or a missing models object gives a problem and an
        // empty map, but still a new rev.
        JsonElement models = root != null && root.isJsonObject()
                ? root.getAsJsonObject().get("models") : null;
        if (models == null || !models.isJsonObject()) {
            problems.add("нет объекта models");
        } else {
            for (Map.Entry<String, JsonElement> e : models.getAsJsonObject().entrySet()) {
                // Keys are trimmed, so " crown" and "crown" become the same id; the later one
                // replaces the earlier value but keeps the first one's position in the map.
                String id = e.getKey().trim();
                if (id.isEmpty() || !e.getValue().isJsonObject()) {
                    // An empty id gives a message that starts with ": ".
                    problems.add(id + ": не объект");
                    continue;
                }
                Entry en = Entry.read(id, e.getValue().getAsJsonObject(), problems);
                if (en != null) out.put(id, en);
            }
        }
        return new Prices(out, ++revs);
    }

    /** Полный текст prices.json: шапка и непустые модели по алфавиту. */
    static String text(Map<String, Entry> models) {
        JsonObject all = new JsonObject();
        // The TreeMap sorts ids in case-sensitive String order, so "Zed" comes before "crown".
        for (Entry e : new TreeMap<>(models).values()) {
            if (!e.empty()) all.add(e.id, e.toJson());
        }
        String body = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(all);
        StringBuilder b = new StringBuilder(HEADER).append("    \"models\": ");
        String[] lines = body.split("\n");
        // The pretty body's opening "{" goes right after "models": and every later line gets four
        // more spaces to nest inside the root object; the final "}\n" closes the root that HEADER
        // opened.
        for (int i = 0; i < lines.length; i++) b.append(i == 0 ? "" : "    ").append(lines[i]).append('\n');
        return b.append("}\n").toString();
    }

    /** Описание первой ошибки в цене или null, если ошибок нет. */
    static String check(List<List<Comp>> price) {
        // Checks every part of every alternative and stops at the first error, so an empty price
        // passes.
        for (List<Comp> alt : price) for (Comp c : alt) {
            if (c.money() || c.donate()) {
                // stripTrailingZeros makes 1.50 count as 1.5 (scale 1, accepted) and 100 as 1E+2
                // (scale −2, accepted), while 1.005 has scale 3 and is rejected; null, 0 and
                // negative amounts are also rejected.
                if (c.amount == null || c.amount.signum() <= 0 || c.amount.stripTrailingZeros().scale() > 2)
                    return "сумма " + c.amount + " - нужна больше 0, до 2 знаков после точки";
                // The limit is inclusive, so 1000000000 passes and 1000000000.01 fails.
                if (c.amount.compareTo(new BigDecimal("1000000000")) > 0)
                    return "сумма " + c.amount + " слишком большая";
            } else if (c.item()) {
                // 2304 is 36 slots of 64 items each.
                if (c.count < 1 || c.count > 36 * 64) return "количество " + c.count + " - от 1 до 2304";
                if (c.ore.isEmpty() && c.id.isEmpty()) return "предмет без id и ore";
            } else {
                return "тип " + c.type + " - бывает money, item, donate";
            }
        }
        return null;
    }

    /** "id модели: предмет" для предметов в ценах, которых Match не находит. */
    List<String> unknownItems() {
        // Only items given by id are looked up; items matched by ore are skipped, and each
        // unmatched part is listed once per occurrence.
        List<String> out = new ArrayList<>();
        for (Entry e : models.values()) for (List<Comp> alt : e.price) for (Comp c : alt) {
            if (c.item() && c.ore.isEmpty() && Match.item(c.id) == null)
                out.add(e.id + ": " + c.id);
        }
        return out;
    }

    /**
     * Opens the root object and holds only comments; text() and TEMPLATE each add the models
     * member and the closing brace.
     */
    static final String HEADER = "{\n"
            + "    // FineCosmetics: что сервер говорит о моделях Personalization (окно «Кастомизация» FineHub; правится и в окне, режим «Админ»).\n"
            + "    // Ключ - ID модели из её файла config/Personalization/models/<Hat|Face|Back|Pet>/<файл>.json.\n"
            + "    // price - варианты цены (ИЛИ), в каждом части (И), как в магазине FineShop:\n"
            + "    //   {\"type\": \"money\", \"amount\": 500}                      - фаники (Vault)\n"
            + "    //   {\"type\": \"donate\", \"amount\": 50}                      - Файны (баланс на сайте)\n"
            + "    //   {\"type\": \"item\", \"id\": \"minecraft:diamond\", \"meta\": 0, \"count\": 3}  - предметы (meta -1 - любая;\n"
            + "    //   вместо id можно \"ore\": \"ingotGold\"; \"anyNbt\": true - с любыми NBT; \"snbt\": \"{...}\" - именно с такими)\n"
            + "    // \"sale\": false - не продаётся вовсе (даже если в файле мода есть Price).\n"
            + "    // \"hidden\": true - скрыта: в окне её не видно тем, у кого её нет, и не продаётся (у владельцев остаётся и рисуется).\n"
            + "    // \"grant\": \"pex\" | \"mod\" | \"auto\" - как выдать купленную модель: право PEX (навсегда, переживает вайп) или как в моде\n"
            + "    //   (Bought его файла, стирается вайпом); auto - pex, если в варианте цены есть Файны (finecosmetics.cfg: rights.grantDefault).\n"
            + "    // \"node\": \"donate.hat.crown\" - своё право модели вместо finecosmetics.model.<id> (если в json мода нет Permission).\n"
            + "    // \"layer\": \"keep\" | \"cut\" | \"hide\" - внешний слой скина под моделью: оставить / срезать то, что выше нижней кромки\n"
            + "    //   шляпы (Лицо - что перед маской) / скрыть целиком; нет - по разделу (Голова: cut для шляп во всю голову, иначе keep).\n"
            + "    // \"cut\": -6.5 - высота среза в точках головы (-8.5 верх слоя .. 0.5 низ; Лицо - глубина, -4.5 перед .. 4.5 зад); нет - по размеру модели.\n"
            + "    // \"hideCape\": true - пока модель надета, плаща у игрока не видно (крылья).\n"
            + "    // Модели, которых здесь нет, продаются, как в самом моде (его Price в фаниках, -1 - не продаётся).\n"
            + "    // /finecosmetics reload - перечитать.\n";

    /** Содержимое нового prices.json: шапка, примеры и пустой объект models. */
    static final String TEMPLATE = HEADER
            + "    // Примеры (ID crown и hat_b3 - из моделей Теста #2):\n"
            + "    //   \"crown\": {\"grant\": \"auto\", \"price\": [[{\"type\": \"donate\", \"amount\": 50}],\n"
            + "    //                       [{\"type\": \"money\", \"amount\": 5000}, {\"type\": \"item\", \"id\": \"minecraft:diamond\", \"count\": 3}]]},\n"
            + "    //   \"hat_b3\": {\"sale\": false}\n"
            + "    \"models\": {\n"
            + "    }\n"
            + "}\n";
}

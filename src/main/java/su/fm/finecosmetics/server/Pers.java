/*
 * Reaches the server side of Personalization only through reflection. resolve looks up every
 * class, method and field in one go on first use, and every operation that touches the mod starts
 * with it, returning an empty or failure result when the lookup failed. Calls go through mod() for
 * the mod instance and manager() for its model manager. They read and change the mod's own
 * ModelData and PlayerModelData objects directly, save player data with UpdatePlayerData and push
 * changes to the client with SendBought, SendWearings or SendModelList. The only state of its own
 * is the looked-up handles and the saved prices in PRICE_OF_MOD.
 */
package su.fm.finecosmetics.server;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

import su.fm.finecosmetics.FineCosmetics;

/**
 * Доступ к серверной части Personalization.
 *
 * <p>Через рефлексию — чтобы мод с Personalization не был обязательной зависимостью. Всё нужное
 * ищется один раз за запуск разом; если чего-то нет, доступ выключен.
 */
final class Pers {

    /** Модель списка — из {@code ModelData}. */
    static final class Model {
        /**
         * Values are copied when the model is read. id and name pass through String.valueOf, so a
         * null becomes the text "null", while a null type or permission becomes "".
         */
        final String id;
        final String name;
        final String type;
        final String permission;
        final int price;

        Model(String id, String name, String type, String permission, int price) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.permission = permission;
            this.price = price;
        }
    }

    /**
     * resolved is set even when the lookup fails, so a failed lookup is not retried during the
     * run. broken keeps the text of the failure and stays null on success.
     */
    private static boolean resolved;
    private static String broken;

    private static Method get;
    private static Method getModels;
    private static Method getModelData;
    private static Method getPlayerData;
    private static Method updatePlayerData;
    private static Method isBoughtBy;
    private static Method sendBought;
    private static Method sendWearings;
    private static Method loadModels;
    private static Method sendModelList;

    /** Класс пакета со списком моделей, {@code "ModelSet"} — его поле. */
    private static Class<?> packetModelSet;
    private static Field modelSetField;

    private static Field fDescription;
    private static Field modelManager;
    private static Field bought;
    private static Field wearing;
    private static Field fId;
    private static Field fName;
    private static Field fPrice;
    private static Field fPermission;
    private static Field fType;

    private Pers() {}

    /**
     * synchronized so that only one thread does the lookups, and any caller entering through here
     * sees the handles set by the thread that did.
     */
    private static synchronized boolean resolve() {
        if (resolved) {
            return broken == null;
        }
        // Set before the lookups: after a failure every later call returns false at once. Handles
        // found before the failing one stay assigned but go unused, because broken is no longer
        // null.
        resolved = true;
        try {
            Class<?> mod = Class.forName("com.denr01.personalize.server.Personalize");
            Class<?> mm = Class.forName("com.denr01.personalize.server.ModelManager");
            Class<?> md = Class.forName("com.denr01.personalize.common.ModelData");
            Class<?> pd = Class.forName("com.denr01.personalize.server.PlayerModelData");

            get = mod.getMethod("get");
            modelManager = mod.getField("modelManager");
            isBoughtBy = mod.getMethod("isBoughtBy", EntityPlayerMP.class, md);
            sendBought = mod.getMethod("SendBought", EntityPlayerMP.class);
            sendWearings = mod.getMethod("SendWearings", pd, EntityPlayerMP.class);
            sendModelList = mod.getMethod("SendModelList", EntityPlayerMP.class);
            loadModels = mm.getMethod("LoadModels");
            packetModelSet = Class.forName("com.denr01.personalize.network.packets.PacketModelSet");
            modelSetField = packetModelSet.getField("ModelSet");

            getModels = mm.getMethod("GetModels");
            getModelData = mm.getMethod("GetModelData", String.class);
            getPlayerData = mm.getMethod("GetPlayerData", EntityPlayerMP.class);
            updatePlayerData = mm.getMethod("UpdatePlayerData", pd, EntityPlayerMP.class);

            bought = pd.getField("Bought");
            wearing = pd.getField("Wearing");

            fId = md.getField("ID");
            fName = md.getField("Name");
            fPrice = md.getField("Price");
            fPermission = md.getField("Permission");
            fType = md.getField("Type");
            fDescription = md.getField("Description");
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            broken = String.valueOf(e);
            FineCosmetics.LOG.warn("FineCosmetics: the server part of Personalization is not the one"
                    + " known (1.0): " + broken);
            return false;
        }
    }

    /** Причина, по которой Personalization не работает с модом, или {@code null}. */
    static String problem() {
        // resolve is called here so that the reason is known even before any other call has used
        // the mod.
        resolve();
        return broken;
    }

    private static Object mod() throws ReflectiveOperationException {
        // get is static, hence the null target. A null instance is turned into an exception so the
        // callers' catch blocks handle it like any other failure.
        Object m = get.invoke(null);
        if (m == null) {
            throw new IllegalStateException("Personalization is not started");
        }
        return m;
    }

    private static Object manager() throws ReflectiveOperationException {
        return modelManager.get(mod());
    }

    private static Model model(Object data) throws ReflectiveOperationException {
        Object type = fType.get(data);
        return new Model(String.valueOf(fId.get(data)), String.valueOf(fName.get(data)),
                type == null ? "" : type.toString(),
                fPermission.get(data) == null ? "" : String.valueOf(fPermission.get(data)),
                fPrice.getInt(data));
    }

    /** Все модели Personalization; при ошибке — то, что успели прочитать. */
    @SuppressWarnings("unchecked")
    static List<Model> models() {
        List<Model> out = new ArrayList<>();
        if (!resolve()) {
            return out;
        }
        try {
            Object all = getModels.invoke(manager());
            // The mod's collection is copied before the loop. A wrong type or a failing element
            // ends the loop, and out keeps the models read before it.
            for (Object d : new ArrayList<>((Collection<Object>) all)) {
                out.add(model(d));
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            FineCosmetics.LOG.warn("FineCosmetics: the models of Personalization not read: " + e);
        }
        return out;
    }

    /** Одна модель по её ID. */
    static Model model(String id) {
        if (!resolve() || id == null) {
            return null;
        }
        try {
            Object d = getModelData.invoke(manager(), id);
            // An unknown ID gives null without a log line; only a failing call is logged.
            return d == null ? null : model(d);
        } catch (ReflectiveOperationException | RuntimeException e) {
            FineCosmetics.LOG.warn("FineCosmetics: model " + id + " of Personalization not read: " + e);
            return null;
        }
    }

    /**
     * Есть ли модель {@code id} у игрока — по {@code isBoughtBy} самого Personalization.
     *
     * @return {@code true}/{@code false}, либо {@code null}, когда модель неизвестна или прочитать
     *         не удалось
     */
    static Boolean owns(EntityPlayerMP p, String id) {
        if (!resolve()) {
            return null;
        }
        try {
            Object m = manager();
            Object d = getModelData.invoke(m, id);
            if (d == null) {
                return null;
            }
            // The answer comes from the mod's own isBoughtBy, so it covers whatever that method
            // counts as owned, not only the Bought set.
            return (Boolean) isBoughtBy.invoke(mod(), p, d);
        } catch (ReflectiveOperationException | RuntimeException e) {
            FineCosmetics.LOG.warn("FineCosmetics: owning of " + id + " by " + p.func_70005_c_()
                    + " not read: " + e);
            return null;
        }
    }

    /**
     * Добавить модель в купленное игроком, сохранить через мод и отправить игроку список купленного.
     *
     * @return текст ошибки или {@code null}, когда записано
     */
    static String grant(EntityPlayerMP p, String id) {
        if (!resolve()) {
            return "Мод Personalization на сервере недоступен.";
        }
        // набор купленного меняется прямо в данных мода
        Set<String> set = null;
        boolean added = false;
        try {
            Object m = manager();
            Object data = getPlayerData.invoke(m, p);
            set = (Set<String>) bought.get(data);
            // added is false when the model was already bought. Then a failed save removes
            // nothing, because the ID was there before this call.
            added = set.add(id);
            updatePlayerData.invoke(m, data, p);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // не сохранилось — убрать добавленное
            if (added) {
                // This keeps the in-memory set matching what was stored when the save throws.
                set.remove(id);
            }
            FineCosmetics.LOG.error("FineCosmetics: model " + id + " NOT given to "
                    + p.func_70005_c_() + ": " + e);
            return "Не удалось выдать модель (ошибка мода Personalization).";
        }
        // The data is already saved at this point, so a failed send is only logged and the grant
        // still reports success.
        try {
            sendBought.invoke(mod(), p);
        } catch (ReflectiveOperationException | RuntimeException e) {
            FineCosmetics.LOG.warn("FineCosmetics: the owned list of " + p.func_70005_c_()
                    + " not sent: " + e);
        }
        return null;
    }

    /**
     * Права моделей, заданные в Personalization (поле {@code Permission}), без пустых.
     *
     * @return {@code ID модели -> право}
     */
    @SuppressWarnings("unchecked")
    static Map<String, String> ownRights() {
        Map<String, String> out = new LinkedHashMap<>();
        if (!resolve()) {
            return out;
        }
        try {
            for (Object d : new ArrayList<>((Collection<Object>) getModels.invoke(manager()))) {
                Object perm = fPermission.get(d);
                // Permissions are trimmed and blank ones skipped. The map keeps the mod's order,
                // and with duplicate IDs the last one wins.
                String p = perm == null ? "" : perm.toString().trim();
                if (!p.isEmpty()) {
                    out.put(String.valueOf(fId.get(d)), p);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            FineCosmetics.LOG.warn("FineCosmetics: rights of the models of Personalization not read: " + e);
        }
        return out;
    }

    /**
     * Выдать модели, на которые у игрока есть право, и забрать выданные так раньше, когда права уже
     * нет. {@code given} — модели, выданные по праву.
     *
     * @return изменилось ли купленное
     */
    static boolean syncRights(EntityPlayerMP p, Map<String, String> nodes, Set<String> given,
            Predicate<String> has) {
        if (!resolve()) {
            return false;
        }
        try {
            Object m = manager();
            Object data = getPlayerData.invoke(m, p);
            Set<String> b = (Set<String>) bought.get(data);
            boolean changed = false;
            // For each model in the right map there are four cases. Right held but not bought: add
            // it and mark it given. Right held and already bought: skip, so a model bought some
            // other way is not recorded as given and will not be taken back later. No right, given
            // earlier: remove it from bought and from given. No right, never given: skip.
            for (Map.Entry<String, String> e : nodes.entrySet()) {
                String id = e.getKey();
                boolean h = has.test(e.getValue());
                if (!h || b.contains(id)) {
                    if (h || !given.contains(id)) {
                        continue;
                    }
                    b.remove(id);
                } else {
                    b.add(id);
                }
                // The net effect is that given gains the ID when it was just added, and loses it
                // when it was just removed.
                given.remove(id);
                if (h) {
                    given.add(id);
                }
                changed = true;
            }
            // The mod saves only when something changed. given is changed in place, and it is the
            // caller's record between calls.
            if (changed) {
                updatePlayerData.invoke(m, data, p);
            }
            return changed;
        } catch (ReflectiveOperationException | RuntimeException e) {
            FineCosmetics.LOG.warn("FineCosmetics: rights of " + p.func_70005_c_()
                    + " not put into the mod: " + e);
            return false;
        }
    }

    /** ID моделей, которые есть у игрока по {@code isBoughtBy} мода. */
    @SuppressWarnings("unchecked")
    static Set<String> owned(EntityPlayerMP p) {
        Set<String> out = new TreeSet<>();
        if (!resolve()) {
            return out;
        }
        try {
            Object mod = mod();
            for (Object d : new ArrayList<>((Collection<Object>) getModels.invoke(manager()))) {
                // Boolean.TRUE.equals treats a null or non-Boolean answer as not owned. The
                // TreeSet returns IDs in sorted order.
                if (Boolean.TRUE.equals(isBoughtBy.invoke(mod, p, d))) {
                    out.add(String.valueOf(fId.get(d)));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            FineCosmetics.LOG.warn("FineCosmetics: owned models of " + p.func_70005_c_()
                    + " not read: " + e);
        }
        return out;
    }

    /** Отправить игроку список купленного ({@code SendBought} мода). */
    static void sendOwned(EntityPlayerMP p) {
        if (!resolve()) {
            return;
        }
        try {
            sendBought.invoke(mod(), p);
        } catch (ReflectiveOperationException | RuntimeException e) {
            FineCosmetics.LOG.warn("FineCosmetics: the owned list of " + p.func_70005_c_()
                    + " not sent: " + e);
        }
    }

    /**
     * Снять надетые модели, которых нет в {@code owned}, сохранить и отправить надетое заново.
     *
     * @return что сняли
     */
    @SuppressWarnings("unchecked")
    static List<String> takeOffNotOwned(EntityPlayerMP p, Set<String> owned) {
        List<String> off = new ArrayList<>();
        if (!resolve()) {
            return off;
        }
        try {
            Object m = manager();
            Object data = getPlayerData.invoke(m, p);
            Set<String> w = (Set<String>) wearing.get(data);
            // The loop walks a copy of the worn set, because it removes from the real set as it
            // goes.
            for (String id : new ArrayList<>(w)) {
                if (!owned.contains(id)) {
                    w.remove(id);
                    off.add(id);
                }
            }
            // Saving and resending what the player wears happen only when at least one model was
            // taken off.
            if (!off.isEmpty()) {
                updatePlayerData.invoke(m, data, p);
                sendWearings.invoke(mod(), data, p);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            FineCosmetics.LOG.warn("FineCosmetics: models of " + p.func_70005_c_()
                    + " not taken off: " + e);
        }
        return off;
    }

    /**
     * Размер JSON пакета списка моделей в байтах, если модели {@code id} на время подсчёта дать
     * название {@code name} и описание {@code desc}.
     *
     * @param id   модель, у которой подменяются название и описание, или {@code null}
     * @param name название на время подсчёта
     * @param desc описание на время подсчёта
     * @return байты или {@code -1}, когда посчитать нельзя
     */
    static int listBytes(String id, String name, String desc) {
        if (!resolve()) {
            return -1;
        }
        // These are declared outside the try so the finally block can put the old values back.
        Object d = null;
        Object oldName = null;
        Object oldDesc = null;
        try {
            Object all = getModels.invoke(manager());
            if (id != null) {
                // The mod's own ModelData object is changed for a moment, so the packet built from
                // all carries the trial name and description. For example, listBytes("crown",
                // longName, "") measures the list as if crown had those values.
                d = getModelData.invoke(manager(), id);
                if (d != null) {
                    oldName = fName.get(d);
                    oldDesc = fDescription.get(d);
                    fName.set(d, name);
                    fDescription.set(d, desc);
                }
            }
            // The packet is built the same way for measuring and gets the mod's full model
            // collection as its ModelSet.
            Object packet = packetModelSet.newInstance();
            modelSetField.set(packet, all);
            String json = new Gson().toJson(packet);
            // считаем байты, а не символы
            return utfBytes(json);
        } catch (ReflectiveOperationException | RuntimeException e) {
            FineCosmetics.LOG.warn("FineCosmetics: the size of the list of models not counted: " + e);
            return -1;
        } finally {
            // The old values are restored only if they were swapped, and this runs even when
            // serialisation throws. If restoring fails, the model keeps the trial values and a
            // warning is logged.
            if (d != null) {
                try {
                    // вернуть модели прежние название и описание
                    fName.set(d, oldName);
                    fDescription.set(d, oldDesc);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    FineCosmetics.LOG.warn("FineCosmetics: model " + id + " left with the counted name: " + e);
                }
            }
        }
    }

    /** Длина строки в модифицированном UTF-8: символ 0 и не-ASCII — 2 или 3 байта. */
    static int utfBytes(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Examples: 'a' counts 1; char 0 counts 2; 'я' (0x44F) counts 2; '€' (0x20AC) counts
            // 3. Each half of a surrogate pair counts 3, so one emoji counts 6.
            n += c >= 1 && c <= 0x7f ? 1 : c <= 0x7ff ? 2 : 3;
        }
        return n;
    }

    /** Наибольший размер списка моделей в байтах для короткой формы мода. */
    static final int LIST_MAX = 65535;

    /** Описание модели, какое она в Personalization знает. */
    static String description(String id) {
        if (!resolve()) {
            return "";
        }
        try {
            // An unknown model or any failure gives "" without a log line.
            Object d = getModelData.invoke(manager(), id);
            Object v = d == null ? null : fDescription.get(d);
            return v == null ? "" : v.toString();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }

    /**
     * Перечитать модели мода.
     *
     * @return текст ошибки или {@code null}
     */
    static String loadModels() {
        if (!resolve()) {
            return "Personalization недоступен";
        }
        try {
            // LoadModels runs on the mod's manager. Callers that need clients updated afterwards
            // have to send the list themselves, e.g. with sendModelListAll.
            loadModels.invoke(manager());
            return null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            FineCosmetics.LOG.warn("FineCosmetics: the models of Personalization not reloaded: " + e);
            return String.valueOf(e);
        }
    }

    /** Разослать список моделей всем игрокам на сервере. */
    static void sendModelListAll() {
        // The server's player list is copied before the loop, and each entry is cast to
        // EntityPlayerMP. A failed send to one player is logged in sendModelList and does not stop
        // the rest.
        for (Object o : new ArrayList<>(MinecraftServer.func_71276_C().func_71203_ab().field_72404_b)) {
            sendModelList((EntityPlayerMP) o);
        }
    }

    /** Отправить игроку список моделей через сам мод. */
    static void sendModelList(EntityPlayerMP p) {
        if (!resolve()) {
            return;
        }
        try {
            sendModelList.invoke(mod(), p);
        } catch (ReflectiveOperationException | RuntimeException e) {
            FineCosmetics.LOG.warn("FineCosmetics: the list of models not sent to "
                    + p.func_70005_c_() + ": " + e);
        }
    }

    /** Описания всех моделей: {@code ID модели -> описание}. */
    @SuppressWarnings("unchecked")
    static Map<String, String> descriptions() {
        Map<String, String> out = new LinkedHashMap<>();
        if (!resolve()) {
            return out;
        }
        try {
            for (Object d : new ArrayList<>((Collection<Object>) getModels.invoke(manager()))) {
                Object v = fDescription.get(d);
                // A null description is stored as "", so every model read gets an entry.
                out.put(String.valueOf(fId.get(d)), v == null ? "" : v.toString());
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            FineCosmetics.LOG.warn("FineCosmetics: descriptions of the models not read: " + e);
        }
        return out;
    }

    /** Прежние цены моделей, снятых с продажи в моде, — чтобы вернуть их потом. */
    private static final Map<String, Integer> PRICE_OF_MOD = new HashMap<>();

    /** Снять с продажи в моде модели из {@code blocked} (цена -1), остальным вернуть прежнюю цену. */
    static void blockModSale(Set<String> blocked) {
        if (!resolve()) {
            return;
        }
        try {
            // A blocked model not already at -1 has its price saved and set to -1. A model already
            // at -1 is not recorded, so it is never restored. A model no longer blocked gets its
            // saved price back only if it is still -1, and is then forgotten either way. Example:
            // price 100 is blocked, saved as 100 and set to -1; on a later call without it, the
            // price is set back to 100.
            for (Object d : new ArrayList<>((Collection<Object>) getModels.invoke(manager()))) {
                String id = String.valueOf(fId.get(d));
                int price = fPrice.getInt(d);
                if (blocked.contains(id)) {
                    if (price != -1) {
                        PRICE_OF_MOD.put(id, price);
                        fPrice.setInt(d, -1);
                    }
                } else if (PRICE_OF_MOD.containsKey(id)) {
                    if (price == -1) {
                        fPrice.setInt(d, PRICE_OF_MOD.get(id));
                    }
                    PRICE_OF_MOD.remove(id);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            FineCosmetics.LOG.warn("FineCosmetics: the sale of hidden models by the mod not blocked: " + e);
        }
    }
}

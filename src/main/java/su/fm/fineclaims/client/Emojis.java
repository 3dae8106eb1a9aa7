/*
 * Reaches an optional emoji mod only through reflection, so this code loads and runs whether or
 * not that mod is present. bind() looks up every needed class, method and field once and caches
 * the outcome; active() adds the mod's own on/off switch, and all(), recent(), find() and text()
 * first check it and fall back to empty lists, null or plain text. all() builds a filtered,
 * de-duplicated emoji list and reuses it until the registry's generation number changes. find()
 * turns a ":name:" tag into a definition object that draw() can render.
 */
package su.fm.fineclaims.client;

import cpw.mods.fml.common.FMLLog;
import cpw.mods.fml.common.Loader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.FontRenderer;

import org.lwjgl.opengl.GL11;

/**
 * Эмодзи из Finemoji через отражение: мода может не быть или он может быть
 * недоступен - тогда теги эмодзи показываются текстом
 */
final class Emojis {

    /**
     * bound is set on the first bind() call whatever the outcome, so a failed lookup is never
     * retried; ok keeps that first result.
     */
    private static boolean bound, ok;
    /**
     * Filled by bind(); the other methods use these handles only after bind() has returned true.
     */
    private static Method enabled, instance, generation, categories, catName, defName, aliases,
            visible, usable, delimiter, head, item, draw, getRecent, settings, find;
    private static Object defaultDelimiter;

    /** Одно эмодзи для выбора: имя, категория и слова поиска */
    static final class Entry {
        final String name, category, words;
        /** Определение из Finemoji; его класса при сборке нет */
        final Object def;

        Entry(String name, String category, String words, Object def) {
            this.name = name;
            this.category = category;
            this.words = words;
            this.def = def;
        }
    }

    /** Собранный список; пересобирается, когда меняется поколение реестра Finemoji */
    private static int listGen = Integer.MIN_VALUE;
    /**
     * The cache starts empty with listGen at Integer.MIN_VALUE, so the first all() call rebuilds
     * unless the registry reports exactly that generation.
     */
    private static List<Entry> list = Collections.emptyList();

    private Emojis() {}

    private static boolean bind() {
        if (bound) return ok;
        bound = true;
        // Without the mod, bind() returns false quietly, with no warning in the log.
        if (!Loader.isModLoaded("finemoji")) return false;
        try {
            ClassLoader cl = Emojis.class.getClassLoader();
            // Passing false to Class.forName finds the classes without running their static
            // initialisers.
            Class<?> state = Class.forName("su.fm.finemoji.network.capability.CapabilityState", false, cl);
            Class<?> registry = Class.forName("su.fm.finemoji.client.registry.EmojiRegistry", false, cl);
            Class<?> definition = Class.forName("su.fm.finemoji.client.registry.EmojiDefinition", false, cl);
            Class<?> category = Class.forName("su.fm.finemoji.client.data.EmojiCategory", false, cl);
            Class<?> delim = Class.forName("su.fm.finemoji.client.data.EmojiDelimiter", false, cl);
            Class<?> renderer = Class.forName("su.fm.finemoji.client.render.EmojiRenderer", false, cl);
            enabled = state.getMethod("isEmojiEnabled");
            instance = registry.getMethod("getInstance");
            generation = registry.getMethod("getGeneration");
            categories = registry.getMethod("getCategories");
            find = registry.getMethod("find", delim, String.class);
            catName = category.getMethod("getName");
            defName = definition.getMethod("getCanonicalName");
            aliases = definition.getMethod("getAliases");
            visible = definition.getMethod("isVisible");
            usable = definition.getMethod("isUsable");
            delimiter = definition.getMethod("getDelimiter");
            head = definition.getMethod("getHead");
            item = definition.getMethod("getItem");
            draw = renderer.getMethod("draw", definition, float.class, float.class, int.class);
            // DEFAULT is a static field, read with a null receiver; all() and find() both compare
            // against or pass this value.
            defaultDelimiter = delim.getField("DEFAULT").get(null);
            // Недавние эмодзи - необязательная часть: без неё всё остальное работает
            try {
                Class<?> ui = Class.forName("su.fm.finemoji.client.gui.ChatEmojiUi", false, cl);
                settings = ui.getMethod("settings");
                getRecent = settings.getReturnType().getMethod("getRecent");
            } catch (ReflectiveOperationException e) {
                // Recent emojis are optional: if that UI class or its methods are missing,
                // settings stays null, recent() returns an empty list, and ok still becomes true.
                settings = null;
            }
            ok = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            FMLLog.warning("[FineClaims] Finemoji not reachable, emoji tags show as text: %s", e);
            ok = false;
        }
        return ok;
    }

    /** Finemoji доступен и эмодзи в нём включены */
    static boolean active() {
        try {
            return bind() && (boolean) enabled.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any failure of the switch call counts as inactive, so callers show tags as text.
            return false;
        }
    }

    static List<Entry> all() {
        if (!active()) return Collections.emptyList();
        try {
            Object reg = instance.invoke(null);
            int gen = (int) generation.invoke(reg);
            // Same generation as the last successful build: the cached list is returned without
            // calling the registry again.
            if (gen == listGen) return list;
            List<Entry> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) categories.invoke(reg)).entrySet()) {
                String cat = String.valueOf(catName.invoke(entry.getKey()));
                for (Object def : (Collection<?>) entry.getValue()) {
                    if (!(boolean) visible.invoke(def) || !(boolean) usable.invoke(def)) continue;
                    // Только с обычным разделителем, без голов и предметов
                    if (!defaultDelimiter.equals(delimiter.invoke(def))) continue;
                    if (head.invoke(def) != null || item.invoke(def) != null) continue;
                    String name = String.valueOf(defName.invoke(def)).toLowerCase(Locale.ROOT);
                    // Names must be 1 to 40 characters from a-z, 0-9, _, + and -. "Smile" becomes
                    // "smile" and passes, while "a b" fails because of the space. If a name
                    // appears in two categories, only the first one found is kept.
                    if (!name.matches("[a-z0-9_+\\-]{1,40}") || !seen.add(name)) continue;
                    StringBuilder words = new StringBuilder(name);
                    Object aliasList = aliases.invoke(def);
                    if (aliasList instanceof Collection) {
                        for (Object word : (Collection<?>) aliasList)
                            words.append(' ').append(String.valueOf(word).toLowerCase(Locale.ROOT));
                    }
                    out.add(new Entry(name, cat, words.toString(), def));
                }
            }
            // The cache is replaced only after a full pass; if an exception is thrown, the old
            // cache and generation remain and the next call rebuilds.
            list = out;
            listGen = gen;
            return list;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Collections.emptyList();
        }
    }

    /** Недавние эмодзи из настроек чата Finemoji, в нижнем регистре */
    static List<String> recent() {
        if (settings == null || !active()) return Collections.emptyList();
        try {
            Object list = getRecent.invoke(settings.invoke(null));
            List<String> out = new ArrayList<>();
            if (list instanceof Collection) {
                for (Object value : (Collection<?>) list)
                    out.add(String.valueOf(value).toLowerCase(Locale.ROOT));
            }
            return out;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Example: ":smile:" looks up "smile" with the default delimiter. The name is passed
     * unchanged, not lower-cased. Returns null for a string that is not a tag, when emojis are
     * inactive, or on any error.
     */
    static Object find(String tag) {
        if (!isEmoji(tag) || !active()) return null;
        try {
            return find.invoke(instance.invoke(null), defaultDelimiter,
                    tag.substring(1, tag.length() - 1));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Нарисовать эмодзи в квадрате size с левым верхним углом в x, y */
    static void draw(Object def, int x, int y, int size) {
        if (def == null) return;
        try {
            GL11.glPushMatrix();
            GL11.glTranslatef(x, y, 0);
            // The definition is drawn at 0,0 after translating and scaling by size/8, so size 16
            // draws at twice the unit size.
            float scale = size / 8F;
            GL11.glScalef(scale, scale, 1);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            draw.invoke(null, def, 0F, 0F, -1);
            // Вернуть цвет для следующего рисования
            GL11.glColor4f(1F, 1F, 1F, 1F);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Skip one draw
        } finally {
            // Popping in finally keeps the matrix stack balanced even when the draw call throws.
            GL11.glPopMatrix();
        }
    }

    /**
     * A tag is a colon, at least one non-colon character, then a colon. ":a:" passes, "::" is too
     * short, and ":a:b:" fails because its first inner colon is at index 2, not 4.
     */
    static boolean isEmoji(String tag) {
        return tag != null && tag.length() >= 3 && tag.charAt(0) == ':'
                && tag.charAt(tag.length() - 1) == ':'
                && tag.indexOf(':', 1) == tag.length() - 1;
    }

    /** Что показать на кнопке: сам тег, если Finemoji активен и тег узкий,
     * иначе имя без двоеточий */
    static String text(FontRenderer font, String tag) {
        if (!isEmoji(tag)) return tag;
        // A tag stays only if emojis are active and its font width is at most 12; otherwise the
        // colons are dropped, so ":smile:" is shown as "smile".
        return active() && font.func_78256_a(tag) <= 12
                ? tag : tag.substring(1, tag.length() - 1);
    }
}

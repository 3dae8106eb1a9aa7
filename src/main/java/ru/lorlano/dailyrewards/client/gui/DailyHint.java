/*
 * Shows a reminder toast that names the key bound to open the rewards screen. The notifications
 * library is reached only through reflection, so this code has no compile-time dependency on it.
 */
package ru.lorlano.dailyrewards.client.gui;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import net.minecraft.client.settings.GameSettings;

import ru.lorlano.dailyrewards.client.key.KeyBindings;

public final class DailyHint {
    private DailyHint() {}

    /**
     * Shows a toast through the optional notifications mod via reflection;
     * does nothing when that mod is absent or incompatible.
     */
    public static void show() {
        try {
            final Class kind = Class.forName("su.fm.finenotifications.Notice$Kind");
            final Class notice = Class.forName("su.fm.finenotifications.Notice");
            final Class<?> toasts = Class.forName("su.fm.finenotifications.client.Toasts");
            final Object sale = kind.getMethod("of", String.class).invoke(null, "S");
            // The key name is looked up from the current binding, so rebinding the key changes the
            // text.
            final String key = GameSettings.func_74298_c(KeyBindings.getStartKey().func_151463_i());
            final String text = "Награда дня ждёт:\nЖми &6" + key;
            Object card;
            try {
                // The five-argument constructor is tried first, with null in both middle string
                // slots.
                final Constructor full = notice.getConstructor(kind, Integer.TYPE, String.class, String.class, String.class);
                card = full.newInstance(sale, 15, null, null, text);
            }
            catch (NoSuchMethodException old) {
                // older notifications API without title/icon arguments
                final Constructor<?> compact = notice.getConstructor(kind, Integer.TYPE, String.class);
                // The compact constructor takes a single text, so the line break is replaced by a
                // space.
                card = compact.newInstance(sale, 15, text.replace("\n", " "));
            }
            // Failures here are also swallowed, after the card has already been built.
            final Method add = toasts.getMethod("add", notice);
            add.invoke(null, card);
        }
        catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {}
    }
}

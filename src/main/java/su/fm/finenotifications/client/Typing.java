/*
 * Tells whether a screen has a focused text box. For each screen class, reflection finds once the
 * fields that could hold text fields, and the result is cached. typing then checks those fields
 * for a focused field, whether held alone, in a collection or in an array. If none is focused it
 * asks NotEnoughItems through its static input focus and control widgets. The NotEnoughItems
 * handles are resolved on first use, and any reflective failure turns that check off for good.
 */
package su.fm.finenotifications.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;

/**
 * Whether the player is typing into a text box on the open screen.
 *
 * <p>Text fields are found by walking the declared fields of the screen class.
 * NotEnoughItems keeps its fields outside the screen, in a static layout manager,
 * so they are read reflectively where present and not referenced directly, which
 * leaves NotEnoughItems optional.</p>
 */
final class Typing {

    /** Fields that may hold text boxes, per screen class, found once. */
    private static final Map<Class<?>, List<Field>> FIELDS =
            new HashMap<Class<?>, List<Field>>();
    /**
     * Resolved NotEnoughItems handles; neiFocused being null means they have not been loaded yet.
     */
    private static Method neiFocused;
    private static Field neiWidgets;
    private static Class<?> neiTextField;
    private static Method neiFieldFocused;
    /**
     * Set after any lookup or call fails; from then on neiTyping returns false without trying.
     */
    private static boolean neiBroken;

    private Typing() {
    }

    /** Test a screen for focused text. */
    static boolean typing(GuiScreen screen) {
        // Walks from the screen class up to, but not including, GuiScreen. It keeps instance
        // fields typed as a text field, any Collection, or a text field array, and skips fields
        // that cannot be made accessible.
        List<Field> fields = FIELDS.computeIfAbsent(screen.getClass(), c -> {
            List<Field> out = new ArrayList<Field>();
            for (Class<?> k = c; k != null && k != GuiScreen.class && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        Class<?> type = field.getType();
                        if (GuiTextField.class.isAssignableFrom(type)
                                || Collection.class.isAssignableFrom(type)
                                || (type.isArray() && GuiTextField.class.isAssignableFrom(type.getComponentType()))) {
                            try {
                                field.setAccessible(true);
                                out.add(field);
                            } catch (RuntimeException ignored) {
                            }
                        }
                    }
                }
            }
            return out;
        });
        // Field values are read fresh on each call; an error reading one field just moves on to
        // the next.
        for (Field f : fields) {
            try {
                Object v = f.get(screen);
                if (v instanceof GuiTextField) {
                    if (((GuiTextField) v).func_146206_l()) {
                        return true;
                    }
                } else if (v instanceof Collection) {
                    // A collection may hold anything; only its text field elements are tested.
                    for (Object o : (Collection<?>) v) {
                        if (o instanceof GuiTextField && ((GuiTextField) o).func_146206_l()) {
                            return true;
                        }
                    }
                } else if (v instanceof Object[]) {
                    for (Object o : (Object[]) v) {
                        if (o instanceof GuiTextField && ((GuiTextField) o).func_146206_l()) {
                            return true;
                        }
                    }
                }
            } catch (IllegalAccessException | RuntimeException ignored) {
            }
        }
        // No focused field was found on the screen itself.
        return neiTyping(screen);
    }

    private static boolean neiTyping(GuiScreen screen) {
        // Only container screens are checked.
        if (neiBroken || !(screen instanceof GuiContainer)) {
            return false;
        }
        try {
            if (neiFocused == null) {
                // Classes are looked up without being initialised; a missing class throws, which
                // marks the check broken.
                Class<?> lm = Class.forName("codechicken.nei.LayoutManager", false, Typing.class.getClassLoader());
                neiFocused = lm.getMethod("getInputFocused");
                neiTextField = Class.forName("codechicken.nei.TextField", false, Typing.class.getClassLoader());
                neiFieldFocused = neiTextField.getMethod("focused");
                neiWidgets = lm.getDeclaredField("controlWidgets");
                neiWidgets.setAccessible(true);
            }
            // Any non-null input focus counts as typing.
            if (neiFocused.invoke(null) != null) {
                return true;
            }
            Object widgets = neiWidgets.get(null);
            if (widgets instanceof Collection) {
                // Iterates over a copy of the widget collection.
                for (Object w : new ArrayList<Object>((Collection<?>) widgets)) {
                    if (neiTextField.isInstance(w) && Boolean.TRUE.equals(neiFieldFocused.invoke(w))) {
                        return true;
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any reflective, runtime or linkage failure disables the check for the rest of the
            // session.
            neiBroken = true;
        }
        return false;
    }
}

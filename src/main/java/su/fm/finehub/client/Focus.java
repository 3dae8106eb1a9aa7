package su.fm.finehub.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.inventory.GuiContainer;

/**
 * Whether a text field of {@code NEI} or {@code BQ} has the focus, so that
 * the keys stay with it. Reflection, without the libraries and under
 * try/catch: once a lookup fails, that mod is not asked again.
 */
final class Focus {

    private static final String BQ_FIELD = "betterquesting.api2.client.gui.controls.PanelTextField";
    /**
     * Keyed by the class of a panel; holds the getChildren method when it returns a Collection.
     */
    private static final Map<Class<?>, Method> CHILDREN = new HashMap<>();

    /**
     * Looked up once, lazily. After a failure the matching broken flag turns the checks off until
     * restart.
     */
    private static Class<?> bqField;
    private static Method bqFocused;
    private static boolean bqBroken;
    private static Method neiFocused;
    private static boolean neiBroken;
    private static Field neiWidgets;
    private static Class<?> neiTextField;
    private static Method neiFieldFocused;

    private Focus() {
    }

    /**
     * BQ nests its {@code PanelTextField}s in a tree of panels. We walk the
     * tree ourselves: only on {@code betterquesting.*} screens, with a limit
     * of visits and of depth, and on a failure we give up for good.
     */
    static boolean bqTyping(GuiScreen screen) {
        if (bqBroken || !screen.getClass().getName().startsWith("betterquesting.")) {
            return false;
        }
        try {
            if (bqField == null) {
                // Loaded without initialising, through this mod's class loader. A missing class
                // throws and disables BQ checks.
                bqField = Class.forName(BQ_FIELD, false, Focus.class.getClassLoader());
                bqFocused = bqField.getMethod("isFocused");
            }
            // One counter is shared by the whole recursion, so the 4000 visits cap the entire
            // walk, not each branch.
            int[] budget = {4000};
            return focusedIn(screen, 0, budget);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            bqBroken = true;
            return false;
        }
    }

    private static boolean focusedIn(Object node, int depth, int[] budget)
            throws ReflectiveOperationException {
        // Decremented before the test: at most 4000 nodes and depth 24.
        if (node == null || depth > 24 || --budget[0] < 0) {
            return false;
        }
        if (bqField.isInstance(node)) {
            return Boolean.TRUE.equals(bqFocused.invoke(node));
        }
        // The getChildren lookup is cached per class, a miss too
        Method m = CHILDREN.computeIfAbsent(node.getClass(), c -> {
            try {
                Method f = c.getMethod("getChildren");
                return Collection.class.isAssignableFrom(f.getReturnType()) ? f : null;
            } catch (NoSuchMethodException e) {
                return null;
            }
        });
        if (m == null) {
            return false;
        }
        Object kids = m.invoke(node);
        if (kids instanceof Collection) {
            for (Object k : (Collection<?>) kids) {
                if (focusedIn(k, depth + 1, budget)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * NEI on container screens: the focused input of its
     * {@code LayoutManager}, or a focused {@code TextField} among its control
     * widgets.
     */
    static boolean neiTyping(GuiScreen screen) {
        if (neiBroken || !(screen instanceof GuiContainer)) {
            return false;
        }
        try {
            // All five members are set together. A failure part way sets neiBroken, so the
            // half-set ones are never used.
            if (neiFocused == null) {
                Class<?> lm = Class.forName("codechicken.nei.LayoutManager", false, Focus.class.getClassLoader());
                neiFocused = lm.getMethod("getInputFocused");
                neiTextField = Class.forName("codechicken.nei.TextField", false, Focus.class.getClassLoader());
                neiFieldFocused = neiTextField.getMethod("focused");
                neiWidgets = lm.getDeclaredField("controlWidgets");
                neiWidgets.setAccessible(true);
            }
            // A static method, hence the null target. Any non-null input means typing.
            if (neiFocused.invoke(null) != null) {
                return true;
            }
            Object widgets = neiWidgets.get(null); // a static field of LayoutManager
            if (widgets instanceof Collection) {
                // Iterates a copy, so a change to NEI's list during the loop cannot throw.
                for (Object w : new ArrayList<>((Collection<?>) widgets)) {
                    if (neiTextField.isInstance(w) && Boolean.TRUE.equals(neiFieldFocused.invoke(w))) {
                        return true;
                    }
                }
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            neiBroken = true;
            return false;
        }
    }
}

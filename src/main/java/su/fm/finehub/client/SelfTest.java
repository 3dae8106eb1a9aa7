package su.fm.finehub.client;

import cpw.mods.fml.common.event.FMLInterModComms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.nbt.NBTTagCompound;

import su.fm.finehub.FineHub;

/**
 * Self test of the hub's registration paths, switched on by the system property
 * finehub.selftest; the results only go to the log.
 */
final class SelfTest {
    /**
     * Read once, when the class loads. Only the property value "true", in any case, turns it on.
     */
    static final boolean ON = Boolean.getBoolean("finehub.selftest");

    private SelfTest() {}

    /** registers a test tab through IMC */
    static void imc() {
        NBTTagCompound tab = new NBTTagCompound();
        tab.func_74778_a("id", "imctest");
        tab.func_74778_a("title", "IMC");
        tab.func_74778_a("icon", "minecraft:emerald");
        tab.func_74768_a("order", 70);
        tab.func_74778_a("command", "/kitmenu");
        tab.func_74778_a("owns", "su.fm.finekits.client.GuiKits");
        // Sent to the hub's own "register" IMC key, the same path other mods take.
        FMLInterModComms.sendMessage("finehub", "register", tab);
    }

    /** registers a test tab with its own screen through the API, found by reflection */
    static void api() {
        Map<String, Object> tab = new HashMap<String, Object>();
        tab.put("id", "basket");
        tab.put("title", "Корзина API");
        tab.put("icon", "minecraft:gold_ingot");
        tab.put("order", 90);
        // Each call builds a new Screen.
        tab.put("screen", (Supplier<GuiScreen>) Screen::new);
        // the screen's rectangle as int[] {x, y, w, h}
        tab.put("bounds", (Function<GuiScreen, int[]>) s -> ((Screen) s).bounds());
        tab.put("badge", (IntSupplier) () -> 3);
        tab.put("tooltip", "вкладка из API");
        try {
            // Reached by reflection, so this class does not link against the API. A missing class
            // or a throwing register is logged, not rethrown.
            Object ok =
                    Class.forName("su.fm.finehub.api.FineHubApi").getMethod("register", Map.class)
                            .invoke(null, tab);
            FineHub.LOG.info("FineHub self test: API register returned " + ok);
        } catch (ReflectiveOperationException | LinkageError e) {
            FineHub.LOG.warn("FineHub self test: API register failed", e);
        }
    }

    /** a plain test window with two text fields, the screen of the API test tab */
    public static final class Screen extends GuiScreen {
        private GuiTextField field;
        /** the second text field */
        private final List<GuiTextField> listed = new ArrayList<GuiTextField>();

        /** the rectangle the window is drawn in, also handed to the hub */
        int[] bounds() {
            // Centered 220 by 100. On a 480 by 270 screen it starts at x 130, y 85.
            return new int[] {field_146294_l / 2 - 110, field_146295_m / 2 - 50, 220, 100};
        }

        @Override
        public void func_73866_w_() {
            int[] b = bounds();
            // Two 95-wide fields side by side: x+10 to x+105 and x+115 to x+210, leaving 10 on
            // each edge.
            field = new GuiTextField(field_146289_q, b[0] + 10, b[1] + 64, 95, 14);
            // Cleared so the list holds exactly one field however often this runs.
            listed.clear();
            listed.add(new GuiTextField(field_146289_q, b[0] + 115, b[1] + 64, 95, 14));
        }

        @Override
        public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
            func_146276_q_();
            int[] b = bounds();
            Draw.rect(b[0], b[1], b[2], b[3], 0xF0202A20);
            Draw.outline(b[0], b[1], b[2], b[3], 0xFF60A060);
            func_73732_a(field_146289_q, "Окно мода из API", field_146294_l / 2, b[1] + 30, 0xFFE0FFE0);
            field.func_146194_f();
            listed.get(0).func_146194_f();
            // Both texts joined by '|', refreshed on every draw.
            typed = field.func_146179_b() + "|" + listed.get(0).func_146179_b();
            super.func_73863_a(mouseX, mouseY, partialTicks);
        }

        @Override
        protected void func_73864_a(int x, int y, int button) {
            super.func_73864_a(x, y, button);
            field.func_146192_a(x, y, button);
            listed.get(0).func_146192_a(x, y, button);
        }

        @Override
        protected void func_73869_a(char c, int key) {
            // a focused field takes the key; otherwise the screen handles it
            if (field.func_146206_l()) field.func_146201_a(c, key);
            else if (listed.get(0).func_146206_l()) listed.get(0).func_146201_a(c, key);
            else super.func_73869_a(c, key);
        }

        @Override
        public boolean func_73868_f() {
            return false;
        }

        /**
         * Volatile so it can be read from another thread without locking.
         */
        static volatile String typed = "";
    }
}

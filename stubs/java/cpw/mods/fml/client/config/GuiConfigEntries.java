// Stand-in for FML's GuiConfigEntries: one entry per config element (a toggle, a value to cycle, a text field,
// a category that opens its own screen, a list shown as it is), drawn in rows that the wheel scrolls.
package cpw.mods.fml.client.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiListExtended;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.util.StatCollector;

public class GuiConfigEntries extends GuiListExtended {
    public final GuiConfig owningScreen;
    public final Minecraft mc;
    public List<IConfigEntry> listEntries = new ArrayList<IConfigEntry>();
    public final int top, bottom, slotHeight = 20, labelX, controlX, controlWidth = 140;
    private int scrolled;

    public GuiConfigEntries(GuiConfig parent, Minecraft mc) {
        this.owningScreen = parent;
        this.mc = mc;
        top = parent.titleLine2 != null ? 33 : 23;
        bottom = parent.field_146295_m - 32;
        labelX = parent.field_146294_l / 2 - 150;
        controlX = parent.field_146294_l / 2 + 10;
        for (IConfigElement e : parent.configElements) {
            // The entry is picked by these tests alone, whereas FML picks by type, has its own
            // integer and double entries, and lets an element name its own entry class.
            if (!e.isProperty()) listEntries.add(new CategoryEntry(this, e));
            else if (e.isList()) listEntries.add(new ArrayEntry(this, e));
            else if (e.getType() == ConfigGuiType.BOOLEAN) listEntries.add(new BooleanEntry(this, e));
            else if (e.getValidValues() != null && e.getValidValues().length > 0) listEntries.add(new CycleValueEntry(this, e));
            else listEntries.add(new StringEntry(this, e));
        }
    }

    public boolean hasChangedEntry() {
        for (IConfigEntry e : listEntries) if (e.isChanged()) return true;
        return false;
    }

    /** Saves every changed entry; true when one of them needs a restart of the game (none here). */
    public boolean saveConfigElements() {
        for (IConfigEntry e : listEntries) if (e.isChanged()) e.saveConfigElement();
        // FML takes this result from each saved element's requiresMcRestart flag.
        return false;
    }

    private int rowY(int index) { return top + index * slotHeight - scrolled; }

    private boolean shown(int y) { return y >= top && y + slotHeight <= bottom; }

    public void scroll(int wheel) {
        int max = Math.max(0, listEntries.size() * slotHeight - (bottom - top));
        scrolled = Math.max(0, Math.min(max, scrolled - Integer.signum(wheel) * slotHeight));
    }

    public void drawScreen(int mouseX, int mouseY) {
        for (int i = 0; i < listEntries.size(); i++) {
            int y = rowY(i);
            if (shown(y)) ((ListEntryBase) listEntries.get(i)).draw(y, mouseX, mouseY);
        }
    }

    public void mouseClicked(int x, int y, int button) {
        for (int i = 0; i < listEntries.size(); i++) {
            ListEntryBase e = (ListEntryBase) listEntries.get(i);
            int ry = rowY(i);
            // A row counts as hit only when it is fully shown and the click falls inside its
            // control column.
            boolean hit = shown(ry) && x >= controlX && x < controlX + controlWidth && y >= ry && y < ry + 18;
            e.mousePressed(hit, x, y, button);
        }
    }

    public void keyTyped(char c, int key) {
        for (IConfigEntry e : listEntries) ((ListEntryBase) e).keyTyped(c, key);
    }

    public interface IConfigEntry<T> extends GuiListExtended.IGuiListEntry {
        IConfigElement getConfigElement();

        T getCurrentValue();

        boolean isChanged();

        boolean saveConfigElement();
    }

    public abstract static class ListEntryBase implements IConfigEntry<Object> {
        protected final GuiConfigEntries owningEntryList;
        protected final IConfigElement configElement;
        protected final String name;

        ListEntryBase(GuiConfigEntries list, IConfigElement element) {
            owningEntryList = list;
            configElement = element;
            String key = element.getLanguageKey();
            name = key == null ? element.getName() : StatCollector.func_74838_a(key);
        }

        public IConfigElement getConfigElement() { return configElement; }

        void draw(int y, int mouseX, int mouseY) {
            owningEntryList.mc.field_71466_p.func_78261_a(name, owningEntryList.labelX, y + 5, isChanged() ? 0xFFFF55 : 0xFFFFFF);
        }

        void mousePressed(boolean hit, int x, int y, int button) {
        }

        void keyTyped(char c, int key) {
        }

        public boolean isChanged() { return false; }

        public boolean saveConfigElement() { return false; }
    }

    /** An entry whose control is a button showing its value. */
    public abstract static class ButtonEntry extends ListEntryBase {
        protected final GuiButton btnValue;

        ButtonEntry(GuiConfigEntries list, IConfigElement element) {
            super(list, element);
            btnValue = new GuiButton(0, list.controlX, 0, list.controlWidth, 18, "");
        }

        abstract String text();

        void pressed() {
        }

        void draw(int y, int mouseX, int mouseY) {
            super.draw(y, mouseX, mouseY);
            btnValue.field_146128_h = owningEntryList.controlX;
            btnValue.field_146129_i = y;
            btnValue.field_146126_j = text();
            btnValue.func_146112_a(owningEntryList.mc, mouseX, mouseY);
        }

        void mousePressed(boolean hit, int x, int y, int button) {
            if (hit && button == 0) {
                btnValue.func_146113_a(owningEntryList.mc.func_147118_V());
                pressed();
            }
        }
    }

    public static class BooleanEntry extends ButtonEntry {
        private boolean value;

        BooleanEntry(GuiConfigEntries list, IConfigElement element) {
            super(list, element);
            value = Boolean.TRUE.equals(element.get());
        }

        String text() { return String.valueOf(value); }

        void pressed() { value = !value; }

        public Object getCurrentValue() { return value; }

        /**
         * The entry counts as changed when the toggled value differs from the element's current
         * value read as a strict Boolean.TRUE.
         */
        public boolean isChanged() { return value != Boolean.TRUE.equals(configElement.get()); }

        public boolean saveConfigElement() {
            configElement.set(value);
            return false;
        }
    }

    public static class CycleValueEntry extends ButtonEntry {
        private int index;

        CycleValueEntry(GuiConfigEntries list, IConfigElement element) {
            super(list, element);
            index = Math.max(0, Arrays.asList(element.getValidValues()).indexOf(String.valueOf(element.get())));
        }

        String text() { return configElement.getValidValues()[index]; }

        void pressed() { index = (index + 1) % configElement.getValidValues().length; }

        public Object getCurrentValue() { return text(); }

        public boolean isChanged() { return !text().equals(String.valueOf(configElement.get())); }

        public boolean saveConfigElement() {
            configElement.set(text());
            return false;
        }
    }

    /** A category: its button opens a screen of its own entries. */
    public static class CategoryEntry extends ButtonEntry {
        CategoryEntry(GuiConfigEntries list, IConfigElement element) { super(list, element); }

        String text() { return name; }

        void pressed() {
            GuiConfig owner = owningEntryList.owningScreen;
            // A new child screen is built on every press here, whereas FML's category entry builds
            // its child screen once and reuses it.
            owningEntryList.mc.func_147108_a(new GuiConfig(owner, configElement.getChildElements(), owner.modID, owner.configID,
                    owner.allRequireWorldRestart, owner.allRequireMcRestart, owner.title, name));
        }

        void draw(int y, int mouseX, int mouseY) {
            btnValue.field_146128_h = owningEntryList.labelX;
            btnValue.field_146120_f = owningEntryList.controlX + owningEntryList.controlWidth - owningEntryList.labelX;
            btnValue.field_146129_i = y;
            btnValue.field_146126_j = text();
            btnValue.func_146112_a(owningEntryList.mc, mouseX, mouseY);
        }

        void mousePressed(boolean hit, int x, int y, int button) {
            if (button == 0 && btnValue.func_146116_c(owningEntryList.mc, x, y)) {
                btnValue.func_146113_a(owningEntryList.mc.func_147118_V());
                pressed();
            }
        }

        public Object getCurrentValue() { return ""; }
    }

    /** A list value, shown as it is; it is edited in the file. */
    public static class ArrayEntry extends ButtonEntry {
        /**
         * Its button does nothing here, whereas FML's opens a screen to edit the list.
         */
        ArrayEntry(GuiConfigEntries list, IConfigElement element) { super(list, element); }

        String text() { return Arrays.toString(configElement.getList()); }

        public Object getCurrentValue() { return configElement.getList(); }
    }

    /** A text, whole or decimal number typed into a field. */
    public static class StringEntry extends ListEntryBase {
        protected final GuiTextField textFieldValue;

        StringEntry(GuiConfigEntries list, IConfigElement element) {
            super(list, element);
            textFieldValue = new GuiTextField(list.mc.field_71466_p, list.controlX, 0, list.controlWidth, 16);
            textFieldValue.func_146203_f(10000);
            textFieldValue.func_146180_a(String.valueOf(element.get()));
        }

        void draw(int y, int mouseX, int mouseY) {
            super.draw(y, mouseX, mouseY);
            textFieldValue.field_146209_f = owningEntryList.controlX;
            textFieldValue.field_146210_g = y + 1;
            textFieldValue.func_146194_f();
        }

        void mousePressed(boolean hit, int x, int y, int button) { textFieldValue.func_146195_b(hit); }

        void keyTyped(char c, int key) { textFieldValue.func_146201_a(c, key); }

        public Object getCurrentValue() { return textFieldValue.func_146179_b(); }

        private boolean valid() {
            try {
                if (configElement.getType() == ConfigGuiType.INTEGER) Integer.parseInt(textFieldValue.func_146179_b().trim());
                if (configElement.getType() == ConfigGuiType.DOUBLE) Double.parseDouble(textFieldValue.func_146179_b().trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        /**
         * A number that does not parse counts as unchanged here, whereas FML's integer and double
         * entries reject non-digit keys and check the element's min and max.
         */
        public boolean isChanged() { return valid() && !textFieldValue.func_146179_b().equals(String.valueOf(configElement.get())); }

        public boolean saveConfigElement() {
            configElement.set(textFieldValue.func_146179_b().trim());
            return false;
        }
    }
}

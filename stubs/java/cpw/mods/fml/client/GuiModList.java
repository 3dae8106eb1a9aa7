// Stand-in for FML's mod list: the loaded mods in a list, the selected mod's details, and its Config button,
// which opens the config screen of the mod's guiFactory.
package cpw.mods.fml.client;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.ModContainer;
import cpw.mods.fml.common.Loader;
import java.util.ArrayList;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.Tessellator;
import org.apache.logging.log4j.LogManager;
import org.lwjgl.input.Mouse;

public class GuiModList extends GuiScreen {
    private GuiScreen mainMenu;
    private GuiSlotModList modList;
    private ModContainer selectedMod;
    private int listWidth;
    private ArrayList<ModContainer> mods;
    private GuiButton configModButton;
    private GuiButton disableModButton;

    public GuiModList(GuiScreen mainMenu) {
        this.mainMenu = mainMenu;
        this.mods = new ArrayList<ModContainer>(Loader.instance().getModList());
    }

    public void func_73866_w_() {
        for (ModContainer mod : mods) listWidth = Math.max(listWidth, field_146289_q.func_78256_a(mod.getName()) + 10);
        listWidth = Math.min(listWidth, 150);
        field_146292_n.add(new GuiButton(6, field_146294_l / 2 - 75, field_146295_m - 38, "Done"));
        configModButton = new GuiButton(20, 10, field_146295_m - 38, listWidth, 20, "Config");
        disableModButton = new GuiButton(21, 10, field_146295_m - 60, listWidth, 20, "Disable");
        field_146292_n.add(configModButton);
        field_146292_n.add(disableModButton);
        modList = new GuiSlotModList(this, mods, listWidth);
    }

    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 6) {
            field_146297_k.func_147108_a(mainMenu);
        } else if (button.field_146127_k == 20 && selectedMod != null) {
            try {
                IModGuiFactory factory = guiFactory(selectedMod);
                field_146297_k.func_147108_a(factory.mainConfigGuiClass().getConstructor(GuiScreen.class).newInstance(this));
            } catch (Exception e) {
                LogManager.getLogger("FML").error("There was a critical issue trying to build the config GUI for " + selectedMod.getModId(), e);
            }
        }
    }

    /** The mod's guiFactory as its @Mod names it, or null. */
    private IModGuiFactory guiFactory(ModContainer mod) throws ReflectiveOperationException {
        // Each call builds and initializes a new factory by reflection, so this happens on every
        // frame and every Config press; FML instead asks FMLClientHandler for the factory it made
        // once at load.
        Mod ann = mod.getMod() == null ? null : mod.getMod().getClass().getAnnotation(Mod.class);
        if (ann == null || ann.guiFactory().isEmpty()) return null;
        IModGuiFactory factory = (IModGuiFactory) Class.forName(ann.guiFactory()).getDeclaredConstructor().newInstance();
        factory.initialize(field_146297_k);
        return factory;
    }

    protected void func_73864_a(int x, int y, int button) {
        super.func_73864_a(x, y, button);
        // Clicks are passed to the list here, whereas FML's scrolling list polls the mouse itself
        // while drawing.
        if (button == 0) modList.click(x, y);
    }

    public void func_146274_d() {
        super.func_146274_d();
        if (Mouse.getEventDWheel() != 0) modList.scroll(Mouse.getEventDWheel());
    }

    public void func_73863_a(int mouseX, int mouseY, float partial) {
        modList.drawScreen(mouseX, mouseY, partial);
        func_73732_a(field_146289_q, "Mod List", field_146294_l / 2, 16, 0xFFFFFF);
        configModButton.field_146125_m = disableModButton.field_146125_m = selectedMod != null;
        disableModButton.field_146124_l = false;
        if (selectedMod != null) {
            int offset = listWidth + 20;
            try {
                IModGuiFactory factory = guiFactory(selectedMod);
                configModButton.field_146124_l = factory != null && factory.mainConfigGuiClass() != null;
            } catch (ReflectiveOperationException e) {
                configModButton.field_146124_l = false;
            }
            // Only the name, version and id are drawn here, whereas FML's details panel also shows
            // the mod's logo, authors and description.
            field_146289_q.func_78261_a(selectedMod.getName(), offset, 35, 0xFFFFFF);
            field_146289_q.func_78261_a("Version: " + selectedMod.getVersion(), offset, 45, 0xDDDDDD);
            field_146289_q.func_78261_a("Mod ID: '" + selectedMod.getModId() + "'", offset, 55, 0xDDDDDD);
        }
        super.func_73863_a(mouseX, mouseY, partial);
    }

    void selectModIndex(int index) {
        selectedMod = index >= 0 && index < mods.size() ? mods.get(index) : null;
    }

    /** The list of mods on the left. */
    static class GuiSlotModList extends GuiScrollingList {
        private final GuiModList parent;
        private final ArrayList<ModContainer> mods;

        GuiSlotModList(GuiModList parent, ArrayList<ModContainer> mods, int listWidth) {
            super(parent.field_146297_k, listWidth, parent.field_146295_m, 32, parent.field_146295_m - 66 + 4, 10, 35);
            this.parent = parent;
            this.mods = mods;
        }

        protected int getSize() { return mods.size(); }

        protected void elementClicked(int index, boolean doubleClick) { parent.selectModIndex(index); }

        protected void drawSlot(int index, int right, int top, int height, Tessellator tess) {
            ModContainer mod = mods.get(index);
            parent.field_146289_q.func_78276_b(mod.getName(), left + 3, top + 2, 0xFFFFFF);
            parent.field_146289_q.func_78276_b(mod.getVersion(), left + 3, top + 12, 0xCCCCCC);
        }
    }
}

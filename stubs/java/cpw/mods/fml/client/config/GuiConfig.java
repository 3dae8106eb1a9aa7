// Stand-in for FML's GuiConfig: a mod's config elements as a list of entries; Done saves the changed entries
// into their config and posts OnConfigChangedEvent on the FML bus, then shows the parent screen again.
package cpw.mods.fml.client.config;

import cpw.mods.fml.client.event.ConfigChangedEvent;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Loader;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class GuiConfig extends GuiScreen {
    public final GuiScreen parentScreen;
    public String title;
    public String titleLine2;
    public final List<IConfigElement> configElements;
    public GuiConfigEntries entryList;
    public final String modID;
    public final String configID;
    public final boolean isWorldRunning;
    public final boolean allRequireWorldRestart;
    public final boolean allRequireMcRestart;

    public GuiConfig(GuiScreen parentScreen, List<IConfigElement> configElements, String modID, boolean allRequireWorldRestart,
            boolean allRequireMcRestart, String title) {
        this(parentScreen, configElements, modID, null, allRequireWorldRestart, allRequireMcRestart, title, null);
    }

    public GuiConfig(GuiScreen parentScreen, List<IConfigElement> configElements, String modID, String configID,
            boolean allRequireWorldRestart, boolean allRequireMcRestart, String title, String titleLine2) {
        this.parentScreen = parentScreen;
        this.configElements = configElements;
        this.modID = modID;
        this.configID = configID;
        this.allRequireWorldRestart = allRequireWorldRestart;
        this.allRequireMcRestart = allRequireMcRestart;
        this.title = title;
        this.titleLine2 = titleLine2;
        this.isWorldRunning = Minecraft.func_71410_x().field_71441_e != null;
    }

    /** The path with the game folder shown as /.minecraft. */
    public static String getAbridgedConfigPath(String path) {
        String game = Minecraft.func_71410_x().field_71412_D.getAbsolutePath().replace('\\', '/');
        return path.replace('\\', '/').replace(game, "/.minecraft");
    }

    public void func_73866_w_() {
        if (entryList == null) entryList = new GuiConfigEntries(this, field_146297_k);
        // There is only a Done button here, whereas FML's screen also has buttons to undo changes
        // and to reset to defaults.
        field_146292_n.add(new GuiButton(2000, field_146294_l / 2 - 100, field_146295_m - 29, "Done"));
    }

    protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k != 2000) return;
        // Done posts only OnConfigChangedEvent here, whereas FML also posts PostConfigChangedEvent
        // unless the first event was denied, and shows a restart message when one is needed.
        if (entryList.hasChangedEntry()) {
            boolean requiresMcRestart = entryList.saveConfigElements();
            if (Loader.isModLoaded(modID))
                FMLCommonHandler.instance().bus().post(new ConfigChangedEvent.OnConfigChangedEvent(modID, configID, isWorldRunning, requiresMcRestart));
        }
        field_146297_k.func_147108_a(parentScreen);
    }

    protected void func_73864_a(int x, int y, int button) {
        super.func_73864_a(x, y, button);
        if (field_146297_k.field_71462_r == this) entryList.mouseClicked(x, y, button);
    }

    protected void func_73869_a(char c, int key) {
        if (key == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parentScreen);
        else entryList.keyTyped(c, key);
    }

    public void func_146274_d() {
        super.func_146274_d();
        if (Mouse.getEventDWheel() != 0) entryList.scroll(Mouse.getEventDWheel());
    }

    public void func_73863_a(int mouseX, int mouseY, float partial) {
        entryList.drawScreen(mouseX, mouseY);
        func_73732_a(field_146289_q, title, field_146294_l / 2, 8, 0xFFFFFF);
        if (titleLine2 != null) func_73732_a(field_146289_q, titleLine2, field_146294_l / 2, 18, 0xFFFFFF);
        super.func_73863_a(mouseX, mouseY, partial);
    }
}

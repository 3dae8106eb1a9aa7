/*
 * Gives the mods list its config button. mainConfigGuiClass hands back Screen, whose constructor
 * builds a GuiConfig over elements taken from Config.cfg and titles it with the abridged path of
 * Config.file(). The general options appear flat, hud as one nested category, and tabs is left
 * out. No runtime option categories are offered.
 */
package su.fm.finehub.client;

import cpw.mods.fml.client.IModGuiFactory;
import cpw.mods.fml.client.config.GuiConfig;
import cpw.mods.fml.client.config.IConfigElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.common.config.ConfigElement;

/**
 * The config screen of the mods list: the general options and the hud
 * category, built by Forge from the config.
 */
public final class ConfigGuiFactory implements IModGuiFactory {

    public static final class Screen extends GuiConfig {

        public Screen(GuiScreen parent) {
            // String.valueOf turns a null file into the text "null" instead of throwing.
            super(parent, elements(), "finehub", false, false, GuiConfig.getAbridgedConfigPath(String.valueOf(Config.file())));
        }

        private static List<IConfigElement> elements() {
            List<IConfigElement> list = new ArrayList<IConfigElement>();
            // If Config.load failed, cfg is null and the screen opens with no entries instead of
            // throwing.
            if (Config.cfg != null) {
                // The general options directly
                list.addAll(new ConfigElement(Config.cfg.getCategory("general")).getChildElements());
                // The hint on the screen: one category
                list.add(new ConfigElement(Config.cfg.getCategory("hud")));
            }
            return list;
        }
    }

    @Override
    public void initialize(Minecraft mc) {
    }

    @Override
    public Class<? extends GuiScreen> mainConfigGuiClass() {
        // Screen keeps a public constructor that takes the parent screen, which is how the mods
        // list builds it.
        return Screen.class;
    }

    @Override
    public Set<IModGuiFactory.RuntimeOptionCategoryElement> runtimeGuiCategories() {
        return null;
    }

    @Override
    public IModGuiFactory.RuntimeOptionGuiHandler getHandlerFor(
            IModGuiFactory.RuntimeOptionCategoryElement element) {
        return null;
    }
}

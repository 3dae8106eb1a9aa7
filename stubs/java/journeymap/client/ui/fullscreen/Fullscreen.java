// Stand-in for JourneyMap's full map: the player's surroundings at one pixel a block, the layers that Navigator
// draws on it, and a button per layer button.
package journeymap.client.ui.fullscreen;

import com.gtnewhorizons.navigator.api.NavigatorApi;
import com.gtnewhorizons.navigator.api.model.SupportedMods;
import com.gtnewhorizons.navigator.api.model.buttons.ButtonManager;
import com.gtnewhorizons.navigator.api.model.layers.LayerManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

public class Fullscreen extends GuiScreen {
    private final List<ButtonManager> layerButtons = new ArrayList<>();

    @Override
    public void func_73866_w_() {
        layerButtons.clear();
        for (LayerManager m : NavigatorApi.layerManagers) {
            if (layerButtons.contains(m.buttonManager)) continue;
            // The icon is bound as the map would draw it.
            field_146297_k.func_110434_K().func_110577_a(m.buttonManager.getIcon(SupportedMods.JourneyMap, "default"));
            field_146292_n.add(new GuiButton(layerButtons.size(), 2, 2 + 22 * layerButtons.size(), 80, 20,
                    m.buttonManager.getButtonText()));
            layerButtons.add(m.buttonManager);
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        layerButtons.get(button.field_146127_k).toggle();
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        List<String> tooltip = new ArrayList<>();
        double px = field_146297_k.field_71439_g.field_70165_t, pz = field_146297_k.field_71439_g.field_70161_v;
        for (LayerManager m : NavigatorApi.layerManagers) {
            if (!m.isLayerActive()) continue;
            m.draw(SupportedMods.JourneyMap, false, px, pz, 0, 0, field_146294_l, field_146295_m, 1.0, mouseX, mouseY,
                    field_146297_k.field_71439_g.field_71093_bK, tooltip);
        }
        super.func_73863_a(mouseX, mouseY, partialTicks);
        if (!tooltip.isEmpty()) drawHoveringText(tooltip, mouseX, mouseY, field_146289_q);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }
}

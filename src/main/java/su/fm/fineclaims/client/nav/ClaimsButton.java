/*
 * Supplies the one map button that both the claims and party layers pass to their base
 * constructor, giving its icon texture and label text.
 */
package su.fm.fineclaims.client.nav;

import com.gtnewhorizons.navigator.api.model.SupportedMods;
import com.gtnewhorizons.navigator.api.model.buttons.ButtonManager;

import net.minecraft.util.ResourceLocation;

// Map button shared by the claims and party layers.
public final class ClaimsButton extends ButtonManager {

    /**
     * Shared singleton; with the private constructor, both layers get this same instance.
     */
    public static final ClaimsButton INSTANCE = new ClaimsButton();

    private ClaimsButton() {}

    @Override
    public ResourceLocation getIcon(SupportedMods mod, String theme) {
        return new ResourceLocation("fineclaims", "textures/icon/claims.png");
    }

    @Override
    public String getButtonText() {
        return "Приваты";
    }
}

// Stand-in for Navigator's ButtonManager: a layer button of the full map, with its icon, text and toggle.
package com.gtnewhorizons.navigator.api.model.buttons;

import com.gtnewhorizons.navigator.api.model.SupportedMods;

import java.util.function.Consumer;

import net.minecraft.util.ResourceLocation;

public abstract class ButtonManager {
    private boolean active;
    private Consumer<Boolean> notify;

    public abstract ResourceLocation getIcon(SupportedMods mod, String theme);

    public abstract String getButtonText();

    public void setLayerNotify(Consumer<Boolean> notify) {
        this.notify = notify;
    }

    public void activate() {
        active = true;
    }

    /** A click on the button: flips it and tells the layer. */
    public void toggle() {
        active = !active;
        if (notify != null) notify.accept(active);
    }
}

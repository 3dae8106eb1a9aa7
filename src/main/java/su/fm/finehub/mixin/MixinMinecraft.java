/*
 * Redirects two calls in the game loop. The shown screen's own pause answer is passed through
 * Hub.pauses, and the loop uses what Hub returns. The in-world key poll is passed to RequestCards
 * when finenotifications is loaded; Hub is not asked about those keys.
 */
package su.fm.finehub.mixin;

import cpw.mods.fml.common.Loader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import su.fm.finehub.client.Hub;
import su.fm.finenotifications.client.RequestCards;

/**
 * The game loop asks the shown screen whether it pauses the game; the
 * answer goes through {@link Hub#pauses}, so a tab screen pauses once it has
 * been shown for a while. The keys of its in-world loop go first to the
 * request cards, as {@link MixinGuiScreen} does for the screens' loop.
 */
@Mixin(value = Minecraft.class, remap = false)
public abstract class MixinMinecraft {

    @Redirect(method = "func_71411_J", remap = false,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiScreen;func_73868_f()Z", remap = false))
    private boolean finehub$pauses(GuiScreen screen) {
        // The screen's own answer is computed first and handed in, so Hub can keep it or replace
        // it.
        return Hub.pauses(screen, screen.func_73868_f());
    }

    @Redirect(method = "func_71407_l", remap = false,
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/input/Keyboard;next()Z", remap = false))
    private boolean finehub$keyNext() {
        boolean has = Keyboard.next();
        // No screen is passed for this in-world poll, so RequestCards receives null.
        if (Loader.isModLoaded("finenotifications")) has = RequestCards.keyNext(null, has);
        return has;
    }
}

/*
 * Redirects the Mouse.next and Keyboard.next calls inside the screen's input handler. Each real
 * poll is first passed to Hub and then, when finenotifications is loaded, to RequestCards. Each
 * hook gets the screen and whether an event is waiting, and its answer is what the loop sees.
 */
package su.fm.finehub.mixin;

import cpw.mods.fml.common.Loader;

import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import su.fm.finehub.client.Hub;
import su.fm.finenotifications.client.RequestCards;

/**
 * Lets the tab rail take its mouse and keyboard events before the screen:
 * each {@code next()} of {@code handleInput}'s two loops first goes through
 * {@link Hub}, which skips the events it took.
 */
@Mixin(value = GuiScreen.class, remap = false)
public abstract class MixinGuiScreen {

    @Redirect(method = "func_146269_k", remap = false,
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/input/Mouse;next()Z", remap = false))
    private boolean finehub$mouseNext() {
        GuiScreen screen = (GuiScreen) (Object) this;
        // The real poll runs first, so the queue is read here once and the hooks only change the
        // answer the loop gets.
        boolean has = Mouse.next();
        has = Hub.mouseNext(screen, has);
        // The check keeps RequestCards from being called when finenotifications is absent, since
        // its class would not be there.
        if (Loader.isModLoaded("finenotifications")) has = RequestCards.mouseNext(screen, has);
        return has;
    }

    @Redirect(method = "func_146269_k", remap = false,
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/input/Keyboard;next()Z", remap = false))
    private boolean finehub$keyNext() {
        GuiScreen screen = (GuiScreen) (Object) this;
        boolean has = Keyboard.next();
        // The order is fixed: Hub's answer is what RequestCards receives.
        has = Hub.keyNext(screen, has);
        if (Loader.isModLoaded("finenotifications")) has = RequestCards.keyNext(screen, has);
        return has;
    }
}

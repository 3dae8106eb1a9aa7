/*
 * Creates and registers the reward-screen key, default N, with a localized name and category.
 * Pressing it opens the rewards screen when no other screen is shown.
 */
package ru.lorlano.dailyrewards.client.key;

import cpw.mods.fml.client.registry.ClientRegistry;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.InputEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.util.StatCollector;

import org.lwjgl.input.Keyboard;

import ru.lorlano.dailyrewards.client.ClientDaily;

public class KeyBindings extends ClientRegistry {
    /**
     * Assigned only by the constructor, so getStartKey returns null until an instance has been
     * created.
     */
    private static KeyBinding startButton;

    public KeyBindings() {
        String title = StatCollector.func_74838_a("dailyrewards.button.title");
        String desc = StatCollector.func_74838_a("dailyrewards.button.get_reward.desc");
        startButton = new KeyBinding(desc, Keyboard.KEY_N, title);

        ClientRegistry.registerKeyBinding(startButton);
    }

    @SubscribeEvent
    public void onKeyInput(InputEvent.KeyInputEvent event) {
        // Requiring that no screen is showing keeps the key from opening the rewards screen while
        // another screen is active.
        if (getStartKey().func_151468_f() && Minecraft.func_71410_x().field_71462_r == null) {
            ClientDaily.open();
        }
    }

    public static KeyBinding getStartKey() {
        return startButton;
    }

    public static String getButtonNameByIndex(int index) {
        // Returns the LWJGL name for a raw key code.
        return Keyboard.getKeyName(index);
    }
}

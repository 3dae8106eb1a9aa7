/*
 * Opens the shop screen either at once over a given parent, or deferred: open() only sets a flag,
 * and the next ShopClient tick shows a GuiShop with no parent, but only if field_71439_g is set;
 * otherwise that request is dropped.
 */
package su.fm.fineshop.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

public final class ShopMenu {
    private static boolean openNext;

    private ShopMenu() {
    }

    /** экран откроется на следующем тике клиента */
    public static void open() {
        openNext = true;
    }

    public static void open(GuiScreen parent) {
        Minecraft.func_71410_x().func_147108_a(new GuiShop(parent));
    }

    public static boolean isOpen() {
        return Minecraft.func_71410_x().field_71462_r instanceof GuiShop;
    }

    static void tick() {
        if (openNext) {
            openNext = false;

            Minecraft mc = Minecraft.func_71410_x();

            if (mc.field_71439_g != null) {
                mc.func_147108_a(new GuiShop(null));
            }
        }
    }
}

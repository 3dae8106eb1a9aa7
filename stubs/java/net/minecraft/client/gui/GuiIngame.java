// Stand-in for Minecraft's in-game overlay (GuiIngameForge): the chat lines the player received, the
// "now playing" line, and Forge's overlay events, drawn each frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.util.IChatComponent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class GuiIngame extends Gui {
    private final Minecraft mc;
    /** Host: chat lines shown to the player, for the console's `chat`. */
    public final List<String> chat = new ArrayList<String>();
    /** Host: the chat components received, with their click actions. */
    public final List<IChatComponent> received = new ArrayList<IChatComponent>();
    private String record = "";
    private long recordUntil;

    public GuiIngame(Minecraft mc) { this.mc = mc; }

    public void print(IChatComponent message) {
        received.add(message);
        chat.add(message.func_150260_c());
    }

    /**
     * The musical flag is ignored, so the text never cycles colour as in Minecraft, and it ends
     * after 3000 ms of clock time with no fade, where Minecraft counts 60 ticks.
     */
    public void func_110326_a(String text, boolean musical) {
        record = text;
        recordUntil = Minecraft.func_71386_F() + 3000;
    }

    public void func_73830_a(float partial, boolean screen, int mouseX, int mouseY) {
        ScaledResolution r = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);
        RenderGameOverlayEvent.ElementType all = RenderGameOverlayEvent.ElementType.ALL;
        if (MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Pre(partial, r, all))) return;
        if (Minecraft.func_71386_F() < recordUntil)
            func_73732_a(mc.field_71466_p, record, r.func_78326_a() / 2, r.func_78328_b() - 68, 0xFFFFFF);
        MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(partial, r, all));
    }
}

// Stand-in for Minecraft's chat screen: a focused line that takes the typed letters; Enter sends it, as typed
// in chat (a client command if one matches, else to the server).
package net.minecraft.client.gui;

import net.minecraftforge.client.ClientCommandHandler;
import org.lwjgl.input.Keyboard;

public class GuiChat extends GuiScreen {
    protected GuiTextField field_146415_a;
    private final String start;

    public GuiChat() { this(""); }

    public GuiChat(String text) { start = text; }

    public void func_73866_w_() {
        field_146415_a = new GuiTextField(field_146289_q, 4, field_146295_m - 12, field_146294_l - 4, 12);
        field_146415_a.func_146203_f(100);
        field_146415_a.func_146195_b(true);
        field_146415_a.func_146180_a(start);
    }

    /**
     * Handles only Escape, Enter and typing; Minecraft's chat also keeps sent lines for arrow-key
     * recall and completes with Tab.
     */
    protected void func_73869_a(char c, int key) {
        if (key == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(null);
        } else if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
            String line = field_146415_a.func_146179_b().trim();
            if (!line.isEmpty()) {
                if (ClientCommandHandler.instance.find(line) != null)
                    ClientCommandHandler.instance.func_71556_a(field_146297_k.field_71439_g, line);
                else field_146297_k.field_71439_g.func_71165_d(line);
            }
            field_146297_k.func_147108_a(null);
        } else {
            field_146415_a.func_146201_a(c, key);
        }
    }

    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        field_146415_a.func_146194_f();
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    public boolean func_73868_f() {
        return false;
    }
}

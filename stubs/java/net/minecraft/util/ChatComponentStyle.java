// Stand-in for Minecraft's ChatComponentStyle: style and siblings shared by chat components.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

public abstract class ChatComponentStyle implements IChatComponent {
    protected List<IChatComponent> field_150264_a = new ArrayList<IChatComponent>();
    private ChatStyle style;

    public IChatComponent func_150255_a(ChatStyle s) {
        style = s;
        return this;
    }

    public ChatStyle func_150256_b() {
        if (style == null) style = new ChatStyle();
        return style;
    }

    public IChatComponent func_150257_a(IChatComponent sibling) {
        field_150264_a.add(sibling);
        return this;
    }

    public List<IChatComponent> func_150253_a() { return field_150264_a; }

    public String func_150260_c() {
        StringBuilder b = new StringBuilder(func_150261_e());
        for (IChatComponent c : field_150264_a) b.append(c.func_150260_c());
        return b.toString();
    }

    /**
     * Gives the plain text, unlike Minecraft, whose toString describes the style and siblings
     * instead.
     */
    public String toString() { return func_150260_c(); }
}

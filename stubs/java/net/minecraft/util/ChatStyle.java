// Stand-in for Minecraft's ChatStyle: colour and click and hover actions of a chat text.
package net.minecraft.util;

import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;

public class ChatStyle {
    private EnumChatFormatting color;
    private ClickEvent click;
    private HoverEvent hover;

    public ChatStyle func_150238_a(EnumChatFormatting c) {
        color = c;
        return this;
    }

    public ChatStyle func_150241_a(ClickEvent e) {
        click = e;
        return this;
    }

    public ChatStyle func_150209_a(HoverEvent e) {
        hover = e;
        return this;
    }

    public ClickEvent func_150235_h() { return click; }
}

// Stand-in for Minecraft's ChatStyle: the click action of a chat text (colour and hover are taken, not kept).
package net.minecraft.util;

import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;

public class ChatStyle {
    private ClickEvent click;

    /** setColor: chat lines are kept as plain text, so the colour is not kept. */
    public ChatStyle func_150238_a(EnumChatFormatting c) {
        return this;
    }

    public ChatStyle func_150241_a(ClickEvent e) {
        click = e;
        return this;
    }

    /** setChatHoverEvent: nothing here hovers, so the event is not kept. */
    public ChatStyle func_150209_a(HoverEvent e) {
        return this;
    }

    /**
     * Gives only the event set here, unlike Minecraft, whose style falls back to its parent's
     * event when it has none.
     */
    public ClickEvent func_150235_h() { return click; }
}

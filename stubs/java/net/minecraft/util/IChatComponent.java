// Stand-in for Minecraft's IChatComponent: a chat text with its style and siblings.
package net.minecraft.util;

import java.util.List;

public interface IChatComponent {
    IChatComponent func_150255_a(ChatStyle style);

    ChatStyle func_150256_b();

    IChatComponent func_150257_a(IChatComponent sibling);

    List<IChatComponent> func_150253_a();

    /** This part's own text, without siblings. */
    String func_150261_e();

    String func_150260_c();
}

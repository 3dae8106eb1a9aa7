// Stand-in for Minecraft's ChatComponentTranslation: a lang key with arguments, translated when read.
package net.minecraft.util;

public class ChatComponentTranslation extends ChatComponentStyle {
    private final String key;
    private final Object[] args;

    /**
     * Unlike the game, component arguments do not inherit this style.
     */
    public ChatComponentTranslation(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    public String func_150261_e() {
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            shown[i] = args[i] instanceof IChatComponent ? ((IChatComponent) args[i]).func_150260_c() : args[i];
        return StatCollector.func_74837_a(key, shown);
    }
}

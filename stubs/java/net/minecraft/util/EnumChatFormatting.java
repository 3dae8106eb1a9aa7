// Stand-in for Minecraft's EnumChatFormatting: the section-sign codes and their stripping.
package net.minecraft.util;

import java.util.regex.Pattern;

public enum EnumChatFormatting {
    /**
     * A subset: eleven of the game's twenty-two codes.
     */
    DARK_GREEN('2'), GOLD('6'), GRAY('7'), DARK_GRAY('8'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'),
    YELLOW('e'), WHITE('f'), RESET('r');

    private static final Pattern CODES = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");
    private final String code;

    EnumChatFormatting(char c) { code = "\u00a7" + c; }

    public static String func_110646_a(String s) { return s == null ? null : CODES.matcher(s).replaceAll(""); }

    public String toString() { return code; }
}

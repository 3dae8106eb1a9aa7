// Stand-in for Minecraft 1.7.10's JsonToNBT: reads Mojang's NBT text ({a:1b,b:"x",c:[0:1,1:2],d:[1,2]}).
package net.minecraft.nbt;

public class JsonToNBT {
    private final String s;
    private int pos;

    private JsonToNBT(String s) {
        this.s = s;
    }

    /** Parses one tag; the whole text must be that tag. */
    public static NBTBase func_150315_a(String text) throws NBTException {
        if (text == null) throw new NBTException("No NBT text");
        JsonToNBT p = new JsonToNBT(text);
        NBTBase tag = p.value();
        p.skip();
        if (p.pos < text.length()) throw p.bad("unexpected text after the tag");
        return tag;
    }

    private NBTException bad(String why) {
        return new NBTException(why + " at " + pos + ": " + s);
    }

    private void skip() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private boolean at(char c) {
        skip();
        return pos < s.length() && s.charAt(pos) == c;
    }

    private NBTBase value() throws NBTException {
        skip();
        if (pos >= s.length()) throw bad("missing value");
        char c = s.charAt(pos);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"') return new NBTTagString(quoted());
        return bare(token());
    }

    private NBTTagCompound compound() throws NBTException {
        pos++;
        NBTTagCompound tag = new NBTTagCompound();
        while (!at('}')) {
            String key;
            if (at('"')) key = quoted();
            else {
                int start = pos;
                while (pos < s.length() && ":,{}[]".indexOf(s.charAt(pos)) < 0) pos++;
                key = s.substring(start, pos).trim();
                if (key.isEmpty()) throw bad("missing key");
            }
            if (!at(':')) throw bad("expected ':' after key " + key);
            pos++;
            tag.func_74782_a(key, value());
            if (at(',')) pos++;
            else if (!at('}')) throw bad("expected ',' or '}'");
        }
        pos++;
        return tag;
    }

    private NBTBase list() throws NBTException {
        pos++;
        NBTTagList list = new NBTTagList();
        boolean ints = true;
        int n = 0;
        while (!at(']')) {
            int start = pos;
            while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
            boolean indexed = pos > start && at(':');
            if (indexed) pos++;
            else pos = start;
            NBTBase v = value();
            ints &= !indexed && v instanceof NBTTagInt;
            // Mixed types throw here. The game's list parser adds its elements with appendTag,
            // which drops a mismatched element and prints a warning.
            if (list.func_74745_c() > 0 && list.elementType() != v.id()) throw bad("mixed tag types in a list");
            list.func_74742_a(v);
            n++;
            if (at(',')) pos++;
            else if (!at(']')) throw bad("expected ',' or ']'");
        }
        pos++;
        if (!ints || n == 0) return list;
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = Integer.parseInt(list.func_150307_f(i));
        return new NBTTagIntArray(a);
    }

    private String quoted() throws NBTException {
        StringBuilder b = new StringBuilder();
        for (pos++; pos < s.length(); pos++) {
            char c = s.charAt(pos);
            if (c == '"') {
                pos++;
                return b.toString();
            }
            if (c == '\\' && pos + 1 < s.length()) c = s.charAt(++pos);
            b.append(c);
        }
        throw bad("unclosed quote");
    }

    private String token() throws NBTException {
        int start = pos;
        while (pos < s.length() && ",}]".indexOf(s.charAt(pos)) < 0) pos++;
        String t = s.substring(start, pos).trim();
        if (t.isEmpty()) throw bad("missing value");
        return t;
    }

    /** An unquoted value: a number by its suffix (b s L f d; none: int, or double with a dot), true/false as a byte, else a string. */
    private static NBTBase bare(String t) {
        String dec = "[-+]?([0-9]*\\.?[0-9]+|[0-9]+\\.)", exp = dec + "([eE][-+]?[0-9]+)?";
        String body = t.substring(0, t.length() - 1);
        try {
            if (t.matches(exp + "[dD]")) return new NBTTagDouble(Double.parseDouble(body));
            if (t.matches(exp + "[fF]")) return new NBTTagFloat(Float.parseFloat(body));
            if (t.matches("[-+]?[0-9]+[bB]")) return new NBTTagByte(Byte.parseByte(body));
            if (t.matches("[-+]?[0-9]+[lL]")) return new NBTTagLong(Long.parseLong(body));
            if (t.matches("[-+]?[0-9]+[sS]")) return new NBTTagShort(Short.parseShort(body));
            if (t.matches("[-+]?[0-9]+")) return new NBTTagInt(Integer.parseInt(t));
            if (t.matches(dec)) return new NBTTagDouble(Double.parseDouble(t));
        } catch (NumberFormatException e) {
            return new NBTTagString(t);
        }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) return new NBTTagByte((byte) (t.equalsIgnoreCase("true") ? 1 : 0));
        return new NBTTagString(t);
    }
}

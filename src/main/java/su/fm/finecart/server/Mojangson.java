package su.fm.finecart.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagByte;
import net.minecraft.nbt.NBTTagByteArray;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagInt;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagLong;
import net.minecraft.nbt.NBTTagShort;
import net.minecraft.nbt.NBTTagString;

/**
 * NBT as text, the way the extra column holds it: {a:1b,b:"x",c:[0:1,1:2],d:[1,2,3]}.
 * Numbers carry the suffix of their type (b, s, L, f, d; none = int, a plain decimal = double),
 * a list of plain ints is an int array, list items may keep the "index:" of the game's own
 * text, and strings are quoted (\" and \\ escaped) or bare words.
 */
final class Mojangson {

    /** The text is no NBT. */
    static final class Bad extends Exception {
        Bad(String why) {
            super(why);
        }
    }

    private final String s;
    private int pos;

    private Mojangson(String s) {
        this.s = s;
    }

    /** The one tag of the whole text. */
    static NBTBase parse(String text) throws Bad {
        if (text == null) throw new Bad("no text");
        Mojangson p = new Mojangson(text);
        NBTBase tag = p.value();
        p.skip();
        if (p.pos < text.length()) throw p.bad("text after the tag");
        return tag;
    }

    /** The compound as text that parse reads back to the same tags. */
    static String encode(NBTTagCompound tag) {
        StringBuilder b = new StringBuilder();
        write(tag, b);
        return b.toString();
    }

    // ---- reading ------------------------------------------------------------

    private Bad bad(String why) {
        return new Bad(why + " at " + pos);
    }

    private void skip() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private boolean at(char c) {
        skip();
        return pos < s.length() && s.charAt(pos) == c;
    }

    private void expect(char c) throws Bad {
        if (!at(c)) throw bad("'" + c + "' expected");
        pos++;
    }

    private NBTBase value() throws Bad {
        skip();
        if (pos >= s.length()) throw bad("no value");
        char c = s.charAt(pos);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"') return new NBTTagString(quoted());
        return bare(token(false));
    }

    private NBTTagCompound compound() throws Bad {
        pos++;
        NBTTagCompound tag = new NBTTagCompound();
        while (!at('}')) {
            String key = at('"') ? quoted() : token(true);
            if (key.isEmpty()) throw bad("no key");
            expect(':');
            tag.func_74782_a(key, value());
            if (!at(',')) break;
            pos++;
        }
        expect('}');
        return tag;
    }

    private NBTBase list() throws Bad {
        pos++;
        skip();
        // [I;1,2] and [B;1b,2b]: the typed arrays
        if (s.startsWith("I;", pos) || s.startsWith("B;", pos)) {
            boolean ints = s.charAt(pos) == 'I';
            pos += 2;
            List<Long> n = new ArrayList<>();
            while (!at(']')) {
                n.add(number(token(false)));
                if (!at(',')) break;
                pos++;
            }
            expect(']');
            if (ints) {
                int[] a = new int[n.size()];
                for (int i = 0; i < a.length; i++) a[i] = n.get(i).intValue();
                return new NBTTagIntArray(a);
            }
            byte[] a = new byte[n.size()];
            for (int i = 0; i < a.length; i++) a[i] = n.get(i).byteValue();
            return new NBTTagByteArray(a);
        }
        List<NBTBase> items = new ArrayList<>();
        boolean plainInts = true;
        while (!at(']')) {
            skip();
            // the game's own "index:" before an item
            int mark = pos;
            while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
            if (pos > mark && at(':')) {
                pos++;
                plainInts = false;
            } else {
                pos = mark;
            }
            NBTBase v = value();
            if (!(v instanceof NBTTagInt)) plainInts = false;
            items.add(v);
            if (!at(',')) break;
            pos++;
        }
        expect(']');
        if (plainInts && !items.isEmpty()) {
            int[] a = new int[items.size()];
            for (int i = 0; i < a.length; i++) a[i] = Integer.parseInt(items.get(i).toString());
            return new NBTTagIntArray(a);
        }
        NBTTagList l = new NBTTagList();
        for (NBTBase v : items) l.func_74742_a(v);
        return l;
    }

    private String quoted() throws Bad {
        pos++;
        StringBuilder b = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == '"') return b.toString();
            if (c == '\\' && pos < s.length()) c = s.charAt(pos++);
            b.append(c);
        }
        throw bad("unclosed string");
    }

    /** A bare word up to the next ',', '}' or ']' (and ':' for a key), trimmed. */
    private String token(boolean key) {
        skip();
        int start = pos;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (c == ',' || c == '}' || c == ']' || key && c == ':') break;
            pos++;
        }
        return s.substring(start, pos).trim();
    }

    private static long number(String t) throws Bad {
        String d = t.matches("-?\\d+[bBsSlL]") ? t.substring(0, t.length() - 1) : t;
        try {
            return Long.parseLong(d);
        } catch (NumberFormatException e) {
            throw new Bad("not a number: " + t);
        }
    }

    private static NBTBase bare(String t) throws Bad {
        if (t.isEmpty()) throw new Bad("empty value");
        try {
            if (t.matches("-?\\d+[bB]")) return new NBTTagByte(Byte.parseByte(t.substring(0, t.length() - 1)));
            if (t.matches("-?\\d+[sS]")) return new NBTTagShort(Short.parseShort(t.substring(0, t.length() - 1)));
            if (t.matches("-?\\d+[lL]")) return new NBTTagLong(Long.parseLong(t.substring(0, t.length() - 1)));
            if (t.matches("-?\\d+")) return new NBTTagInt(Integer.parseInt(t));
            if (t.matches("-?(\\d+\\.?\\d*|\\.\\d+)([eE]-?\\d+)?[fF]"))
                return new NBTTagFloat(Float.parseFloat(t.substring(0, t.length() - 1)));
            if (t.matches("-?(\\d+\\.?\\d*|\\.\\d+)([eE]-?\\d+)?[dD]"))
                return new NBTTagDouble(Double.parseDouble(t.substring(0, t.length() - 1)));
            if (t.matches("-?(\\d+\\.\\d*|\\.\\d+)([eE]-?\\d+)?")) return new NBTTagDouble(Double.parseDouble(t));
        } catch (NumberFormatException e) {
            // out of the type's range: kept as the word it is
        }
        if (t.equals("true")) return new NBTTagByte((byte) 1);
        if (t.equals("false")) return new NBTTagByte((byte) 0);
        return new NBTTagString(t);
    }

    // ---- writing ------------------------------------------------------------

    private static void write(NBTBase tag, StringBuilder b) {
        if (tag instanceof NBTTagCompound) {
            NBTTagCompound c = (NBTTagCompound) tag;
            b.append('{');
            boolean first = true;
            for (String key : c.func_150296_c()) {
                if (!first) b.append(',');
                first = false;
                b.append(key.matches("[A-Za-z0-9_.+-]+") ? key : quote(key)).append(':');
                write(c.func_74781_a(key), b);
            }
            b.append('}');
        } else if (tag instanceof NBTTagList) {
            // a copy, since the items are read by taking them out
            NBTTagList l = (NBTTagList) tag.func_74737_b();
            b.append('[');
            for (int i = 0; l.func_74745_c() > 0; i++) {
                if (i > 0) b.append(',');
                b.append(i).append(':');
                write(l.func_74744_a(0), b);
            }
            b.append(']');
        } else if (tag instanceof NBTTagString) {
            b.append(quote(((NBTTagString) tag).func_150285_a_()));
        } else if (tag instanceof NBTTagIntArray) {
            // as the game writes it, [1,2,3]; only an empty one needs the type
            int[] a = ((NBTTagIntArray) tag).func_150302_c();
            b.append(a.length == 0 ? "[I;" : "[");
            for (int i = 0; i < a.length; i++) b.append(i == 0 ? "" : ",").append(a[i]);
            b.append(']');
        } else if (tag instanceof NBTTagByteArray) {
            byte[] a = ((NBTTagByteArray) tag).func_150292_c();
            b.append("[B;");
            for (int i = 0; i < a.length; i++) b.append(i == 0 ? "" : ",").append(a[i]).append('b');
            b.append(']');
        } else {
            // the numbers: the game writes them with their suffix (1b, 2s, 3, 4L, 5.0f, 6.0d)
            b.append(tag);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

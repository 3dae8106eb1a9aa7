// Stand-in for Minecraft's FontRenderer: widths by a fixed rule (6 px a character, 0 for colour codes)
// and each drawn string recorded for the host's console.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import standin.Frame;

public class FontRenderer {
    public int func_78263_a(char c) {
        return c == '\u00a7' ? -1 : 6;
    }

    /**
     * Bold adds no width here; Minecraft adds one pixel for each bold character.
     */
    public int func_78256_a(String s) {
        if (s == null) return 0;
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u00a7' && i + 1 < s.length()) {
                i++;
                continue;
            }
            w += 6;
        }
        return w;
    }

    public int func_78276_b(String s, int x, int y, int color) {
        Frame.text(s, x, y, color);
        return x + func_78256_a(s);
    }

    public int func_78261_a(String s, int x, int y, int color) {
        return func_78276_b(s, x, y, color) + 1;
    }

    /** The longest start of s that fits in width. */
    public String func_78269_a(String s, int width) {
        StringBuilder b = new StringBuilder();
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u00a7' && i + 1 < s.length()) {
                b.append(c).append(s.charAt(++i));
                continue;
            }
            if (w + 6 > width) break;
            w += 6;
            b.append(c);
        }
        return b.toString();
    }

    /** Wraps s into lines no wider than width, at spaces where it can, keeping line breaks. */
    public List func_78271_c(String s, int width) {
        List<String> out = new ArrayList<String>();
        for (String para : s.split("\n", -1)) {
            String line = para;
            while (func_78256_a(line) > width) {
                String fit = func_78269_a(line, width);
                int cut = fit.lastIndexOf(' ');
                if (cut <= 0) cut = Math.max(1, fit.length());
                out.add(line.substring(0, cut));
                line = line.substring(cut).replaceFirst("^ ", "");
            }
            out.add(line);
        }
        return out;
    }
}

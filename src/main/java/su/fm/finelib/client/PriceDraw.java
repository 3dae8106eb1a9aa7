package su.fm.finelib.client;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

import su.fm.finelib.price.Comp;
import su.fm.finelib.price.Fmt;
import su.fm.finelib.price.Match;

/** Рисование цены чистым GL: монета, донат ромбом, предметы. */
public final class PriceDraw {
    private PriceDraw() {}

    /** Кэш стеков по спецификации {@code id} или {@code id:meta}. */
    private static final Map<String, ItemStack> STACKS = new HashMap<String, ItemStack>();

    /**
     * Results are cached forever by the raw spec string, so "stone" and "minecraft:stone" are
     * separate entries.
     */
    public static ItemStack stackOf(String spec) {
        if (spec == null || spec.isEmpty()) return null;
        if (STACKS.containsKey(spec)) return STACKS.get(spec);
        String id = spec;
        int meta = 0;
        int c = spec.lastIndexOf(':');
        // Only 1–5 digits after the last colon count as meta: "minecraft:wool:14" gives id
        // "minecraft:wool" with meta 14, while "minecraft:stone" stays whole with meta 0. A colon
        // at index 0 is never treated as a separator.
        if (c > 0 && spec.substring(c + 1).matches("\\d{1,5}")) {
            id = spec.substring(0, c);
            meta = Integer.parseInt(spec.substring(c + 1));
        }
        ItemStack s = Match.stack(id, meta, 1, null);
        STACKS.put(spec, s); // и null тоже — не ищем один несуществующий ид на каждом кадре
        return s;
    }

    /** {@code {i:id}} или {@code {i:id:meta}} в тексте → название предмета. */
    public static String render(String text) {
        if (text == null || text.indexOf("{i:") < 0) return text;
        StringBuilder b = new StringBuilder();
        int at = 0;
        // An unclosed "{i:" ends the scan, and the rest of the text is appended unchanged by the
        // tail append below.
        for (int i; (i = text.indexOf("{i:", at)) >= 0;) {
            int e = text.indexOf('}', i);
            if (e < 0) break;
            b.append(text, at, i);
            String spec = text.substring(i + 3, e);
            ItemStack st = stackOf(spec);
            String name = spec;
            if (st != null) try {
                name = st.func_82833_r();
            } catch (RuntimeException ex) {
                name = spec; // название не получить — печатаем то, что написано в скобках
            }
            b.append(name);
            at = e + 1;
        }
        b.append(text.substring(at));
        return b.toString();
    }

    /** Цвет денежной суммы. */
    public static final int GOLD = 0xFFFFD24D;
    /** Цвет включённого доната. */
    public static final int DONATE = 0xFFC58BFF;

    /** Ромб доната: '#' — пиксель фигуры; цвет даёт вызывающий. */
    public static final String[] GEM = {
        ".#####.", "#.#.#.#", "#######", ".#####.", "..###..", "...#..."
    };

    /** Предмет 16×16 в {@code (x,y)} с подписью {@code count}; вместо null — знак вопроса. */
    public static void item(ItemStack stack, int x, int y, String count) {
        Minecraft mc = Minecraft.func_71410_x();
        FontRenderer font = mc.field_71466_p;
        if (stack == null) {
            // A null stack draws a reddish placeholder with "?" and touches no GL state.
            Ui.rect(x + 2, y + 2, x + 14, y + 14, 0xFF3F2626);
            font.func_78276_b("?", x + 6, y + 4, 0xFFFF8A7A);
            return;
        }
        GL11.glPushMatrix();
        RenderHelper.func_74520_c();
        GL11.glEnable(GL12.GL_RESCALE_NORMAL);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        // предмет поднимаем над фоном GUI
        ITEMS.field_77023_b = 100.0F;
        try {
            ITEMS.func_82406_b(font, mc.func_110434_K(), stack, x, y);
            if (count != null) ITEMS.func_94148_a(font, mc.func_110434_K(), stack, x, y, count);
        } catch (RuntimeException e) {
            // не рисуется в этом модпаке — не роняем кадр
        }
        // ITEMS is one shared instance, so the raised depth is reset here for later callers. This
        // runs even when rendering threw, because the catch above swallows the exception.
        ITEMS.field_77023_b = 0.0F;
        restoreGl();
        GL11.glPopMatrix();
    }

    /** Предмет в клетке {@code size}×{@code size}: рисуется 16-пиксельным и ужимается матрицей. */
    public static void item(ItemStack stack, int x, int y, int size) {
        // Size 16 needs no scaling, so the extra matrix push is skipped.
        if (size == 16) {
            item(stack, x, y, null);
            return;
        }
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y, 0F);
        // For example, size 8 gives f = 0.5, so the 16-pixel item fills an 8-pixel cell.
        float f = size / 16.0F;
        GL11.glScalef(f, f, 1F);
        item(stack, 0, 0, null);
        GL11.glPopMatrix();
    }

    /** Вернуть стейт GL после рендера предмета. */
    public static void restoreGl() {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        RenderHelper.func_74518_a();
        GL11.glDisable(GL12.GL_RESCALE_NORMAL);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glEnable(GL11.GL_BLEND);
        // 770/771 are GL_SRC_ALPHA/GL_ONE_MINUS_SRC_ALPHA for colour, and 1/0 (GL_ONE/GL_ZERO) for
        // alpha.
        OpenGlHelper.func_148821_a(770, 771, 1, 0);
        GL11.glDepthMask(true);
        GL11.glColor4f(1, 1, 1, 1);
    }

    /**
     * A static field, so it is created when the class loads, before any method here can use it.
     */
    private static final RenderItem ITEMS = new RenderItem();

    // Есть ли картинка — проверяем один раз, а не на каждом кадре.
    private static final Map<String, Boolean> PICTURES = new HashMap<String, Boolean>();

    /** Есть ли такая текстура в подключённых ресурс-паках — без нее рисуем предмет. */
    public static boolean picture(String spec) {
        // The cache key is the untrimmed spec, while the lookup uses the trimmed one, so " a" and
        // "a" are cached separately.
        if (spec == null || spec.trim().isEmpty()) return false;
        Boolean known = PICTURES.get(spec);
        if (known == null) {
            boolean found;
            try {
                // The returned resource is ignored; only whether the call throws matters.
                Minecraft.func_71410_x().func_110442_L().func_110536_a(new ResourceLocation(spec.trim()));
                found = true;
            } catch (IOException | RuntimeException e) {
                found = false; // опечатка в конфиге или пака нет — не роняем кадр, рисуем предмет
            }
            PICTURES.put(spec, found);
            known = found;
        }
        return known;
    }

    /** Денежка в клетке {@code size}×{@code size}: картинка {@code icon}, если есть, иначе предмет
     *  {@code item}, а без него — золотой самородок. */
    public static void coin(String icon, String item, int x, int y, int size) {
        if (picture(icon)) {
            Minecraft mc = Minecraft.func_71410_x();
            mc.func_110434_K().func_110577_a(new ResourceLocation(icon.trim()));
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_BLEND);
            OpenGlHelper.func_148821_a(770, 771, 1, 0);
            GL11.glColor4f(1, 1, 1, 1);
            Tessellator t = Tessellator.field_78398_a;
            t.func_78382_b();
            t.func_78374_a(x, y + size, 0.0, 0.0, 1.0);
            t.func_78374_a(x + size, y + size, 0.0, 1.0, 1.0);
            t.func_78374_a(x + size, y, 0.0, 1.0, 0.0);
            t.func_78374_a(x, y, 0.0, 0.0, 0.0);
            t.func_78381_a();
        } else {
            // If the fallback stack cannot be found either, item() draws the "?" placeholder.
            item(stackOf(item == null || item.isEmpty() ? "minecraft:gold_nugget" : item), x, y, size);
        }
    }

    /** Вид денег и доната для {@link #line}. */
    public static final class Look {
        /** Картинка денежки (пусто — предмет). */
        public String moneyIcon = "";
        public String moneyItem = "minecraft:gold_nugget";
        /** Подпись валюты доната после суммы. */
        public String donateCurrency = "F";
        /** Донат включён — рисуется ярко. */
        public boolean donateOn;
    }

    /**
     * Альтернативы цены в строку через «+», пока есть место до {@code right}.
     * {@return x за последней альтернативой}
     */
    public static int line(FontRenderer font, Look look, List<Comp> alt, int x, int y, int right) {
        // The loop stops starting new alternatives within 10 px of right, but the last one started
        // may still run past right.
        for (int j = 0; j < alt.size() && x < right - 10; j++) {
            Comp c = alt.get(j);
            if (j > 0) {
                font.func_78276_b("+", x, y, 0xFF60606A);
                x += 7;
            }
            String s;
            int color;
            if (c.money()) {
                coin(look.moneyIcon, look.moneyItem, x, y, 8);
                // An 8-pixel icon plus a 1-pixel gap. The gem below advances 8 because its rows
                // are 7 pixels wide.
                x += 9;
                s = Fmt.nice(c.amount);
                color = GOLD;
            } else if (c.donate()) {
                Ui.icon(GEM, x, y + 1, look.donateOn ? DONATE : 0xFF60606A);
                x += 8;
                s = Fmt.nice(c.amount) + " " + look.donateCurrency;
                color = look.donateOn ? DONATE : 0xFF60606A;
            } else {
                item(Match.show(c), x, y, 8);
                x += 9;
                s = "x" + c.count;
                color = 0xFFD8D8DE;
            }
            font.func_78276_b(s, x, y, color);
            // Text width plus a 3-pixel gap before the next "+".
            x += font.func_78256_a(s) + 3;
        }
        return x;
    }

    /** Сумма одного типа по альтернативам строки. */
    public static BigDecimal sum(List<Comp> alt, String type) {
        BigDecimal s = BigDecimal.ZERO;
        for (Comp c : alt) {
            // type must not be null. Entries whose type is null never match, and matching entries
            // must have a non-null amount.
            if (type.equals(c.type)) s = s.add(c.amount);
        }
        return s;
    }
}

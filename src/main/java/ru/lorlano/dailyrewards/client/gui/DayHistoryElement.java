/*
 * Holds one day entry of a reward history: a day number and an optional item. It draws an arrow, a
 * localized day label and either the item or a question-mark icon, all centered on a given point
 * and faded by one alpha value.
 */
package ru.lorlano.dailyrewards.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.StatCollector;

import org.lwjgl.util.Color;

import ru.lorlano.dailyrewards.client.util.RenderUtils;

public class DayHistoryElement {
    private int day;
    private ItemStack item;

    private final ResourceLocation ARROW = new ResourceLocation("dailyrewards", "textures/gui/arrow.png");
    private final ResourceLocation QUESTION = new ResourceLocation("dailyrewards", "textures/gui/question.png");
    /**
     * draw does not use this value; it is only exposed through getElementSize.
     */
    private static final int SIZE = 36;

    public DayHistoryElement(int day, ItemStack item) {
        this.day = day;
        this.item = item;
    }

    public static int getElementSize() {
        return SIZE;
    }

    /**
     * An entry without an item draws the question-mark icon instead.
     */
    public DayHistoryElement(int day) {
        this.day = day;
        this.item = null;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public ItemStack getItemStack() {
        return item;
    }

    public void setItemStack(ItemStack item) {
        this.item = item;
    }

    public void draw(int x, int y, int alpha) {
        Color color = new Color(255, 255, 255, alpha);
        // The vertical layout, from top: the 16x8 arrow at y-28..y-20, the label at y-18, and the
        // item or icon at y-8..y+8.
        RenderUtils.drawTextureRectWithColor(ARROW, x - 8, y - 28, x + 8, y - 20, color);

        color = new Color(0, 0, 0, alpha);
        String text = StatCollector.func_74837_a("dailyrewards.gui.day", new Object[]{day});

        float scale = 0.85f;
        // The width is scaled by the same 0.85 used for drawing, so halving it centers the label;
        // a 40-pixel label gives 34, starting at x-17.
        int size = (int) (Minecraft.func_71410_x().field_71466_p.func_78256_a(text) * scale);
        // Four black copies offset by one pixel in each direction form an outline before the white
        // text is drawn on top.
        RenderUtils.drawString(text, x - size / 2 - 1, y - 18, scale, color);
        RenderUtils.drawString(text, x - size / 2 + 1, y - 18, scale, color);
        RenderUtils.drawString(text, x - size / 2, y - 18 - 1, scale, color);
        RenderUtils.drawString(text, x - size / 2, y - 18 + 1, scale, color);

        color = new Color(255, 255, 255, alpha);
        RenderUtils.drawString(text, x - size / 2, y - 18, scale, color);

        if (item != null) {
            // color is white with the passed alpha at this point, so alpha 128 gives about 0.5.
            float alphaColor = color.getAlpha() / 255f;
            RenderUtils.drawItemStackAndOverlayTextureWithAlpha(item, x - 8, y - 8, alphaColor);
        } else {
            Color textureColor = new Color(255, 255, 255, alpha);
            RenderUtils.drawTextureRectWithColor(QUESTION, x - 8, y - 8, x + 8, y + 8, textureColor);
        }
    }
}

/*
 * A flat button drawn as a solid colored rectangle with a centered label that turns orange while
 * hovered. setAlpha fades the background and the resting label together.
 */
package ru.lorlano.dailyrewards.client.gui.button;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiButton;

import org.lwjgl.util.Color;

import ru.lorlano.dailyrewards.client.util.RenderUtils;

public class GuiDailyButton extends GuiButton {
    private Color color;
    private Color colorString = new Color(255, 255, 255, 255);

    public GuiDailyButton(int id, int x, int y, int widthIn, int heightIn, String buttonText, Color color) {
        super(id, x, y, widthIn, heightIn, buttonText);
        this.color = color;
    }

    public void func_146112_a(Minecraft mc, int mouseX, int mouseY) {
        if (this.field_146125_m) {
            FontRenderer fontrenderer = mc.field_71466_p;
            // Hover is recomputed every frame; the bounds include the left and top edges but
            // exclude the right and bottom ones.
            this.field_146123_n = mouseX >= this.field_146128_h && mouseY >= this.field_146129_i && mouseX < this.field_146128_h + this.field_146120_f && mouseY < this.field_146129_i + this.field_146121_g;
            RenderUtils.drawColorRect(
                    this.field_146128_h,
                    this.field_146129_i,
                    this.field_146128_h + this.field_146120_f,
                    this.field_146129_i + this.field_146121_g,
                    color);
            func_146119_b(mc, mouseX, mouseY);

            Color labelColor = colorString;
            if (this.field_146123_n) {
                // The hover color is created fully opaque, so it ignores any alpha set through
                // setAlpha.
                labelColor = new Color(255, 165, 0, 255);
            }

            // The label is centered horizontally, and (height - 8) / 2 centers 8-pixel text; for
            // example, a height of 20 places it 6 pixels down.
            int size = fontrenderer.func_78256_a(this.field_146126_j);
            RenderUtils.drawString(this.field_146126_j,
                    this.field_146128_h + this.field_146120_f / 2 - size / 2,
                    this.field_146129_i + (this.field_146121_g - 8) / 2,
                    1f, labelColor);
        }
    }

    public void setAlpha(int alpha) {
        // The background Color is the object passed to the constructor, so this also changes it
        // for any other holder; colorString belongs to this button alone.
        color.setAlpha(alpha);
        colorString.setAlpha(alpha);
    }
}

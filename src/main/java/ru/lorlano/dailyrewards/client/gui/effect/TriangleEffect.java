/*
 * Animated triangle layer whose offset drifts in a random walk. Each randomlyMoveSpeed call nudges
 * speed by 0.002 up or down, keeping it inside (-0.8, 0.8), then adds it to the offset. draw
 * renders centered triangles at that offset.
 */
package ru.lorlano.dailyrewards.client.gui.effect;

import java.util.Random;

import org.lwjgl.util.Color;

import ru.lorlano.dailyrewards.client.util.RenderUtils;

public class TriangleEffect {
    private float speed;
    private float offset;
    private Color color;

    public TriangleEffect(Color color, float speed, float offset) {
        this.color = color;
        this.speed = speed;
        this.offset = offset;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void randomlyMoveSpeed() {
        Random random = new Random();
        if (random.nextBoolean()) {
            float increment = 0.002f;
            // A step that would reach the bound is skipped: 0.799 stays, because 0.801 is not
            // below 0.8.
            if (speed + increment < 0.8f) {
                speed += increment;
            }
        } else {
            float decrement = 0.002f;
            if (speed - decrement > -0.8f) {
                speed -= decrement;
            }
        }
        setOffset(getOffset() + getSpeed());
    }

    public void draw(int alpha) {
        // The outer alpha scales the color's own alpha: 200 with an outer 128 gives 100.
        int alphaColor = (int)(color.getAlpha() * (alpha / 255f));
        Color color = new Color(this.color.getRed(), this.color.getGreen(), this.color.getBlue(), alphaColor);
        RenderUtils.drawCenteredColorTriangles(color, offset);
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }
}

// Stand-in for Navigator's UniversalLocationInteractableStep: draws one location on a map and answers the mouse.
package com.gtnewhorizons.navigator.api.model.steps;

import com.gtnewhorizons.navigator.api.model.locations.ILocationProvider;

import java.util.List;

public abstract class UniversalLocationInteractableStep<T extends ILocationProvider> {
    protected final T location;
    protected boolean isJourneyMap;
    protected double blockSize = 1;
    protected double fontScale = 1;
    private boolean minimap;
    private double x, y, offset;

    public UniversalLocationInteractableStep(T location) {
        this.location = location;
    }

    public T getLocation() {
        return location;
    }

    /** Host: where and on which map the location is drawn this frame. */
    public void place(boolean journeyMap, boolean minimap, double blockSize, double x, double y) {
        this.isJourneyMap = journeyMap;
        this.minimap = minimap;
        this.blockSize = blockSize;
        this.x = x;
        this.y = y;
        this.offset = 0;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public double getX() {
        return x + offset;
    }

    public double getY() {
        return y + offset;
    }

    public boolean isMinimap() {
        return minimap;
    }

    public void preRender(double x, double y, float drawScale, double zoom) {
    }

    public abstract void draw(double x, double y, float drawScale, double zoom);

    public abstract boolean isMouseOver(int mouseX, int mouseY);

    public abstract void getTooltip(List<String> list);

    public abstract void onActionKeyPressed();
}

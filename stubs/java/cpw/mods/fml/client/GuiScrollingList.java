// Stand-in for FML's GuiScrollingList: a list of slots between top and bottom, from left to right; draws its
// visible slots and picks the slot a click lands on.
package cpw.mods.fml.client;

import net.minecraft.client.Minecraft;

public abstract class GuiScrollingList {
    protected int listWidth;
    protected int top;
    protected int bottom;
    protected int right;
    protected int left;
    protected int slotHeight;
    private float scrollDistance;

    public GuiScrollingList(Minecraft client, int width, int height, int top, int bottom, int left, int entryHeight) {
        this.listWidth = width;
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = width + left;
        this.slotHeight = entryHeight;
    }

    protected abstract int getSize();

    protected abstract void elementClicked(int index, boolean doubleClick);

    protected abstract void drawSlot(int index, int right, int top, int height, net.minecraft.client.renderer.Tessellator tess);

    /**
     * Draws no background, selection box or scrollbar, all of which FML's list draws.
     */
    public void drawScreen(int mouseX, int mouseY, float partial) {
        for (int i = 0; i < getSize(); i++) {
            int y = top + 4 + i * slotHeight - (int) scrollDistance;
            if (y >= top && y + slotHeight <= bottom) drawSlot(i, right, y, slotHeight - 4, net.minecraft.client.renderer.Tessellator.field_78398_a);
        }
    }

    /** Host: the wheel moves the list by a slot a notch, within its length. */
    public void scroll(int wheel) {
        int max = Math.max(0, getSize() * slotHeight - (bottom - top - 4));
        scrollDistance = Math.max(0, Math.min(max, scrollDistance - Integer.signum(wheel) * slotHeight));
    }

    /** Host: a click at x, y selects the slot under it; true when one was hit. */
    public boolean click(int x, int y) {
        if (x < left || x >= right || y < top || y >= bottom) return false;
        int i = (y - top - 4 + (int) scrollDistance) / slotHeight;
        if (y - top - 4 < 0 || i < 0 || i >= getSize()) return false;
        // This always passes false, whereas FML's list reports a second click on the same slot
        // within a short time as a double click.
        elementClicked(i, false);
        return true;
    }
}

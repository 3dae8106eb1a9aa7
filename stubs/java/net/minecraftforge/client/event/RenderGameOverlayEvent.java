// Stand-in for Forge's RenderGameOverlayEvent: fired around the in-game overlay each frame.
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Cancelable;
import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.client.gui.ScaledResolution;

public class RenderGameOverlayEvent extends Event {
    public enum ElementType { ALL }

    public final ScaledResolution resolution;
    public final ElementType type;

    /**
     * The partial tick is taken but not kept, unlike Forge, whose event holds it in partialTicks.
     */
    public RenderGameOverlayEvent(float partialTicks, ScaledResolution resolution, ElementType type) {
        this.resolution = resolution;
        this.type = type;
    }

    @Cancelable
    public static class Pre extends RenderGameOverlayEvent {
        public Pre(float partialTicks, ScaledResolution resolution, ElementType type) {
            super(partialTicks, resolution, type);
        }
    }

    public static class Post extends RenderGameOverlayEvent {
        public Post(float partialTicks, ScaledResolution resolution, ElementType type) {
            super(partialTicks, resolution, type);
        }
    }
}

// Stand-in for Forge's RenderPlayerEvent: fired around the drawing of a player and before his extras (cape).
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Cancelable;
import cpw.mods.fml.common.eventhandler.Event;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.entity.player.EntityPlayer;

public abstract class RenderPlayerEvent extends Event {
    public final EntityPlayer entityPlayer;
    public final RenderPlayer renderer;

    /**
     * The partial tick is taken but not kept, unlike Forge, whose event holds it.
     */
    public RenderPlayerEvent(EntityPlayer player, RenderPlayer renderer, float partialRenderTick) {
        this.entityPlayer = player;
        this.renderer = renderer;
    }

    @Cancelable
    public static class Pre extends RenderPlayerEvent {
        public Pre(EntityPlayer player, RenderPlayer renderer, float tick) { super(player, renderer, tick); }
    }

    public static class Post extends RenderPlayerEvent {
        public Post(EntityPlayer player, RenderPlayer renderer, float tick) { super(player, renderer, tick); }
    }

    public abstract static class Specials extends RenderPlayerEvent {
        public Specials(EntityPlayer player, RenderPlayer renderer, float tick) { super(player, renderer, tick); }

        @Cancelable
        public static class Pre extends Specials {
            public boolean renderCape = true;

            public Pre(EntityPlayer player, RenderPlayer renderer, float tick) { super(player, renderer, tick); }
        }

        public static class Post extends Specials {
            public Post(EntityPlayer player, RenderPlayer renderer, float tick) { super(player, renderer, tick); }
        }
    }
}

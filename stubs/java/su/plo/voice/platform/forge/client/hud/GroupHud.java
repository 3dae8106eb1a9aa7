// Stand-in for Plasmo Voice's GroupHud: the overlay line naming the voice group the player is in.
package su.plo.voice.platform.forge.client.hud;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RenderGameOverlayEvent;

import su.plo.voice.platform.forge.client.groups.ClientGroups;
import su.plo.voice.platform.forge.network.groups.GroupsState;

public class GroupHud {
    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post event) {
        // Drawn once per frame, after the whole overlay, and not after each element.
        if (event.type != RenderGameOverlayEvent.ElementType.ALL) return;
        GroupsState.CurrentGroup g = ClientGroups.get().current();
        if (g != null) Minecraft.func_71410_x().field_71466_p.func_78261_a("Голосовая группа: " + g.name, 4, 4, 0xFFFFFFFF);
    }
}

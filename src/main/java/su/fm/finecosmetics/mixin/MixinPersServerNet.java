package su.fm.finecosmetics.mixin;

import net.minecraft.entity.player.EntityPlayerMP;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import su.fm.finecosmetics.server.LongList;

/**
 * Gives {@link LongList} the first chance to send a Personalize packet to a player; the original
 * {@code SendToPlayer} is skipped when it has sent it.
 */
@Pseudo
@Mixin(targets = "com.denr01.personalize.server.network.PluginNetworkManager", remap = false)
public abstract class MixinPersServerNet {

    @Inject(method = "SendToPlayer", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void finecosmetics$sendToPlayer(EntityPlayerMP player, @Coerce Object packet, CallbackInfo ci) {
        // Cancel only when LongList sent the packet, otherwise the original send runs.
        if (LongList.send(player, packet)) ci.cancel();
    }
}

package su.fm.finecosmetics.mixin;

import io.netty.buffer.ByteBuf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import su.fm.finecosmetics.client.LongList;

/**
 * Gives {@link LongList} the first chance to decode a Personalize packet; the original
 * {@code fromBytes} is skipped when it has read the buffer.
 */
@Pseudo
@Mixin(targets = "com.denr01.personalize.network.PacketMessage", remap = false)
public abstract class MixinPersPacketMessage {

    @Inject(method = "fromBytes", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void finecosmetics$fromBytes(ByteBuf buf, CallbackInfo ci) {
        // Cancel only when LongList consumed the buffer, otherwise the original decoder runs.
        if (LongList.read(this, buf)) ci.cancel();
    }
}

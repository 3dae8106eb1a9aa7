// The bootstrap entry of the host's mixin service.
package standin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class MixinServiceBoot implements IMixinServiceBootstrap {
    public String getName() { return "StandinHost"; }

    public String getServiceClassName() { return "standin.MixinService"; }

    /**
     * No bootstrap work is done here.
     */
    public void bootstrap() {
    }
}

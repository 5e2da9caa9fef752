// Part of the stand-in host: names the host's mixin service to sponge-mixin; nothing to set up before it.
package standin.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class StandinMixinServiceBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "Standin"; }
    @Override public String getServiceClassName() { return StandinMixinService.class.getName(); }
    @Override public void bootstrap() { }
}

// Stands in for the mod loader's Mixin platform agent: it tells Mixin the side the host runs, so
// that the configs' common and side lists apply.
package net.neoforged.fml.loading;

import java.util.Collection;
import java.util.List;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;

public final class HostMixinPlatformAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    @Override public void init() {}

    /**
     * The host process may start the client beside its server (HostLoader.client()), and a class
     * is transformed once, so the configs' client lists apply from the start.
     */
    @Override public String getSideName() { return "CLIENT"; }

    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
}

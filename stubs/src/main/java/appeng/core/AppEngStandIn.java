// Stand-in for AE2's mod class: registers the AE2 blocks and items that others name on its mod
// bus.
package appeng.core;

import appeng.core.definitions.AEBlockEntities;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod("ae2")
public final class AppEngStandIn {
    public AppEngStandIn(IEventBus bus) {
        AEBlocks.register(bus);
        AEBlockEntities.register(bus);
        AEItems.register(bus);
    }
}

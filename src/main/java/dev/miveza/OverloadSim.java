package dev.miveza;

import dev.miveza.config.MachineSettings;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserSettings;
import dev.miveza.multiblock.MultiblockContent;
import dev.miveza.workstation.WorkstationContent;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

@Mod("overload_sim")
public final class OverloadSim {
    public OverloadSim(IEventBus bus, ModContainer container) {
        ModContent.register(bus);
        LaserContent.register(bus);
        WorkstationContent.register(bus);
        MultiblockContent.register(bus);
        container.registerConfig(ModConfig.Type.COMMON, MachineSettings.SPEC, "overload_sim-machines.toml");
        container.registerConfig(ModConfig.Type.COMMON, LaserSettings.SPEC, "overload_sim-laser.toml");
        bus.addListener(FMLCommonSetupEvent.class, event -> event.enqueueWork(() -> {
            LaserContent.setup();
            WorkstationContent.setup();
        }));
        bus.addListener(RegisterCapabilitiesEvent.class, event -> {
            LaserContent.capabilities(event);
            WorkstationContent.capabilities(event);
            MultiblockContent.capabilities(event);
        });
    }
}

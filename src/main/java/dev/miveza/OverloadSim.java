package dev.miveza;

import dev.miveza.config.MachineSettings;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

@Mod("overload_sim")
public final class OverloadSim {
    public OverloadSim(IEventBus bus, ModContainer container) {
        ModContent.register(bus);
        container.registerConfig(ModConfig.Type.COMMON, MachineSettings.SPEC, "overload_sim-machines.toml");
    }
}

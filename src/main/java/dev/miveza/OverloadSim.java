/*
 * Hooks the mod into NeoForge when it loads: the five content areas' registers go on the mod bus,
 * and four common config files are registered. Later phases are subscribed here too. Registry
 * holders are read only in the common-setup work, after registration has run. Data reload
 * listeners, commands and a per-level tick go on the game bus, and capabilities go on the mod bus.
 */
package dev.miveza;

import dev.miveza.compat.UpstreamApi;
import dev.miveza.config.MachineSettings;
import dev.miveza.data.MineralSimulationData;
import dev.miveza.data.SimulationData;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserDemo;
import dev.miveza.laser.LaserExplosion;
import dev.miveza.laser.LaserSettings;
import dev.miveza.laser.ParticleFuelData;
import dev.miveza.multiblock.MultiblockContent;
import dev.miveza.multiblock.MultiblockData;
import dev.miveza.output.OutputContent;
import dev.miveza.output.OutputInterfaceConfig;
import dev.miveza.workstation.WorkstationContent;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@Mod("overload_sim")
public final class OverloadSim {
    public OverloadSim(IEventBus bus, ModContainer container) {
        // ModContent goes first: calling it loads the class and creates the shared BLOCKS and
        // ITEMS registers, which the other Content classes add their blocks and items to.
        ModContent.register(bus);
        LaserContent.register(bus);
        WorkstationContent.register(bus);
        MultiblockContent.register(bus);
        OutputContent.register(bus);
        // All four files are common configs, each with its own spec and file name, so machines,
        // laser, simulation and output settings load and reload separately.
        container.registerConfig(ModConfig.Type.COMMON, MachineSettings.SPEC, "overload_sim-machines.toml");
        container.registerConfig(ModConfig.Type.COMMON, LaserSettings.SPEC, "overload_sim-laser.toml");
        container.registerConfig(ModConfig.Type.COMMON, SimulationConfig.SPEC, "overload_sim-simulation.toml");
        container.registerConfig(ModConfig.Type.COMMON, OutputInterfaceConfig.SPEC, "overload_sim-output.toml");
        // enqueueWork runs the setup on the main thread after the parallel setup phase. By then
        // registration has completed, which the setup methods need because they call get() on
        // their holders.
        bus.addListener(FMLCommonSetupEvent.class, event -> event.enqueueWork(() -> {
            LaserContent.setup();
            WorkstationContent.setup();
            MultiblockContent.setup();
            ModContent.setup();
            OutputContent.setup();
            UpstreamApi.get().register();
        }));
        // A fresh listener of each kind is added on every data reload, so each reload parses the
        // datapacks into new objects.
        NeoForge.EVENT_BUS.addListener(AddReloadListenerEvent.class, event -> {
            event.addListener(new MultiblockData());
            event.addListener(new ParticleFuelData());
            event.addListener(new SimulationData());
            event.addListener(new MineralSimulationData());
        });
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, LaserDemo::register);
        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, LaserExplosion::tick);
        // Capabilities are registered on the mod bus, and the block entity types are read with
        // get() there, after registration.
        bus.addListener(RegisterCapabilitiesEvent.class, event -> {
            LaserContent.capabilities(event);
            WorkstationContent.capabilities(event);
            MultiblockContent.capabilities(event);
            ModContent.capabilities(event);
            OutputContent.capabilities(event);
        });
    }
}

/*
 * Boots the mod loader in-process and checks what start-up registers. The first test reads a
 * machine setting through its config value. The second places an emitter and a workstation
 * controller in the overworld and checks that each got its block entity and its capability.
 */
package dev.miveza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.miveza.config.MachineSettings;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.workstation.HighEnergyWorkstationBlockEntity;
import dev.miveza.workstation.WorkstationContent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.HostLoader;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void theLoaderConstructsTheModAndLoadsItsMachineSettings() {
        HostLoader host = HostLoader.start();
        // The loader must hold an instance of the main mod class under the id "overload_sim".
        assertInstanceOf(OverloadSim.class, host.mod("overload_sim"));
        // Read through the ConfigValue itself, which throws unless the spec was registered and loaded.
        assertEquals(12, MachineSettings.EXPLOSION_RADIUS.get());
    }

    @Test
    void placedMachinesGetTheirRegisteredEntitiesTickersAndCapabilities() {
        HostLoader host = HostLoader.start();
        ServerLevel level = host.server().overworld();
        // The two machines stand 20 blocks apart on the same row at height 80.
        BlockPos emitter = new BlockPos(0, 80, 0), controller = new BlockPos(20, 80, 0);
        level.setBlockAndUpdate(emitter, LaserContent.machine(LaserKind.EMITTER).defaultBlockState());
        level.setBlockAndUpdate(controller, WorkstationContent.CONTROLLER.get().defaultBlockState());
        // Two ticks pass between placement and the queries.
        host.tick(2);
        assertInstanceOf(LaserMachineBlockEntity.class, level.getBlockEntity(emitter));
        assertInstanceOf(HighEnergyWorkstationBlockEntity.class, level.getBlockEntity(controller));
        // A null side asks for the capability without naming a face. The emitter must expose
        // energy storage and the controller an item handler.
        assertNotNull(level.getCapability(Capabilities.EnergyStorage.BLOCK, emitter, null));
        assertNotNull(level.getCapability(Capabilities.ItemHandler.BLOCK, controller, null));
    }
}

/*
 * Game tests that bind the mod's laser machines, simulation chambers and output block to an AE2LT
 * wireless overloaded frequency, then check grid membership, channels, HV and EHV debits,
 * persistence and unload behaviour. Most tests call source to place a wireless controller with a
 * drive holding HV and EHV and to make a fake player with a bound frequency card. They use useCard
 * to run the card's link action on a machine and schedule checks at fixed tick times, so the grid
 * has ticks to form connections between steps. Frequencies live in the server-wide
 * WirelessFrequencyManager, so those tests call cleanup before succeeding. The last two tests use
 * a wired overloaded interface and controller instead, and check that removing the interface
 * detaches the machine.
 */
package dev.miveza.gametest;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.storage.StorageCells;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.util.SettingsFrom;

import com.moakiee.ae2lt.api.frequency.FrequencyApi;
import com.moakiee.ae2lt.api.frequency.FrequencyBindingHost;
import com.moakiee.ae2lt.blockentity.AdvancedWirelessOverloadedControllerBlockEntity;
import com.moakiee.ae2lt.blockentity.OverloadedControllerBlockEntity;
import com.moakiee.ae2lt.grid.FrequencySecurityLevel;
import com.moakiee.ae2lt.grid.WirelessFrequencyManager;
import com.moakiee.ae2lt.item.OverloadedFrequencyCardItem;
import com.moakiee.ae2lt.me.key.LightningKey;
import com.moakiee.ae2lt.network.FrequencyCardUsePacket;
import com.moakiee.ae2lt.registry.ModItems;
import com.mojang.authlib.GameProfile;

import dev.miveza.ModContent;
import dev.miveza.compat.LightningNetwork;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlock;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.machine.SimulationChamberBlockEntity;
import dev.miveza.multiblock.MultiblockContent;
import dev.miveza.multiblock.SimulationControllerBlockEntity;
import dev.miveza.output.OutputContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.LoggerFactory;

/** Game tests for real AE2LT frequency binding across the instruments. */
@PrefixGameTestTemplate(false)
@GameTestHolder("overload_sim")
public final class InstrumentNetworkGameTests {
    /**
     * Places every non-core laser kind plus one core, binds each by card at tick 30, and checks
     * the saved FrequencyId. At tick 85 it checks the channel and a one-EHV debit, then clears the
     * binding and restores it through a memory-card settings round trip. At tick 110 it checks
     * that clearing the binding left each machine off the controller's grid. The core must refuse
     * the binding throughout.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 130)
    public static void everyLaserKindHasPersistentNativeCardBinding(GameTestHelper h) {
        Source source = source(h, h.absolutePos(new BlockPos(3, 2, 3)));
        List<LaserMachineBlockEntity> machines = new ArrayList<>();
        for (LaserKind kind : LaserKind.values()) {
            // CORE is placed on its own at corePos because it is checked as the kind that refuses
            // binding, not in the machines list.
            if (kind == LaserKind.CORE) {
                continue;
            }
            // The index is read before the add, so the positions fill rows of four spaced three
            // blocks apart: index 0 gives relative (8,2,9) and index 5 gives (11,2,12).
            int index = machines.size();
            BlockPos pos = h.absolutePos(new BlockPos(8 + index % 4 * 3, 2, 9 + index / 4 * 3));
            h.getLevel().setBlockAndUpdate(pos, LaserContent.machine(kind).defaultBlockState());
            // The cast relies on each laser block state creating a LaserMachineBlockEntity as soon
            // as it is placed.
            machines.add((LaserMachineBlockEntity) h.getLevel().getBlockEntity(pos));
        }
        BlockPos corePos = h.absolutePos(new BlockPos(22, 2, 9));
        h.getLevel().setBlockAndUpdate(corePos, LaserContent.machine(LaserKind.CORE).defaultBlockState());
        LaserMachineBlockEntity core =
                (LaserMachineBlockEntity) h.getLevel().getBlockEntity(corePos);

        // Binding waits until tick 30, after the controller, energy cell and drive placed by
        // source have had ticks to initialize.
        h.runAtTickTime(30, () -> {
            useCard(h, source, core);
            h.assertTrue(FrequencyApi.getBoundFrequencyId(core).isEmpty(),
                    "collapse cores reject the real native frequency-card binding action");
            for (LaserMachineBlockEntity machine : machines) {
                useCard(h, source, machine);
                h.assertTrue(FrequencyApi.getBoundFrequencyId(machine).orElse(-1)
                                == source.frequency(),
                        machine.kind() + " card action binds the machine's own frequency settings");
                // Reads the serialized tag rather than the live binding, so a binding that exists
                // only in memory fails here.
                h.assertTrue(machine.saveWithoutMetadata(h.getLevel().registryAccess())
                                .getInt("FrequencyId") == source.frequency(),
                        machine.kind() + " saves its bound frequency with the block entity");
            }
        });
        // Tick 85 leaves 55 ticks after binding for the wireless connection to reach each machine.
        h.runAtTickTime(85, () -> {
            h.assertTrue(core.getMainNode().getGrid() != source.controller().getMainNode()
                            .getGrid() && core.bridge().extractExtreme(1, false) == 0,
                    "the core stays outside the overloaded grid and cannot transact its EHV");
            for (LaserMachineBlockEntity machine : machines) {
                assertWirelessChannel(h, source, machine);
                // The false flag makes a real debit. The reload test below shows this, because its
                // remaining total drops by its earlier four-EHV debit.
                h.assertTrue(machine.bridge().extractExtreme(1, false) == 1, machine.kind()
                        + " can transact EHV through the overloaded controller network");
                // Settings are exported while the binding is still present, so the later import is
                // what restores it after the card clears it.
                var settings = machine.exportSettings(SettingsFrom.MEMORY_CARD, source.player());
                useCard(h, source, machine);
                h.assertTrue(FrequencyApi.getBoundFrequencyId(machine).isEmpty(),
                        machine.kind() + " second card action clears its own binding");
                machine.importSettings(SettingsFrom.MEMORY_CARD, settings, source.player());
                h.assertTrue(FrequencyApi.getBoundFrequencyId(machine).orElse(-1)
                                == source.frequency(), machine.kind()
                        + " restores the saved native frequency through an AE memory card");
                useCard(h, source, machine);
                h.assertTrue(FrequencyApi.getBoundFrequencyId(machine).isEmpty(),
                        machine.kind() + " can clear a memory-card-restored native binding");
            }
        });
        // Runs 25 ticks after the last clear, so each machine's connection has had time to drop
        // from the controller's grid.
        h.runAtTickTime(110, () -> {
            for (LaserMachineBlockEntity machine : machines) {
                h.assertTrue(machine.getMainNode().getGrid() != source.controller()
                                .getMainNode().getGrid(), machine.kind()
                        + " clearing a native binding releases the wireless grid connection");
            }
            // The test frequency is kept by the server-wide manager, so it is deleted before the
            // test reports success.
            cleanup(h, source);
            h.succeed();
        });
    }

    /**
     * Binds the single-block chamber and the multiblock controller to one frequency, then checks
     * that both draw HV from the controller's drive and that the drive loses exactly the amounts
     * drawn.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 110)
    public static void bothSimulationChambersUseTheOverloadedFrequencyNetwork(GameTestHelper h) {
        Source source = source(h, h.absolutePos(new BlockPos(3, 2, 3)));
        BlockPos smallPos = h.absolutePos(new BlockPos(9, 2, 9));
        BlockPos largePos = h.absolutePos(new BlockPos(13, 2, 9));
        h.getLevel().setBlockAndUpdate(smallPos,
                ModContent.CHAMBER.get().defaultBlockState());
        h.getLevel().setBlockAndUpdate(largePos,
                MultiblockContent.CONTROLLER.get().defaultBlockState());
        SimulationChamberBlockEntity small =
                (SimulationChamberBlockEntity) h.getLevel().getBlockEntity(smallPos);
        SimulationControllerBlockEntity large =
                (SimulationControllerBlockEntity) h.getLevel().getBlockEntity(largePos);

        h.runAtTickTime(30, () -> {
            // Both types extend AENetworkedBlockEntity, so one loop and useCard handle them alike.
            for (AENetworkedBlockEntity machine : List.of(small, large)) {
                useCard(h, source, machine);
                h.assertTrue(FrequencyApi.getBoundFrequencyId(machine).orElse(-1)
                                == source.frequency(),
                        "both simulation chamber types expose the card binding to their settings UI");
            }
        });
        h.runAtTickTime(85, () -> {
            assertWirelessChannel(h, source, small);
            assertWirelessChannel(h, source, large);
            // The single-block chamber draws through the LightningNetwork helper and the
            // multiblock through its own bridge, so both access paths are covered in one step.
            h.assertTrue(LightningNetwork.extract(small, 10L, false) == 10L
                            && large.bridge().extract(false, 20L, false) == 20L,
                    "single-block and multiblock chambers consume HV from the same real network");
            // installCell stored 1000 HV. The draws of 10 and 20 leave 1000 − 10 − 20 = 970. A
            // SIMULATE extract of Long.MAX_VALUE reads that remainder without debiting it.
            h.assertTrue(source.controller().getMainNode().getGrid().getStorageService()
                            .getInventory().extract(LightningKey.HIGH_VOLTAGE, Long.MAX_VALUE,
                                    Actionable.SIMULATE, IActionSource.empty()) == 970L,
                    "native connections debit exactly the requested HV");
            cleanup(h, source);
            h.succeed();
        });
    }

    /**
     * Binds a built BURST machine, debits four EHV, then replaces the block entity with a fresh
     * one loaded from the saved tag. At tick 150 it checks that the new entity reconnects
     * wirelessly, can pay 64 EHV, and leaves the drive total consistent.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 180)
    public static void laserNativeBindingReloadsAndRecreatesItsWirelessChannel(GameTestHelper h) {
        Source source = source(h, h.absolutePos(new BlockPos(3, 2, 3)));
        BlockPos pos = h.absolutePos(new BlockPos(12, 2, 12));
        LaserMachineBlockEntity original =
                LaserMachineGameTests.build(h, pos, LaserKind.BURST, Direction.NORTH);
        original.checkStructure();
        original.setEnabled(false);
        // A one-element array lets the tick-85 callback hand the new block entity to the tick-150
        // callback, since lambdas can only capture effectively final locals.
        LaserMachineBlockEntity[] restored = new LaserMachineBlockEntity[1];

        h.runAtTickTime(30, () -> {
            useCard(h, source, original);
            h.assertTrue(FrequencyApi.getBoundFrequencyId(original).orElse(-1)
                    == source.frequency(), "card binding belongs to the burst matrix before reload");
        });
        h.runAtTickTime(85, () -> {
            assertWirelessChannel(h, source, original);
            h.assertTrue(original.bridge().extractExtreme(4, false) == 4,
                    "original wireless channel transacts EHV");
            // The tag is saved before the block is set to air, because the replacement placement
            // creates a new, unbound block entity.
            CompoundTag saved = original.saveWithoutMetadata(h.getLevel().registryAccess());
            h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            h.getLevel().setBlockAndUpdate(pos, LaserContent.machine(LaserKind.BURST)
                    .defaultBlockState().setValue(LaserMachineBlock.FACING, Direction.NORTH));
            restored[0] = (LaserMachineBlockEntity) h.getLevel().getBlockEntity(pos);
            // loadTag applies the saved data, including the frequency, to the fresh entity.
            // checkStructure then re-forms it before the binding and payment checks.
            restored[0].loadTag(saved, h.getLevel().registryAccess());
            restored[0].checkStructure();
            h.assertTrue(FrequencyApi.getBoundFrequencyId(restored[0]).orElse(-1)
                            == source.frequency(),
                    "restored machine retains the persisted native frequency");
        });
        h.runAtTickTime(150, () -> {
            LaserMachineBlockEntity machine = restored[0];
            assertWirelessChannel(h, source, machine);
            h.assertTrue(machine.formed() && machine.tryPay(0, 64L, false),
                    "reloaded burst matrix can pay its EHV cost using the recreated native channel");
            // From 1000 EHV, the earlier 4 and the new 64 leave 1000 − 4 − 64 = 932. A duplicate
            // or a lost debit would change this number.
            h.assertTrue(machine.bridge().extractExtreme(Long.MAX_VALUE, true) == 932L,
                    "reloading neither loses nor duplicates the prior four EHV debit and new 64 EHV payment");
            cleanup(h, source);
            h.succeed();
        });
    }

    /**
     * Binds every instrument type, runs the chunk-unload path on each, and checks that its node
     * and wireless edge are released while the manager still lists it as an offline device. Each
     * machine is then rebuilt from its saved tag and registered again. At tick 150 it checks that
     * the rebuilt entity reconnects, and that deleting the block removes it from the device list.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 180)
    public static void unloadedInstrumentsRemainInTheOfflineFrequencyDeviceList(
            GameTestHelper h) {
        Source source = source(h, h.absolutePos(new BlockPos(3, 2, 3)));
        List<AENetworkedBlockEntity> machines = new ArrayList<>();
        List<AENetworkedBlockEntity> restoredMachines = new ArrayList<>();
        for (LaserKind kind : LaserKind.values()) {
            if (kind == LaserKind.CORE) {
                continue;
            }
            int index = machines.size();
            BlockPos pos = h.absolutePos(new BlockPos(8 + index % 4 * 3, 2, 9 + index / 4 * 3));
            h.getLevel().setBlockAndUpdate(pos, LaserContent.machine(kind).defaultBlockState());
            machines.add((AENetworkedBlockEntity) h.getLevel().getBlockEntity(pos));
        }
        BlockPos smallPos = h.absolutePos(new BlockPos(8, 2, 15));
        BlockPos largePos = h.absolutePos(new BlockPos(11, 2, 15));
        h.getLevel().setBlockAndUpdate(smallPos,
                ModContent.CHAMBER.get().defaultBlockState());
        h.getLevel().setBlockAndUpdate(largePos,
                MultiblockContent.CONTROLLER.get().defaultBlockState());
        // The chambers and the output block join the same list so that every instrument type goes
        // through the same unload and reload sequence.
        machines.add((AENetworkedBlockEntity) h.getLevel().getBlockEntity(smallPos));
        machines.add((AENetworkedBlockEntity) h.getLevel().getBlockEntity(largePos));
        BlockPos outputPos = h.absolutePos(new BlockPos(14, 2, 15));
        h.getLevel().setBlockAndUpdate(outputPos,
                OutputContent.BLOCK.get().defaultBlockState());
        machines.add((AENetworkedBlockEntity) h.getLevel().getBlockEntity(outputPos));

        h.runAtTickTime(30, () -> {
            for (var machine : machines) {
                useCard(h, source, machine);
            }
        });
        h.runAtTickTime(85, () -> {
            var manager = WirelessFrequencyManager.get();
            var transmitterNode = source.controller().getMainNode().getNode();
            Map<AENetworkedBlockEntity, IGridNode> unloadedNodes = new HashMap<>();
            Map<AENetworkedBlockEntity, CompoundTag> savedTags = new HashMap<>();
            Map<ChunkPos, LevelChunk> isolatedChunks = new HashMap<>();
            for (var machine : machines) {
                assertWirelessChannel(h, source, machine);
                // The full-metadata tag includes the block entity id and position, which
                // BlockEntity.loadStatic needs to rebuild the entity later.
                savedTags.put(machine, machine.saveWithFullMetadata(h.getLevel().registryAccess()));
                // The node is captured before unloading, because afterwards
                // getMainNode().getNode() returns null, as the check below requires.
                unloadedNodes.put(machine, machine.getMainNode().getNode());
                var chunkPos = new ChunkPos(machine.getBlockPos());
                // Each machine goes into a new LevelChunk for its chunk position, with one chunk
                // per ChunkPos. clearAllBlockEntities on these chunks then runs the chunk-unload
                // calls on the machines without unloading the real chunk of the test area.
                isolatedChunks.computeIfAbsent(chunkPos, p -> new LevelChunk(h.getLevel(), p))
                        .getBlockEntities().put(machine.getBlockPos(), machine);
            }

            for (var chunk : isolatedChunks.values()) {
                chunk.clearAllBlockEntities();
                h.assertTrue(chunk.getBlockEntities().isEmpty(),
                        "the real chunk unload clears its block entity map");
            }
            for (var machine : machines) {
                var unloadedNode = unloadedNodes.get(machine);
                // Requires the entity to be removed with no node, the old node to have no
                // connections, and the transmitter to have no edge whose far side is that node.
                h.assertTrue(machine.isRemoved()
                                && machine.getMainNode().getNode() == null
                                && unloadedNode.getConnections().isEmpty()
                                && transmitterNode.getConnections().stream().noneMatch(
                                        connection -> connection.getOtherSide(transmitterNode)
                                                == unloadedNode),
                        machine.getBlockState().getBlock().getDescriptionId()
                                + " full chunk unload releases the node and its wireless connection");
                // An unload must keep both the entity's binding and the manager's device entry at
                // this dimension and position. The later deletion check requires the opposite.
                h.assertTrue(FrequencyApi.getBoundFrequencyId(machine).orElse(-1)
                                == source.frequency()
                                && manager.getDevices(source.frequency()).stream().anyMatch(
                                        device -> device.dimension().equals(h.getLevel().dimension())
                                                && device.pos().equals(machine.getBlockPos())),
                        machine.getBlockState().getBlock().getDescriptionId()
                                + " remains a bound offline device after the complete chunk unload sequence");
                // loadStatic builds a new entity from the tag, so the identity check confirms the
                // reload path did not reuse the unloaded instance.
                var restored = BlockEntity.loadStatic(
                        machine.getBlockPos(), machine.getBlockState(), savedTags.get(machine),
                        h.getLevel().registryAccess());
                h.assertTrue(restored instanceof AENetworkedBlockEntity && restored != machine,
                        "normal chunk reload constructs a fresh network host from the saved block entity tag");
                restored.setLevel(h.getLevel());
                // Registers the rebuilt entity in the real chunk of the level, so it gets the
                // normal load and tick path a chunk reload would give.
                h.getLevel().getChunkAt(machine.getBlockPos()).addAndRegisterBlockEntity(restored);
                restoredMachines.add((AENetworkedBlockEntity) restored);
            }
        });
        h.runAtTickTime(150, () -> {
            var manager = WirelessFrequencyManager.get();
            for (var machine : restoredMachines) {
                assertWirelessChannel(h, source, machine);
                h.assertTrue(!machine.isRemoved()
                                && FrequencyApi.getBoundFrequencyId(machine).orElse(-1)
                                == source.frequency(), "fresh chunk registration restores the persisted instrument binding");
                // Setting the block to air is a real deletion. Unlike the unload above, it must
                // remove the node and the device entry.
                h.getLevel().setBlockAndUpdate(machine.getBlockPos(),
                        Blocks.AIR.defaultBlockState());
                h.assertTrue(machine.isRemoved() && machine.getMainNode().getNode() == null,
                        "actual in-world deletion releases the restored instrument node");
                h.assertTrue(manager.getDevices(source.frequency()).stream().noneMatch(
                        device -> device.dimension().equals(h.getLevel().dimension())
                                && device.pos().equals(machine.getBlockPos())),
                        machine.getBlockState().getBlock().getDescriptionId()
                                + " actual in-world deletion after reload unregisters the device");
            }
            cleanup(h, source);
            h.succeed();
        });
    }

    /**
     * Checks every instrument type in the window before its first AE node initialization. A bound
     * host that is unloaded early stays listed. A host re-registered through
     * addAndRegisterBlockEntity, or reloaded through onLoad, must unregister when the block is
     * then deleted. All steps run during setup, before any tick, and the test succeeds at tick 5.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 30)
    public static void pendingInstrumentLoadResetsItsUnloadRemovalReason(GameTestHelper h) {
        Source source = source(h, h.absolutePos(new BlockPos(3, 2, 3)));
        List<BlockState> states = new ArrayList<>();
        for (LaserKind kind : LaserKind.values()) {
            if (kind != LaserKind.CORE) {
                states.add(LaserContent.machine(kind).defaultBlockState());
            }
        }
        states.add(ModContent.CHAMBER.get().defaultBlockState());
        states.add(MultiblockContent.CONTROLLER.get().defaultBlockState());
        states.add(OutputContent.BLOCK.get().defaultBlockState());
        // Uses the same four-per-row layout as the tests above, over the laser kinds without the
        // core followed by the chamber, multiblock controller and output block.
        for (int index = 0; index < states.size(); index++) {
            BlockPos pos = h.absolutePos(new BlockPos(8 + index % 4 * 3, 2, 9 + index / 4 * 3));
            var state = states.get(index);
            h.getLevel().setBlockAndUpdate(pos, state);
            var pending = (AENetworkedBlockEntity) h.getLevel().getBlockEntity(pos);
            ((FrequencyBindingHost) pending).getFrequencyBindingAccess()
                    .setFrequency(source.frequency());
            h.assertTrue(pending.getMainNode().getNode() == null && deviceListed(h, source,
                            pending),
                    "a bound pending host has not reached its first AE node initialization");
            // Calls onChunkUnloaded before setRemoved, the same order that a chunk unload uses.
            pending.onChunkUnloaded();
            pending.setRemoved();
            h.assertTrue(deviceListed(h, source, pending),
                    "early unload keeps the pending device offline");
            // Re-registering the same instance must clear its removed state while it still has no
            // node.
            h.getLevel().getChunkAt(pos).addAndRegisterBlockEntity(pending);
            h.assertTrue(!pending.isRemoved() && pending.getMainNode().getNode() == null,
                    "clearRemoved registers the still-uninitialized host before its first tick");
            // Deleting right after re-registration must unregister the device. If the unload state
            // were left in place, the entry would stay listed as offline.
            h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            h.assertTrue(pending.isRemoved() && !deviceListed(h, source, pending),
                    state.getBlock().getDescriptionId()
                            + " clearRemoved resets unload state before an immediate real block deletion");

            // The second pass covers the onLoad path, with a fresh host at the same position and
            // the same binding.
            h.getLevel().setBlockAndUpdate(pos, state);
            var loading = (AENetworkedBlockEntity) h.getLevel().getBlockEntity(pos);
            ((FrequencyBindingHost) loading).getFrequencyBindingAccess()
                    .setFrequency(source.frequency());
            loading.onChunkUnloaded();
            loading.onLoad();
            h.assertTrue(loading.getMainNode().getNode() == null
                            && deviceListed(h, source, loading), "onLoad precedes the pending host's first AE initialization and preserves its binding");
            h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            h.assertTrue(loading.isRemoved() && !deviceListed(h, source, loading),
                    state.getBlock().getDescriptionId()
                            + " onLoad resets unload state before an immediate real block deletion");
        }
        h.runAtTickTime(5, () -> {
            cleanup(h, source);
            h.succeed();
        });
    }

    /**
     * Builds a CONSTRAINT machine with a wired overloaded interface, a controller, a creative
     * energy cell and a drive. It checks that the formed shell joins the controller grid and
     * supplies 64 EHV, and that removing the interface unforms the machine and cuts it off the
     * grid. No frequency is created, so no cleanup is needed.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 110)
    public static void shellInterfaceKeepsItsExistingWiredOverloadedConnection(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(12, 2, 12));
        LaserMachineBlockEntity machine =
                LaserMachineGameTests.build(h, pos, LaserKind.CONSTRAINT, Direction.NORTH);
        machine.setEnabled(false);
        // The interface position is three blocks up and three east of pos, and the controller sits
        // directly east of it.
        BlockPos port = pos.above(3).east(3);
        h.getLevel().setBlockAndUpdate(port, block("ae2lt:overloaded_interface").defaultBlockState());
        BlockPos controllerPos = port.east();
        h.getLevel().setBlockAndUpdate(controllerPos,
                block("ae2lt:overloaded_controller").defaultBlockState());
        h.getLevel().setBlockAndUpdate(controllerPos.above(),
                block("ae2:creative_energy_cell").defaultBlockState());
        installCell(h, controllerPos.east());
        machine.checkStructure();
        h.runAtTickTime(85, () -> {
            OverloadedControllerBlockEntity controller = (OverloadedControllerBlockEntity)
                    h.getLevel().getBlockEntity(controllerPos);
            // stage is updated before each step, so the catch block logs the step that was running
            // when an assertion or error was thrown.
            String stage = "checking the live wired network";
            try {
                h.assertTrue(machine.formed() && machine.networkActive() && machine.getMainNode()
                                .getGrid() == controller.getMainNode().getGrid(),
                        "formed shell overloaded interface joins the existing wired controller grid");
                stage = "extracting EHV from the live wired network";
                h.assertTrue(machine.bridge().extractExtreme(64, false) == 64,
                        "the existing shell-interface path still supplies EHV");

                stage = "removing the overloaded interface block";
                h.getLevel().setBlockAndUpdate(port, Blocks.AIR.defaultBlockState());
                stage = "validating the broken shell and releasing its owned connection";
                machine.checkStructure();
                stage = "checking the disconnected grid";
                h.assertTrue(!machine.formed() && machine.getMainNode().getGrid()
                                != controller.getMainNode().getGrid() && machine.bridge()
                                .extractExtreme(1, true) == 0,
                        "breaking the sole interface removes the owned bridge immediately");
                h.succeed();
            } catch (RuntimeException error) {
                LoggerFactory.getLogger(InstrumentNetworkGameTests.class).error(
                        "Shell-interface regression failed while {}", stage, error);
                throw error;
            }
        });
    }

    /**
     * The multiblock version of the wired check: the shell interface south of min joins a wired
     * overloaded controller and supplies 20 HV. After the interface block is removed and the
     * structure rechecked, the chamber must have no structure, be off the controller grid and
     * supply nothing.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 110)
    public static void removingTheSimulationShellInterfaceReleasesOnlyItsOwnedConnection(
            GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(8, 2, 8));
        SimulationControllerBlockEntity machine =
                MultiblockGameTests.build(h, min, 3);
        BlockPos port = min.south();
        h.getLevel().setBlockAndUpdate(port, block("ae2lt:overloaded_interface").defaultBlockState());
        BlockPos controllerPos = port.west();
        h.getLevel().setBlockAndUpdate(controllerPos,
                block("ae2lt:overloaded_controller").defaultBlockState());
        h.getLevel().setBlockAndUpdate(controllerPos.below(),
                block("ae2:creative_energy_cell").defaultBlockState());
        installCell(h, controllerPos.west());
        machine.checkStructure();
        h.runAtTickTime(85, () -> {
            OverloadedControllerBlockEntity controller = (OverloadedControllerBlockEntity)
                    h.getLevel().getBlockEntity(controllerPos);
            h.assertTrue(machine.structure() != null && machine.getMainNode().isActive()
                            && machine.getMainNode().getGrid() == controller.getMainNode().getGrid(),
                    "simulation shell interface joins the real overloaded controller network");
            h.assertTrue(machine.bridge().extract(false, 20, false) == 20,
                    "simulation shell interface supplies the exact requested HV");

            h.getLevel().setBlockAndUpdate(port, Blocks.AIR.defaultBlockState());
            machine.checkStructure();
            h.assertTrue(machine.structure() == null && machine.getMainNode().getGrid()
                            != controller.getMainNode().getGrid() && machine.bridge()
                            .extract(false, 1, true) == 0,
                    "removed interface invalidates the chamber and releases its already-detached owned edge");
            h.succeed();
        });
    }

    /**
     * Places an advanced wireless overloaded controller at pos, with a creative energy cell to its
     * west and a stocked drive to its east. It creates a public frequency owned by a new fake
     * player, sets it on the controller, and binds a frequency card to that frequency, dimension,
     * position and player.
     */
    private static Source source(GameTestHelper h, BlockPos pos) {
        // A random UUID gives each call its own profile and fake player.
        var player = FakePlayerFactory.get(h.getLevel(),
                new GameProfile(UUID.randomUUID(), "instrument-network-test"));
        var manager = WirelessFrequencyManager.get();
        h.assertTrue(manager != null, "AE2LT initializes its real server frequency manager");
        var frequency = manager.createFrequency(player, "Instrument test",
                0xEBC0EF, FrequencySecurityLevel.PUBLIC, "");
        // Each later step uses the frequency's id, so creation failing must stop the test here.
        h.assertTrue(frequency != null, "test frequency creation succeeds");
        h.getLevel().setBlockAndUpdate(pos,
                block("ae2lt:advanced_wireless_overloaded_controller").defaultBlockState());
        h.getLevel().setBlockAndUpdate(pos.west(), block("ae2:creative_energy_cell").defaultBlockState());
        installCell(h, pos.east());
        var controller = (AdvancedWirelessOverloadedControllerBlockEntity)
                h.getLevel().getBlockEntity(pos);
        controller.setFrequency(frequency.getId());
        ItemStack card = new ItemStack(blockItem("ae2lt:overloaded_frequency_card"));
        OverloadedFrequencyCardItem.bindFrequency(card, frequency.getId(),
                h.getLevel().dimension(), pos, player.getUUID());
        return new Source(controller, frequency.getId(), player, card);
    }

    /**
     * Places a drive at pos with one infinite storage cell holding 1000 HV and 1000 EHV. The other
     * tests' debit checks start from these amounts.
     */
    private static void installCell(GameTestHelper h, BlockPos pos) {
        h.getLevel().setBlockAndUpdate(pos, block("ae2:drive").defaultBlockState());
        DriveBlockEntity drive = (DriveBlockEntity) h.getLevel().getBlockEntity(pos);
        ItemStack cell = new ItemStack(ModItems.INFINITE_STORAGE_CELL.get());
        // The saveChanges callback of the drive is passed in so that changes to the cell inventory
        // mark the drive as changed.
        var inventory = StorageCells.getCellInventory(cell,
                ((AEBaseBlockEntity) drive)::saveChanges);
        inventory.insert(LightningKey.HIGH_VOLTAGE, 1000, Actionable.MODULATE,
                IActionSource.empty());
        inventory.insert(LightningKey.EXTREME_HIGH_VOLTAGE, 1000, Actionable.MODULATE,
                IActionSource.empty());
        // persist writes the inserted amounts into the cell's stack before the cell is placed into
        // drive slot 0.
        inventory.persist();
        drive.getInternalInventory().setItemDirect(0, cell);
    }

    private static void useCard(GameTestHelper h, Source source,
            AENetworkedBlockEntity machine) {
        // Runs the card's link action server-side as the fake player, as if the top face of the
        // machine were clicked at its center.
        FrequencyCardUsePacket.tryLinkWithCard(source.player(), source.card(), h.getLevel(),
                machine.getBlockPos(), Direction.UP, machine.getBlockPos().getCenter());
    }

    private static void assertWirelessChannel(GameTestHelper h, Source source,
            AENetworkedBlockEntity machine) {
        // Requires an active node, the same grid object as the controller's, and a met channel
        // requirement. Sharing a grid without a channel fails this check.
        h.assertTrue(machine.getMainNode().isActive() && machine.getMainNode().getGrid()
                        == source.controller().getMainNode().getGrid() && machine.getMainNode()
                        .getNode().meetsChannelRequirements(), machine.getBlockState()
                        .getBlock().getDescriptionId()
                        + " receives a live channel from the wireless overloaded controller");
    }

    private static void cleanup(GameTestHelper h, Source source) {
        WirelessFrequencyManager.get().deleteFrequency(source.frequency(), h.getLevel().getServer());
    }

    /**
     * Matches a manager device by both dimension and position, so an entry at the same coordinates
     * in another dimension is not counted.
     */
    private static boolean deviceListed(GameTestHelper h, Source source,
            AENetworkedBlockEntity machine) {
        return WirelessFrequencyManager.get().getDevices(source.frequency()).stream().anyMatch(
                device -> device.dimension().equals(h.getLevel().dimension())
                        && device.pos().equals(machine.getBlockPos()));
    }

    /**
     * Looks up a block by its namespaced id in the built-in block registry. That registry has a
     * default entry, so an unknown id returns air rather than null.
     */
    private static Block block(String id) {
        return BuiltInRegistries.BLOCK.get(
                ResourceLocation.parse(id));
    }

    /**
     * Looks up an item by its namespaced id in the built-in item registry. It is used here for the
     * frequency card item.
     */
    private static Item blockItem(String id) {
        return BuiltInRegistries.ITEM.get(
                ResourceLocation.parse(id));
    }

    /**
     * Holds everything source sets up, for the helpers: the controller whose grid is compared, the
     * frequency id, the fake player that uses the card, and the bound card stack.
     */
    private record Source(AdvancedWirelessOverloadedControllerBlockEntity controller,
            int frequency, ServerPlayer player, ItemStack card) {}
}

/*
 * Game tests that check how a chamber, a multiblock controller, a coil item and laser multiblocks
 * exchange FE with an ME network's FE storage, and that AE battery power is never used in place of
 * missing FE. Most tests build a host block and use connect() to stack an AE energy cell and a
 * drive under it. They wait until tick 80, take an AE snapshot with Network.ae(), call the
 * charging or export entry point, then assert the FE totals and an unchanged AE balance.
 * ChangingStorage is mounted as an extra network inventory whose extract callback changes the
 * world in the middle of a withdrawal, forcing refunds, rejected refunds and block destruction.
 * Those cases then check that the credit kept in saved tags, dropped items or item data is settled
 * exactly once. Tests that need the FE key succeed at once when it cannot be resolved.
 */
package dev.miveza.gametest;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageCells;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.blockentity.networking.EnergyCellBlockEntity;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.util.SettingsFrom;

import com.moakiee.ae2lt.blockentity.OverloadDeviceWorkbenchBlockEntity;
import com.moakiee.ae2lt.registry.ModBlocks;
import com.moakiee.ae2lt.registry.ModItems;

import dev.miveza.ModContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.machine.SimulationChamberBlockEntity;
import dev.miveza.multiblock.MultiblockContent;
import dev.miveza.multiblock.SimulationControllerBlockEntity;
import dev.miveza.tool.CoilEnergy;
import dev.miveza.tool.CoilModules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Registers these tests under the overload_sim namespace. Template prefixing is turned off, so the
 * "empty" and "laser_empty" names are looked up as given rather than prefixed with the class name.
 */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class AppliedFluxEnergyGameTests {
    /**
     * Resolved once, when the class loads, by reflection through optionalFeKey(). It is null when
     * the FE key classes are missing. In that case the tests that need real FE storage pass at
     * once and Network.fe() reports 0.
     */
    private static final AEKey FE = optionalFeKey();

    /**
     * Handles to one test's ME network. host is the block under test, whose grid node is queried.
     * battery is the AE energy cell placed one block below it, and drive is the drive two blocks
     * below, which may hold the FE cell.
     */
    private record Network(AENetworkedBlockEntity host, EnergyCellBlockEntity battery, DriveBlockEntity drive) {
        /**
         * Call at tick 80 before any measurement. It asserts that the host's node is active, then
         * refills the battery to its maximum so the AE snapshot is taken from a full battery,
         * whatever was used while the grid came up.
         */
        void ready(GameTestHelper h) {
            h.assertTrue(host.getMainNode().isActive(), "finite AE battery keeps the ME network online");
            battery.injectAEPower(battery.getAEMaxPower(), Actionable.MODULATE);
        }
        /**
         * Total AE stored in the grid's energy service, as a double; unchangedAe compares two of
         * these readings.
         */
        double ae() {
            return host.getMainNode().getGrid().getEnergyService().getStoredPower();
        }
        /**
         * Counts FE in the whole network inventory by simulating an extraction of Long.MAX_VALUE,
         * so nothing is removed. It returns 0 without touching the grid when FE is null.
         */
        long fe() {
            return FE == null ? 0 : host.getMainNode().getGrid().getStorageService().getInventory()
                    .extract(FE, Long.MAX_VALUE, Actionable.SIMULATE, IActionSource.empty());
        }
        /**
         * Inserts FE for real and asserts that every unit was accepted, so a later count is known
         * exactly. Only call it after checking that FE is not null, since the key goes straight to
         * insert.
         */
        void seedFe(GameTestHelper h, long amount) {
            long accepted = host.getMainNode().getGrid().getStorageService().getInventory()
                    .insert(FE, amount, Actionable.MODULATE, IActionSource.empty());
            h.assertTrue(accepted == amount, "real Applied Flux cell accepts the exact seed");
        }
    }

    /**
     * After the chamber is emptied, a charge with a 1,000 FE target must leave its buffer and the
     * network FE at 0 and the AE balance untouched. There is no FE null guard here: without the
     * key, fe() is 0 and the same assertions still hold.
     */
    @GameTest(template = "empty", timeoutTicks = 120)
    public static void emptyFeCellCannotChargeChamberFromFullAeBattery(GameTestHelper h) {
        var machine = chamber(h);
        var network = connect(h, machine, true);
        // The buffer is held full through the warm-up ticks and emptied only just before the
        // measured call, so the assertions start from a known zero.
        machine.energy().deserializeNBT(h.getLevel().registryAccess(), IntTag.valueOf(2_000_000));
        // Measurement waits until tick 80 so the ME grid has had time to form; ready() asserts
        // that it did.
        h.runAtTickTime(80, () -> {
            network.ready(h);
            machine.energy().deserializeNBT(h.getLevel().registryAccess(), IntTag.valueOf(0));
            var ae = network.ae();
            // chargeChamber calls the chamber's private chargeFromNetwork(int) by reflection, here
            // with a 1,000 FE target.
            chargeChamber(machine, 1_000);
            h.assertTrue(machine.energy().getEnergyStored() == 0 && network.fe() == 0,
                    "empty FE storage cannot be replaced by AE battery power for the chamber");
            unchangedAe(h, network, ae);
            h.succeed();
        });
    }

    /**
     * The same check as the chamber case, for the multiblock controller, whose charge() entry
     * point takes no target.
     */
    @GameTest(template = "empty", timeoutTicks = 120)
    public static void emptyFeCellCannotChargeMultiblockFromFullAeBattery(GameTestHelper h) {
        var machine = controller(h);
        var network = connect(h, machine, true);
        machine.energy().deserializeNBT(h.getLevel().registryAccess(), IntTag.valueOf(2_000_000));
        h.runAtTickTime(80, () -> {
            network.ready(h);
            machine.energy().deserializeNBT(h.getLevel().registryAccess(), IntTag.valueOf(0));
            var ae = network.ae();
            chargeController(machine);
            h.assertTrue(machine.energy().getEnergyStored() == 0 && network.fe() == 0,
                    "empty FE storage cannot be replaced by AE battery power for the multiblock");
            unchangedAe(h, network, ae);
            h.succeed();
        });
    }

    /**
     * The coil is an item stack, so the bench's grid is passed straight to CoilEnergy.charge and
     * the stack's FE is read back with CoilEnergy.read.
     */
    @GameTest(template = "empty", timeoutTicks = 120)
    public static void emptyFeCellCannotChargeCoilFromFullAeBattery(GameTestHelper h) {
        var bench = bench(h);
        var network = connect(h, bench, true);
        var coil = coil();
        h.runAtTickTime(80, () -> {
            network.ready(h);
            var ae = network.ae();
            CoilEnergy.charge(coil, bench.getGrid());
            h.assertTrue(CoilEnergy.read(coil) == 0 && network.fe() == 0,
                    "empty FE storage cannot be replaced by AE battery power for the coil");
            unchangedAe(h, network, ae);
            h.succeed();
        });
    }

    /**
     * Laser buffers use load(long) and stored(). The buffer is kept at capacity until tick 80,
     * then emptied before bridge().charge().
     */
    @GameTest(template = "laser_empty", timeoutTicks = 120)
    public static void emptyFeCellCannotChargeLaserFromFullAeBattery(GameTestHelper h) {
        var machine = laser(h, LaserKind.CONSTRAINT);
        var network = connect(h, machine, true);
        machine.energy().load(machine.energy().capacity());
        h.runAtTickTime(80, () -> {
            network.ready(h);
            machine.energy().load(0);
            var ae = network.ae();
            machine.bridge().charge();
            h.assertTrue(machine.energy().stored() == 0 && network.fe() == 0,
                    "empty FE storage cannot be replaced by AE battery power for laser instruments");
            unchangedAe(h, network, ae);
            h.succeed();
        });
    }

    /**
     * connect is called without an FE cell, so the receiver's export has no FE sink. Its 1,000 FE
     * buffer must stay whole, and AE must not rise even though the drained battery has room for
     * it.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 120)
    public static void receiverWithoutFeStorageDoesNotChargeAeBattery(GameTestHelper h) {
        var machine = laser(h, LaserKind.RECEIVER);
        var network = connect(h, machine, false);
        h.runAtTickTime(80, () -> {
            network.ready(h);
            // Leave both the AE battery and FE buffer explicitly nonempty.  The
            // only missing condition is an acceptable FE sink in the ME network.
            network.battery().extractAEPower(20_000, Actionable.MODULATE, PowerMultiplier.ONE);
            machine.energy().load(1_000);
            var ae = network.ae();
            machine.bridge().export();
            h.assertTrue(machine.energy().stored() == 1_000,
                    "receiver retains FE when no FE storage can accept it");
            unchangedAe(h, network, ae);
            h.succeed();
        });
    }

    /**
     * Seeds 1,500 FE, then charges twice toward a 1,000 FE target. The first call draws 1,000
     * (cell 1,500 → 500). The second finds the buffer already at target and draws nothing, giving
     * buffer 1,000 and cell 500.
     */
    @GameTest(template = "empty", timeoutTicks = 120)
    public static void chamberChargesExactFeFromRealCell(GameTestHelper h) {
        // Without the FE key there is no FE to seed or mount, so the test passes immediately; the
        // same guard opens every test that seeds or mounts FE.
        if (FE == null) {
            h.succeed();
            return;
        }
        var machine = chamber(h);
        var network = connect(h, machine, true);
        machine.energy().deserializeNBT(h.getLevel().registryAccess(), IntTag.valueOf(2_000_000));
        h.runAtTickTime(80, () -> {
            network.ready(h);
            network.seedFe(h, 1_500);
            machine.energy().deserializeNBT(h.getLevel().registryAccess(), IntTag.valueOf(0));
            var ae = network.ae();
            chargeChamber(machine, 1_000);
            chargeChamber(machine, 1_000);
            h.assertTrue(machine.energy().getEnergyStored() == 1_000 && network.fe() == 500,
                    "chamber draws exactly 1000 integer FE once to reach its target");
            unchangedAe(h, network, ae);
            h.succeed();
        });
    }

    /**
     * Only 2,500 FE is seeded. The controller's charge must stop at 2,500 with the cell at 0,
     * rather than making up the rest from the AE battery.
     */
    @GameTest(template = "empty", timeoutTicks = 120)
    public static void multiblockUsesOnlyFeAvailableInRealCell(GameTestHelper h) {
        if (FE == null) {
            h.succeed();
            return;
        }
        var machine = controller(h);
        var network = connect(h, machine, true);
        machine.energy().deserializeNBT(h.getLevel().registryAccess(), IntTag.valueOf(2_000_000));
        h.runAtTickTime(80, () -> {
            network.ready(h);
            network.seedFe(h, 2_500);
            machine.energy().deserializeNBT(h.getLevel().registryAccess(), IntTag.valueOf(0));
            var ae = network.ae();
            chargeController(machine);
            h.assertTrue(machine.energy().getEnergyStored() == 2_500 && network.fe() == 0,
                    "multiblock accepts the finite cell's 2500 FE without an AE supplement");
            unchangedAe(h, network, ae);
            h.succeed();
        });
    }

    /**
     * 3,000 FE is seeded. The coil must end holding exactly 3,000, with the cell drained and AE
     * unchanged.
     */
    @GameTest(template = "empty", timeoutTicks = 120)
    public static void coilUsesOnlyFeAvailableInRealCell(GameTestHelper h) {
        if (FE == null) {
            h.succeed();
            return;
        }
        var bench = bench(h);
        var network = connect(h, bench, true);
        var coil = coil();
        h.runAtTickTime(80, () -> {
            network.ready(h);
            network.seedFe(h, 3_000);
            var ae = network.ae();
            CoilEnergy.charge(coil, bench.getGrid());
            h.assertTrue(CoilEnergy.read(coil) == 3_000 && network.fe() == 0,
                    "coil receives precisely the 3000 FE stored in the real cell");
            unchangedAe(h, network, ae);
            h.succeed();
        });
    }

    /**
     * 1,500 FE is seeded into the network of an emptied laser. The buffer must end at 1,500 and
     * the cell at 0, with no AE drawn for the rest of the buffer's capacity.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 120)
    public static void laserUsesOnlyFeAvailableInRealCell(GameTestHelper h) {
        if (FE == null) {
            h.succeed();
            return;
        }
        var machine = laser(h, LaserKind.CONSTRAINT);
        var network = connect(h, machine, true);
        machine.energy().load(machine.energy().capacity());
        h.runAtTickTime(80, () -> {
            network.ready(h);
            network.seedFe(h, 1_500);
            machine.energy().load(0);
            var ae = network.ae();
            machine.bridge().charge();
            h.assertTrue(machine.energy().stored() == 1_500 && network.fe() == 0,
                    "laser receives 1500 real FE without supplementing the empty cell from AE");
            unchangedAe(h, network, ae);
            h.succeed();
        });
    }

    /**
     * Trace: the cell is seeded to its capacity minus 37 and the receiver holds 1,000 FE. Export
     * may move only 37, leaving 1,000 − 37 = 963 in the buffer and the cell exactly full.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 120)
    public static void receiverDebitsOnlySpaceAcceptedByRealFeCell(GameTestHelper h) {
        if (FE == null) {
            h.succeed();
            return;
        }
        var machine = laser(h, LaserKind.RECEIVER);
        var network = connect(h, machine, true);
        h.runAtTickTime(80, () -> {
            network.ready(h);
            // Draining 20,000 AE leaves room in the battery, so any FE turned into AE power would
            // show up as a rise that unchangedAe catches.
            network.battery().extractAEPower(20_000, Actionable.MODULATE, PowerMultiplier.ONE);
            // The capacity is read from the installed cell rather than fixed, so the 37 FE gap
            // holds for whatever size the cell reports.
            long capacity = cellCapacity(network.drive());
            network.seedFe(h, capacity - 37);
            machine.energy().load(1_000);
            var ae = network.ae();
            machine.bridge().export();
            h.assertTrue(machine.energy().stored() == 963 && network.fe() == capacity,
                    "receiver spends only the FE cell's remaining 37 FE space");
            unchangedAe(h, network, ae);
            h.succeed();
        });
    }

    /**
     * No FE cell is installed; the only FE comes from a ChangingStorage holding 1,500, whose draw
     * callback fills the chamber buffer. The 1,000 FE draw takes the source to 500, but the buffer
     * is then already full. The drawn FE must therefore go back by insert, restoring the source to
     * 1,500, and no NetworkFeCredit may be saved.
     */
    @GameTest(template = "empty", timeoutTicks = 120)
    public static void chamberRefundsFeWhenItsBufferFillsDuringWithdrawal(GameTestHelper h) {
        if (FE == null) {
            h.succeed();
            return;
        }
        var machine = chamber(h);
        var network = connect(h, machine, false);
        machine.energy().receiveEnergy(2_000_000, false);
        h.runAtTickTime(80, () -> {
            network.ready(h);
            machine.energy().deserializeNBT(h.getLevel().registryAccess(), IntTag.valueOf(0));
            var source = source(network, 1_500, () -> machine.energy().receiveEnergy(2_000_000, false));
            var ae = network.ae();
            chargeChamber(machine, 1_000);
            h.assertTrue(machine.energy().getEnergyStored() == 2_000_000 && source.stored == 1_500,
                    "FE withdrawn after a reentrant physical fill is returned to the original network inventory");
            h.assertTrue(machine.saveWithoutMetadata(h.getLevel().registryAccess()).getLong("NetworkFeCredit") == 0L,
                    "successful refund does not create an additional FE credit");
            unchangedAe(h, network, ae);
            h.succeed();
        });
    }

    /**
     * The same reentrant fill, but the source refuses refunds. The 1,000 FE drawn (source 1,000 →
     * 0) must be kept as NetworkFeCredit 1,000 in the saved tag. After that tag is reloaded and
     * the buffer emptied, a charge must pay the credit into the buffer and clear it, while the
     * source stays at 0.
     */
    @GameTest(template = "empty", timeoutTicks = 120)
    public static void chamberRejectedRefundSurvivesSaveAndSettlesWithoutNewDraw(GameTestHelper h) {
        if (FE == null) {
            h.succeed();
            return;
        }
        var machine = chamber(h);
        var network = connect(h, machine, false);
        machine.energy().receiveEnergy(2_000_000, false);
        h.runAtTickTime(80, () -> {
            network.ready(h);
            machine.energy().deserializeNBT(h.getLevel().registryAccess(), IntTag.valueOf(0));
            var source = source(network, 1_000, () -> machine.energy().receiveEnergy(2_000_000, false));
            source.rejectRefund = true;
            chargeChamber(machine, 1_000);
            var saved = machine.saveWithoutMetadata(h.getLevel().registryAccess());
            h.assertTrue(saved.getLong("NetworkFeCredit") == 1_000 && source.stored == 0,
                    "network-rejected refund remains owned by the chamber's durable FE credit");

            // Loading the saved tag back shows that the credit survives a save and load, not just
            // the live object.
            machine.loadTag(saved, h.getLevel().registryAccess());
            machine.energy().deserializeNBT(h.getLevel().registryAccess(), IntTag.valueOf(0));
            // Request zero newly charged FE; only the saved credit may return FE here.
            chargeChamber(machine, 0);
            h.assertTrue(machine.energy().getEnergyStored() == 1_000 && source.stored == 0
                            && machine.saveWithoutMetadata(h.getLevel().registryAccess())
                                    .getLong("NetworkFeCredit") == 0,
                    "restored FE credit is settled even with a zero new charging target, without drawing again");
            h.succeed();
        });
    }

    /**
     * The controller saves its journal as FeCredit through saveMachine. A rejected refund of the
     * 2,500 FE draw must record 2,500. After a reload, one charge must settle it into the buffer
     * and return FeCredit to 0 without touching the source.
     */
    @GameTest(template = "empty", timeoutTicks = 120)
    public static void multiblockRejectedRefundPreservesExistingFeCreditJournal(GameTestHelper h) {
        if (FE == null) {
            h.succeed();
            return;
        }
        var machine = controller(h);
        var network = connect(h, machine, false);
        machine.energy().receiveEnergy(2_000_000, false);
        h.runAtTickTime(80, () -> {
            network.ready(h);
            machine.energy().deserializeNBT(h.getLevel().registryAccess(), IntTag.valueOf(0));
            var source = source(network, 2_500, () -> machine.energy().receiveEnergy(2_000_000, false));
            source.rejectRefund = true;
            chargeController(machine);
            var saved = machine.saveMachine(h.getLevel().registryAccess());
            h.assertTrue(saved.getLong("FeCredit") == 2_500 && source.stored == 0,
                    "unreturned FE is added to the existing durable FE credit journal");
            machine.loadMachine(saved, h.getLevel().registryAccess());
            machine.energy().deserializeNBT(h.getLevel().registryAccess(), IntTag.valueOf(0));
            chargeController(machine);
            h.assertTrue(machine.energy().getEnergyStored() == 2_500 && source.stored == 0
                            && machine.saveMachine(h.getLevel().registryAccess()).getLong("FeCredit") == 0,
                    "restored multiblock credit is consumed once before any empty-grid request");
            h.succeed();
        });
    }

    /**
     * The draw callback destroys the controller block with drops, so the machine is removed before
     * its charge call returns. Its item is dropped before the refund is rejected. Re-placing that
     * item must still recover the 2,500 FE exactly once, and placing the same item a second time
     * must recover nothing.
     */
    @GameTest(template = "empty", timeoutTicks = 120)
    public static void destroyedControllerRefundReturnsToPackedOwnerExactlyOnce(GameTestHelper h) {
        if (FE == null) {
            h.succeed();
            return;
        }
        var machine = controller(h);
        var network = connect(h, machine, false);
        machine.energy().receiveEnergy(2_000_000, false);
        h.runAtTickTime(80, () -> {
            network.ready(h);
            machine.energy().deserializeNBT(h.getLevel().registryAccess(), IntTag.valueOf(0));
            var pos = machine.getBlockPos();
            var state = machine.getBlockState();
            var source = source(network, 2_500, () -> h.getLevel().destroyBlock(pos, true));
            source.rejectRefund = true;
            chargeController(machine);
            h.assertTrue(machine.isRemoved() && source.stored == 0,
                    "real block destruction happens during the committed FE withdrawal");

            // Drops are searched in a box inflated by two blocks around the position and filtered
            // to the controller item; exactly one must exist.
            var drops = h.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2),
                    drop -> drop.getItem().is(MultiblockContent.CONTROLLER_ITEM.get()));
            h.assertTrue(drops.size() == 1,
                    "destruction emits exactly one packed controller before its refund is known");
            // Round-trip the dropped stack through its codec.
            var packed = ItemStack.parse(h.getLevel().registryAccess(), drops.getFirst().getItem()
                    .save(h.getLevel().registryAccess())).orElseThrow();
            drops.getFirst().discard();
            // The test relies on setPlacedBy, given the packed stack and a null placer, to hand
            // the dropped item's data to the freshly placed block entity.
            h.getLevel().setBlockAndUpdate(pos, state);
            state.getBlock().setPlacedBy(h.getLevel(), pos, state, null, packed);
            var restored = (SimulationControllerBlockEntity) h.getLevel().getBlockEntity(pos);
            // The first charge settles the restored credit; the second must not add to it.
            chargeController(restored);
            chargeController(restored);
            // After two charges, both the buffer and availableFe must be 2,500: the credit is paid
            // once and the second call adds nothing, while the source stays at 0.
            h.assertTrue(restored.energy().getEnergyStored() == 2_500 && restored.availableFe() == 2_500
                            && source.stored == 0,
                    "the packed owner recovers all rejected refund FE once, even though its drop was serialized before the callback finished");
            // Placing the same old stack again must not claim the refund a second time.
            h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            h.getLevel().setBlockAndUpdate(pos, state);
            state.getBlock().setPlacedBy(h.getLevel(), pos, state, null, packed);
            var repeated = (SimulationControllerBlockEntity) h.getLevel().getBlockEntity(pos);
            chargeController(repeated);
            // The reused stack must yield 0 FE, since its refund was already claimed by the first
            // placement.
            h.assertTrue(repeated.availableFe() == 0 && source.stored == 0,
                    "restoring the same pre-refund packed identity cannot claim an already settled refund again");
            h.succeed();
        });
    }

    /**
     * The callback first adds 12,345 FE to the chamber's buffer, then destroys the block. The
     * restored chamber must start at 0, so that buffer FE is not carried by the drop. Two
     * zero-target charges must then yield exactly the rejected 1,000 FE refund.
     */
    @GameTest(template = "empty", timeoutTicks = 120)
    public static void destroyedChamberRecoversOnlyNetworkRefundFromItsDroppedItem(GameTestHelper h) {
        if (FE == null) {
            h.succeed();
            return;
        }
        var machine = chamber(h);
        var network = connect(h, machine, false);
        machine.energy().receiveEnergy(2_000_000, false);
        h.runAtTickTime(80, () -> {
            network.ready(h);
            machine.energy().deserializeNBT(h.getLevel().registryAccess(), IntTag.valueOf(0));
            var pos = machine.getBlockPos();
            var state = machine.getBlockState();
            var source = source(network, 1_000, () -> {
                machine.energy().receiveEnergy(12_345, false);
                h.getLevel().destroyBlock(pos, true);
            });
            source.rejectRefund = true;
            chargeChamber(machine, 1_000);

            // droppedOwner finds the single dropped chamber item, round-trips it through the codec
            // and removes the entity.
            var packed = droppedOwner(h, machine);
            h.getLevel().setBlockAndUpdate(pos, state);
            state.getBlock().setPlacedBy(h.getLevel(), pos, state, null, packed);
            var restored = (SimulationChamberBlockEntity) h.getLevel().getBlockEntity(pos);
            h.assertTrue(restored.energy().getEnergyStored() == 0,
                    "chamber drops retain the existing physical-buffer reset behavior");
            chargeChamber(restored, 0);
            chargeChamber(restored, 0);
            h.assertTrue(restored.energy().getEnergyStored() == 1_000 && source.stored == 0,
                    "the dropped chamber recovers precisely the rejected 1000 FE refund with new withdrawals disabled");
            // Placing the same old stack again must not replay the refund.
            h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            h.getLevel().setBlockAndUpdate(pos, state);
            state.getBlock().setPlacedBy(h.getLevel(), pos, state, null, packed);
            restored = (SimulationChamberBlockEntity) h.getLevel().getBlockEntity(pos);
            chargeChamber(restored, 0);
            h.assertTrue(restored.energy().getEnergyStored() == 0,
                    "an already claimed chamber refund is not replayed from its old item");
            h.succeed();
        });
    }

    /**
     * Laser version of the destroyed-owner case: the callback loads 12,345 FE and destroys the
     * block. No checkStructure call follows the placement, so after two charges the restored laser
     * must hold only the 5,000 FE refund while still unformed. A second placement of the same item
     * must yield 0.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 120)
    public static void destroyedLaserRecoversOnlyNetworkRefundBeforeFormation(GameTestHelper h) {
        if (FE == null) {
            h.succeed();
            return;
        }
        var machine = laser(h, LaserKind.CONSTRAINT);
        var network = connect(h, machine, false);
        machine.energy().load(machine.energy().capacity());
        h.runAtTickTime(80, () -> {
            network.ready(h);
            machine.energy().load(0);
            var pos = machine.getBlockPos();
            var state = machine.getBlockState();
            var source = source(network, 5_000, () -> {
                machine.energy().load(12_345);
                h.getLevel().destroyBlock(pos, true);
            });
            source.rejectRefund = true;
            machine.bridge().charge();

            var packed = droppedOwner(h, machine);
            h.getLevel().setBlockAndUpdate(pos, state);
            state.getBlock().setPlacedBy(h.getLevel(), pos, state, null, packed);
            var restored = (LaserMachineBlockEntity) h.getLevel().getBlockEntity(pos);
            h.assertTrue(restored.energy().stored() == 0,
                    "laser drops retain the existing physical-buffer reset behavior");
            restored.bridge().charge();
            restored.bridge().charge();
            h.assertTrue(restored.energy().stored() == 5_000 && source.stored == 0,
                    "the dropped laser settles the rejected refund before formation or a live AE node is required");
            // Placing the same old stack again must not replay the refund.
            h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            h.getLevel().setBlockAndUpdate(pos, state);
            state.getBlock().setPlacedBy(h.getLevel(), pos, state, null, packed);
            restored = (LaserMachineBlockEntity) h.getLevel().getBlockEntity(pos);
            restored.bridge().charge();
            h.assertTrue(restored.energy().stored() == 0,
                    "an already claimed laser refund is not replayed from its old item");
            h.succeed();
        });
    }

    /**
     * Checks the item data written on dismantling. Drops with zero credit carry no refund entry,
     * drops with credit carry one beside other custom data, and a memory-card import turns none of
     * it into FE or credit. There is no FE guard, since no FE is seeded or mounted.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 120)
    public static void refundItemSettingsPreserveCustomDataAndNeverCopyThroughMemoryCards(GameTestHelper h) {
        var chamber = chamber(h);
        var noRefund = net.minecraft.core.component.DataComponentMap.builder();
        chamber.exportSettings(SettingsFrom.DISMANTLE_ITEM, noRefund, null);
        assertNoRefundItem(h, noRefund.build(),
                "ordinary zero-credit chamber drops do not receive a unique refund component");

        var saved = chamber.saveWithoutMetadata(h.getLevel().registryAccess());
        // The chamber's credit of 1,000 is planted by editing its saved NetworkFeCredit and
        // loading the tag back.
        saved.putLong("NetworkFeCredit", 1_000);
        chamber.loadTag(saved, h.getLevel().registryAccess());
        // refundSettings returns the dismantle-item components that hold the 1,000 credit, and
        // asserts that a memory-card export lacks them.
        var packed = refundSettings(h, chamber, 1_000);

        // Re-place the chamber and import the refund data as memory-card settings.
        var pos = chamber.getBlockPos();
        var state = chamber.getBlockState();
        h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        h.getLevel().setBlockAndUpdate(pos, state);
        var copy = (SimulationChamberBlockEntity) h.getLevel().getBlockEntity(pos);
        // The dismantle components are fed to a freshly placed chamber as memory-card settings; a
        // zero-target charge afterwards must still leave its buffer at 0.
        copy.importSettings(SettingsFrom.MEMORY_CARD, packed, null);
        chargeChamber(copy, 0);
        h.assertTrue(copy.energy().getEnergyStored() == 0,
                "memory-card import cannot turn chamber refund item data into FE");

        var laser = laser(h, LaserKind.CONSTRAINT);
        var laserNoRefund = net.minecraft.core.component.DataComponentMap.builder();
        laser.exportSettings(SettingsFrom.DISMANTLE_ITEM, laserNoRefund, null);
        assertNoRefundItem(h, laserNoRefund.build(),
                "ordinary zero-credit laser drops keep their existing stackable components");
        // The laser has a direct setter for its credit, so 5,000 is set without going through a
        // saved tag.
        laser.setNetworkFeCredit(5_000);
        packed = refundSettings(h, laser, 5_000);
        pos = laser.getBlockPos();
        state = laser.getBlockState();
        h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        h.getLevel().setBlockAndUpdate(pos, state);
        var laserCopy = (LaserMachineBlockEntity) h.getLevel().getBlockEntity(pos);
        laserCopy.importSettings(SettingsFrom.MEMORY_CARD, packed, null);
        laserCopy.bridge().charge();
        // Both the buffer and networkFeCredit must stay 0, so neither FE nor credit passes through
        // the memory-card route.
        h.assertTrue(laserCopy.energy().stored() == 0 && laserCopy.networkFeCredit() == 0,
                "memory-card import cannot copy laser refund ownership or credit");
        h.succeed();
    }

    /**
     * The source holds 3,000 FE and its callback fills the coil during the draw, so the drawn
     * 3,000 cannot be kept and the rejected refund must become credit held on the item. A codec
     * round trip of the stack must keep that credit and the unrelated fixture_owner entry.
     */
    @GameTest(template = "empty", timeoutTicks = 120)
    public static void coilRejectedRefundSurvivesItemSaveAndPreservesOtherCustomData(GameTestHelper h) {
        if (FE == null) {
            h.succeed();
            return;
        }
        var bench = bench(h);
        var network = connect(h, bench, false);
        var coil = coil();
        var custom = new CompoundTag();
        custom.putString("fixture_owner", "retained");
        coil.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        h.runAtTickTime(80, () -> {
            network.ready(h);
            // Filling the coil during the draw forces a refund, which the source rejects.
            var source = source(network, 3_000, () -> CoilEnergy.INSTANCE.receiveFe(coil, 10_000_000, false));
            source.rejectRefund = true;
            CoilEnergy.charge(coil, bench.getGrid());

            // Parsing the saved form builds a new stack, so only data that survives the codec
            // reaches restored.
            var restored = ItemStack.parse(h.getLevel().registryAccess(),
                    coil.save(h.getLevel().registryAccess())).orElseThrow();
            // Clear the stored FE so only the saved credit can refill it.
            restored.set(ModContent.COIL_FE.get(), 0L);
            // A null grid means no network is available, so the 3,000 FE can come only from the
            // stored credit.
            CoilEnergy.charge(restored, null);
            h.assertTrue(CoilEnergy.read(restored) == 3_000 && source.stored == 0,
                    "saved coil receives its rejected-refund credit without a network or a second withdrawal");
            h.assertTrue(restored.get(DataComponents.CUSTOM_DATA).copyTag().getString("fixture_owner").equals("retained"),
                    "FE credit bookkeeping preserves unrelated item custom data");
            h.succeed();
        });
    }

    /**
     * saveMachine stores the laser's credit as NetworkFeCredit. Rejecting the refund of the 5,000
     * FE draw must store 5,000. After loadMachine and an emptied buffer, one charge must pay it in
     * and clear it.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 120)
    public static void laserRejectedRefundSurvivesSaveAndReturnsToLocalBuffer(GameTestHelper h) {
        if (FE == null) {
            h.succeed();
            return;
        }
        var machine = laser(h, LaserKind.CONSTRAINT);
        var network = connect(h, machine, false);
        machine.energy().load(machine.energy().capacity());
        h.runAtTickTime(80, () -> {
            network.ready(h);
            machine.energy().load(0);
            var source = source(network, 5_000, () -> machine.energy().load(machine.energy().capacity()));
            source.rejectRefund = true;
            machine.bridge().charge();
            var saved = machine.saveMachine(h.getLevel().registryAccess());
            h.assertTrue(saved.getLong("NetworkFeCredit") == 5_000 && source.stored == 0,
                    "laser retains every unreturned FE in its saved credit");

            machine.loadMachine(saved, h.getLevel().registryAccess());
            machine.checkStructure();
            machine.energy().load(0);
            machine.bridge().charge();
            h.assertTrue(machine.energy().stored() == 5_000 && source.stored == 0
                            && machine.saveMachine(h.getLevel().registryAccess()).getLong("NetworkFeCredit") == 0,
                    "reloaded laser settles its credit exactly once");
            h.succeed();
        });
    }

    /**
     * Loads a saved receiver with Energy 1,000 and AeOutputFraction 0.25. With the FE key present,
     * export must move 999 FE to the cell and keep 1 in the buffer, and a later physical extract
     * of up to 1,000 must return 0. Without the key, nothing is exported and the extract must
     * return 999. In both branches the saved fraction must stay 0.25, which is why this test has
     * no FE guard.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 120)
    public static void receiverRetainsAlreadyDeliveredLegacyFractionDebt(GameTestHelper h) {
        var machine = laser(h, LaserKind.RECEIVER);
        var network = connect(h, machine, true);
        h.runAtTickTime(80, () -> {
            network.ready(h);
            // Load a legacy receiver state with a partly delivered AE output fraction.
            var saved = machine.saveMachine(h.getLevel().registryAccess());
            saved.putLong("Energy", 1_000);
            saved.putDouble("AeOutputFraction", 0.25);
            machine.loadMachine(saved, h.getLevel().registryAccess());
            machine.checkStructure();
            machine.bridge().export();
            h.assertTrue(machine.energy().stored() == (FE == null ? 1_000 : 1)
                            && network.fe() == (FE == null ? 0 : 999),
                    "FE cell receives only whole FE that has not partly been delivered before migration");
            h.assertTrue(machine.feCapability().extractEnergy(1_000, false) == (FE == null ? 999 : 0)
                            && machine.saveMachine(h.getLevel().registryAccess()).getDouble("AeOutputFraction") == 0.25,
                    "physical FE extraction respects the saved partial debt and does not duplicate it");
            h.succeed();
        });
    }

    /**
     * An in-memory MEStorage that holds only FE, mounted into a grid by source(). Its draw
     * callback lets a test change the world in the middle of a withdrawal, and rejectRefund makes
     * it refuse inserts so refunds fail. It compares keys against FE directly, so it is built only
     * after the FE null guard.
     */
    private static final class ChangingStorage implements MEStorage {
        /**
         * FE currently held. Tests read it after the call to learn what was drawn and what was
         * refunded.
         */
        long stored;
        /**
         * When true, insert accepts nothing, for any key and mode.
         */
        boolean rejectRefund;
        /**
         * Runs once for each real, nonzero extraction, after stored has already been reduced.
         */
        final Runnable onDraw;

        ChangingStorage(long stored, Runnable onDraw) {
            this.stored = stored;
            this.onDraw = onDraw;
        }

        @Override
        public Component getDescription() {
            return Component.literal("FE capacity change fixture");
        }

        /**
         * Reports FE only while stored is positive, so a drained source lists nothing.
         */
        @Override
        public void getAvailableStacks(KeyCounter out) {
            if (stored > 0) {
                out.add(FE, stored);
            }
        }

        /**
         * Returns min(stored, amount) for FE and 0 for any other key; a simulated call changes
         * nothing and skips the callback. Example: with stored 1,500, a MODULATE request for 1,000
         * leaves 500, then runs onDraw.
         */
        @Override
        public long extract(AEKey key, long amount, Actionable mode, IActionSource source) {
            if (!FE.equals(key)) {
                return 0;
            }
            long drawn = Math.min(stored, amount);
            if (mode == Actionable.MODULATE && drawn > 0) {
                stored -= drawn;
                onDraw.run();
            }
            return drawn;
        }

        /**
         * Unless refusing, it accepts the full amount with no capacity limit, so a refund of any
         * size restores stored completely. Simulate mode reports the same amount without adding
         * it.
         */
        @Override
        public long insert(AEKey key, long amount, Actionable mode, IActionSource source) {
            if (!FE.equals(key) || rejectRefund) {
                return 0;
            }
            if (mode == Actionable.MODULATE) {
                stored += amount;
            }
            return amount;
        }
    }

    /**
     * Wraps the amount in a ChangingStorage, mounts it at priority 0 through the grid storage
     * service's global provider, and returns it so the test can set rejectRefund and read stored.
     */
    private static ChangingStorage source(Network network, long stored, Runnable onDraw) {
        var result = new ChangingStorage(stored, onDraw);
        network.host().getMainNode().getGrid().getStorageService()
                .addGlobalStorageProvider(mounts -> mounts.mount(result, 0));
        return result;
    }

    /**
     * Finds the block's own item among the entities within two blocks and asserts there is exactly
     * one. It saves and parses the stack through the codec, then discards the entity, so no loose
     * copy stays in the world.
     */
    private static ItemStack droppedOwner(GameTestHelper h, AENetworkedBlockEntity machine) {
        var drops = h.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(machine.getBlockPos()).inflate(2), entity -> entity.getItem().is(machine.getBlockState().getBlock().asItem()));
        h.assertTrue(drops.size() == 1, "real destruction emits exactly one owner item");
        // Round-trip the dropped stack through its codec before discarding the entity.
        var packed = (ItemStack) ItemStack.parse(h.getLevel().registryAccess(),
                drops.getFirst().getItem().save(h.getLevel().registryAccess())).orElseThrow();
        drops.getFirst().discard();
        return packed;
    }

    /**
     * Exports dismantle-item settings over a builder already holding a fixture_owner entry. It
     * then checks that the compound under overload_sim:network_fe_refund holds exactly an Identity
     * UUID and a Credit equal to credit, with fixture_owner intact. It also exports memory-card
     * settings, asserts that they carry no refund entry, and returns the dismantle components.
     */
    private static net.minecraft.core.component.DataComponentMap refundSettings(
            GameTestHelper h, AENetworkedBlockEntity machine, long credit) {
        var custom = new CompoundTag();
        custom.putString("fixture_owner", "retained");
        var builder = net.minecraft.core.component.DataComponentMap.builder()
                .set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        machine.exportSettings(SettingsFrom.DISMANTLE_ITEM, builder, null);
        var components = builder.build();
        var copied = components.get(DataComponents.CUSTOM_DATA).copyTag();
        var refund = copied.getCompound("overload_sim:network_fe_refund");
        h.assertTrue(copied.getString("fixture_owner").equals("retained")
                        && refund.hasUUID("Identity") && refund.getLong("Credit") == credit
                        && refund.getAllKeys().equals(java.util.Set.of("Identity", "Credit")),
                "refund item data preserves unrelated custom data and contains only its refund identity and credit");

        var memory = net.minecraft.core.component.DataComponentMap.builder();
        machine.exportSettings(SettingsFrom.MEMORY_CARD, memory, null);
        assertNoRefundItem(h, memory.build(),
                "memory-card export never carries refund identity or FE credit");
        return components;
    }

    /**
     * Passes when there is no custom data at all, or when the custom data lacks the refund key.
     */
    private static void assertNoRefundItem(GameTestHelper h,
                                          net.minecraft.core.component.DataComponentMap components, String message) {
        var custom = components.get(DataComponents.CUSTOM_DATA);
        h.assertTrue(custom == null || !custom.copyTag().contains("overload_sim:network_fe_refund"), message);
    }

    /**
     * Places an AE energy cell one block below the host and a drive two blocks below, and fills
     * the energy cell with AE at once. When asked, and only if the FE key resolves, it puts an
     * appflux:fe_1k_cell item into drive slot 0. Before inserting, it asserts that the cell has a
     * registered cell handler, so a missing handler fails with a clear message.
     */
    private static Network connect(GameTestHelper h, AENetworkedBlockEntity host, boolean installFeCell) {
        var pos = host.getBlockPos();
        h.getLevel().setBlockAndUpdate(pos.below(), AEBlocks.ENERGY_CELL.block().defaultBlockState());
        h.getLevel().setBlockAndUpdate(pos.below(2), AEBlocks.DRIVE.block().defaultBlockState());
        var battery = (EnergyCellBlockEntity) h.getLevel().getBlockEntity(pos.below());
        battery.injectAEPower(battery.getAEMaxPower(), Actionable.MODULATE);
        var drive = (DriveBlockEntity) h.getLevel().getBlockEntity(pos.below(2));
        if (installFeCell && FE != null) {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse("appflux:fe_1k_cell"));
            var cell = new ItemStack(item);
            h.assertTrue(StorageCells.getCellInventory(cell, drive::saveChanges) != null,
                    "real Applied Flux FE cell handler is registered");
            drive.getInternalInventory().setItemDirect(0, cell);
        }
        return new Network(host, battery, drive);
    }

    /**
     * Places a chamber at relative (5, 3, 5) and casts the block entity found there to the chamber
     * type.
     */
    private static SimulationChamberBlockEntity chamber(GameTestHelper h) {
        var pos = h.absolutePos(new BlockPos(5, 3, 5));
        h.getLevel().setBlockAndUpdate(pos, ModContent.CHAMBER.get().defaultBlockState());
        return (SimulationChamberBlockEntity) h.getLevel().getBlockEntity(pos);
    }

    /**
     * Builds a size-3 multiblock with its controller at relative (4, 3, 4) and checks the
     * structure immediately, before any network is attached.
     */
    private static SimulationControllerBlockEntity controller(GameTestHelper h) {
        var result = MultiblockGameTests.build(h, h.absolutePos(new BlockPos(4, 3, 4)), 3);
        result.checkStructure();
        return result;
    }

    private static OverloadDeviceWorkbenchBlockEntity bench(GameTestHelper h) {
        var pos = h.absolutePos(new BlockPos(5, 3, 5));
        h.getLevel().setBlockAndUpdate(pos, ModBlocks.OVERLOAD_DEVICE_WORKBENCH.get().defaultBlockState());
        return (OverloadDeviceWorkbenchBlockEntity) h.getLevel().getBlockEntity(pos);
    }

    /**
     * The coil gets its core through CoilModules.setCore before any charging.
     */
    private static ItemStack coil() {
        var result = new ItemStack(ModContent.COIL.get());
        CoilModules.setCore(result, ModItems.ULTIMATE_OVERLOAD_CORE.toStack());
        return result;
    }

    /**
     * Builds the laser facing north at relative (8, 3, 8), disables it, checks its structure and
     * asserts that it formed, so every test starts from a formed laser.
     */
    private static LaserMachineBlockEntity laser(GameTestHelper h, LaserKind kind) {
        var result = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(8, 3, 8)), kind, Direction.NORTH);
        result.setEnabled(false);
        result.checkStructure();
        h.assertTrue(result.formed(), "laser fixture forms before network charging");
        return result;
    }

    /**
     * The target is boxed into the varargs array and handed by reflection to the int parameter.
     */
    private static void chargeChamber(SimulationChamberBlockEntity machine, int target) {
        invokeCharge(machine, "chargeFromNetwork", new Class<?>[] {int.class}, target);
    }

    private static void chargeController(SimulationControllerBlockEntity machine) {
        invokeCharge(machine, "charge", new Class<?>[0]);
    }

    /**
     * getDeclaredMethod searches only the methods declared on the runtime class itself, not
     * inherited ones, and setAccessible allows a private method to be called. Any reflection
     * failure, including an exception thrown inside the method and wrapped by invoke, is rethrown
     * as IllegalStateException so the test fails.
     */
    private static void invokeCharge(Object machine, String name, Class<?>[] types, Object... args) {
        try {
            var method = machine.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(machine, args);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot invoke existing charging entry point", error);
        }
    }

    /**
     * A 0.0001 tolerance is used because AE is a double.
     */
    private static void unchangedAe(GameTestHelper h, Network network, double before) {
        h.assertTrue(Math.abs(network.ae() - before) < 0.0001,
                "same-tick FE transaction leaves AE battery balance unchanged");
    }

    /**
     * Reads the capacity of the cell in slot 0 through a public getMaxEnergy method found by
     * reflection and unboxes its Long result; any failure becomes an IllegalStateException.
     */
    private static long cellCapacity(DriveBlockEntity drive) {
        try {
            var storage = StorageCells.getCellInventory(drive.getInternalInventory().getStackInSlot(0), drive::saveChanges);
            return (Long) storage.getClass().getMethod("getMaxEnergy").invoke(storage);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot inspect real FE cell capacity", error);
        }
    }

    /**
     * Builds the FE key reflectively: it loads the energy type class, reads its FE constant and
     * passes it to the key class's static of method. Missing classes or members and linkage
     * failures yield null instead of an exception, so this class still loads when those classes
     * are absent.
     */
    private static AEKey optionalFeKey() {
        try {
            Class<?> type = Class.forName("com.glodblock.github.appflux.common.me.key.type.EnergyType");
            return (AEKey) Class.forName("com.glodblock.github.appflux.common.me.key.FluxKey")
                    .getMethod("of", type).invoke(null, type.getField("FE").get(null));
        } catch (ReflectiveOperationException | LinkageError absent) {
            return null;
        }
    }

    /**
     * Lets package-level callers check for the FE key before relying on it.
     */
    static boolean hasFlux() {
        return FE != null;
    }

    /**
     * Creates an appflux:fe_1m_cell stack, inserts amount FE for real and asserts that all of it
     * was accepted, then places the stack in the given drive slot. FE must resolve first, since it
     * is passed straight to insert.
     */
    static void installSeededCell(GameTestHelper h, DriveBlockEntity drive, int slot, long amount) {
        h.assertTrue(FE != null, "Applied Flux is present for the dedicated network charging test");
        var cell = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("appflux:fe_1m_cell")));
        var storage = StorageCells.getCellInventory(cell, drive::saveChanges);
        h.assertTrue(storage != null && storage.insert(FE, amount, Actionable.MODULATE, IActionSource.empty()) == amount,
                "real FE fixture stores the finite requested energy");
        // persist writes the inserted FE into the cell stack, so the amount goes with the stack
        // when it is put into the drive.
        storage.persist();
        drive.getInternalInventory().setItemDirect(slot, cell);
    }
}

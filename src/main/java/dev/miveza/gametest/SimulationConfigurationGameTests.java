/*
 * Game tests that override config values and check that chambers, controllers, bulk buffers, cost
 * policies and coils follow the new limits while keeping energy, items and player choices saved
 * under larger limits. Each test builds block entities or stacks directly, without placing them in
 * the world, and seeds state before any override. It then nests withValue calls so that every
 * override is active while the assertions run. Overrides are restored innermost first as the
 * nested calls unwind.
 */
package dev.miveza.gametest;

import com.moakiee.ae2lt.registry.ModItems;

import dev.miveza.ModContent;
import dev.miveza.SimulationConfig;
import dev.miveza.config.MachineSettings;
import dev.miveza.machine.SimulationChamberBlockEntity;
import dev.miveza.multiblock.BulkOutputBuffer;
import dev.miveza.multiblock.MultiblockContent;
import dev.miveza.multiblock.MultiblockData;
import dev.miveza.multiblock.MultiblockRules;
import dev.miveza.multiblock.SimulationControllerBlockEntity;
import dev.miveza.multiblock.SimulationStructure;
import dev.miveza.tool.CoilEnergy;
import dev.miveza.tool.CoilModuleItem;
import dev.miveza.tool.CoilModules;
import dev.miveza.tool.CoilSettings;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Runtime cross-cutting validation for configurable capacities and effects. */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class SimulationConfigurationGameTests {
    private SimulationConfigurationGameTests() {}

    /**
     * Swaps a config value for the duration of the action and puts the previous value back in
     * finally. An assertion that throws therefore cannot leak the override into later tests. The
     * lock on MachineSettings.class serialises overrides from concurrent tests. Because Java
     * monitors are reentrant, nested withValue calls on one thread do not deadlock, even for
     * SimulationConfig values.
     */
    static <T> void withValue(ModConfigSpec.ConfigValue<T> value, T replacement, Runnable action) {
        synchronized (MachineSettings.class) {
            T previous = value.get();
            try {
                value.set(replacement);
                // clearCache drops the value ModConfigSpec has cached, so the next get returns the
                // replacement rather than the old value.
                value.clearCache();
                action.run();
            } finally {
                value.set(previous);
                value.clearCache();
            }
        }
    }

    @GameTest(template = "empty")
    public static void configuredChamberChargeKeepsExcessSavedFe(GameTestHelper h) {
        SimulationChamberBlockEntity machine = new SimulationChamberBlockEntity(
                h.absolutePos(new BlockPos(2, 1, 2)),
                ModContent.CHAMBER.get().defaultBlockState());
        // Seeds 5000 FE as a plain int tag before the capacity is lowered, so the buffer starts
        // five times over the 1000 limit set below.
        machine.energy().deserializeNBT(h.getLevel().registryAccess(), IntTag.valueOf(5000));
        withValue(MachineSettings.SIMULATION_ENERGY_CAPACITY, 1000, () ->
                withValue(MachineSettings.SIMULATION_RECEIVE_PER_CALL, 37, () -> {
                h.assertTrue(machine.energy().getEnergyStored() == 5000
                        && machine.energy().getMaxEnergyStored() == 1000,
                        "lower capacity keeps all saved FE visible");
                // The buffer is above its maximum, so charging must accept 0 and leave the 5000
                // untouched rather than clamping it down.
                h.assertTrue(machine.energy().receiveEnergy(100, false) == 0
                        && machine.energy().getEnergyStored() == 5000,
                        "overfull buffer rejects charging without deleting FE");
                // Round-trips through NBT into a fresh entity to prove that loading does not clamp
                // the excess to the current capacity either.
                Tag saved = machine.energy().serializeNBT(h.getLevel().registryAccess());
                SimulationChamberBlockEntity restored = new SimulationChamberBlockEntity(
                        machine.getBlockPos(), machine.getBlockState());
                restored.energy().deserializeNBT(h.getLevel().registryAccess(), saved);
                h.assertTrue(restored.energy().getEnergyStored() == 5000,
                        "overfull energy survives another load");
                // Resets to 100 FE, below the 1000 capacity, so that only the per-call budget
                // limits intake. A 100 FE offer yields 37, leaving 137.
                restored.energy().deserializeNBT(h.getLevel().registryAccess(), IntTag.valueOf(100));
                h.assertTrue(restored.energy().receiveEnergy(100, false) == 37
                        && restored.energy().getEnergyStored() == 137,
                        "configured receive budget governs actual FE acceptance");
            }));
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void loweredMatrixLimitRestrictsEffectAndPreservesItems(GameTestHelper h) {
        SimulationChamberBlockEntity machine = new SimulationChamberBlockEntity(
                h.absolutePos(new BlockPos(2, 1, 2)),
                ModContent.CHAMBER.get().defaultBlockState());
        // Places 32 matrices in slot 1, far more than the limit of 2 set below.
        machine.inventory().setStackInSlot(1, new ItemStack(ModItems.LIGHTNING_COLLAPSE_MATRIX.get(), 32));
        withValue(SimulationConfig.MATRIX_LIMIT, 2, () ->
                withValue(MachineSettings.SIMULATION_PARALLEL_PER_MATRIX, 3, () ->
                        withValue(MachineSettings.SIMULATION_MAX_PARALLEL, 5, () -> {
                            // The expected 5 fits counting 2 of the 32 matrices, giving 2 × 3 = 6,
                            // and then capping at the ceiling of 5.
                            h.assertTrue(machine.maximumParallel() == 5,
                                    "actual parallel combines installed matrix limit, per-matrix effect and machine ceiling");
                            h.assertTrue(machine.inventory().getStackInSlot(1).getCount() == 32,
                                    "lower matrix limit never destroys existing modules");
                            // insertItem returns the part it could not take, so a non-empty result
                            // means the overfull slot refused the extra matrix.
                            h.assertTrue(!machine.inventory().insertItem(
                                    1, ModItems.LIGHTNING_COLLAPSE_MATRIX.toStack(), false).isEmpty(),
                                    "overfull matrix slot rejects another module");
                            h.assertTrue(machine.inventory().extractItem(1, 30, false).getCount() == 30,
                                    "old excess modules remain removable");
                        })));
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void configuredControllerChargeKeepsExcessSavedFe(GameTestHelper h) {
        SimulationControllerBlockEntity machine = new SimulationControllerBlockEntity(
                h.absolutePos(new BlockPos(2, 1, 2)),
                MultiblockContent.CONTROLLER.get().defaultBlockState());
        // Same scenario as the chamber test, but the controller is saved through saveMachine and
        // loadMachine instead of raw energy NBT.
        machine.energy().deserializeNBT(h.getLevel().registryAccess(), IntTag.valueOf(5000));
        withValue(MachineSettings.MULTIBLOCK_ENERGY_CAPACITY, 1000, () ->
                withValue(MachineSettings.MULTIBLOCK_RECEIVE_PER_CALL, 23, () -> {
                    h.assertTrue(machine.energy().getEnergyStored() == 5000
                            && machine.energy().receiveEnergy(100, false) == 0,
                            "controller retains excess FE and refuses additional charging");
                    CompoundTag saved = machine.saveMachine(h.getLevel().registryAccess());
                    SimulationControllerBlockEntity restored = new SimulationControllerBlockEntity(
                            machine.getBlockPos(), machine.getBlockState());
                    restored.loadMachine(saved, h.getLevel().registryAccess());
                    // availableFe reports a long, so 5000L confirms that the full pre-override
                    // amount came back after loading.
                    h.assertTrue(restored.availableFe() == 5000L,
                            "controller serialization does not clamp old energy to new capacity");
                    // With 100 FE stored and 1000 capacity, a 100 FE offer is cut to the 23 FE
                    // per-call budget.
                    restored.energy().deserializeNBT(h.getLevel().registryAccess(), IntTag.valueOf(100));
                    h.assertTrue(restored.energy().receiveEnergy(100, false) == 23,
                            "controller receive budget is independent of capacity");
                }));
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void lowerBulkLimitPreservesOldStacksAndAvoidsNegativeInserts(GameTestHelper h) {
        BulkOutputBuffer buffer = new BulkOutputBuffer();
        ItemStack iron = new ItemStack(Items.IRON_INGOT);
        // The 1024 iron goes in under the default slot limit, and the buffer is saved before the
        // limit drops to 100.
        buffer.insert(iron, 1024L, false);
        CompoundTag saved = buffer.save(h.getLevel().registryAccess());
        withValue(MachineSettings.MULTIBLOCK_OUTPUT_SLOT_LIMIT, 100, () -> {
            BulkOutputBuffer restored = new BulkOutputBuffer();
            restored.load(saved, h.getLevel().registryAccess());
            h.assertTrue(restored.count(0) == 1024,
                    "all old bulk quantity survives a lower slot limit");
            // A simulated insert of 180 reports 180 accepted while leaving every count unchanged.
            // Entry 0 is already overfull and is skipped, so it is never given a negative
            // remaining room.
            h.assertTrue(restored.insert(iron, 180L, true) == 180L
                    && restored.count(0) == 1024 && restored.count(1) == 0,
                    "capacity probe skips overfull entries without negative insertion or mutation");
            // The real insert fills new entries up to the limit: 100 into entry 1 and the
            // remaining 80 into entry 2, while entry 0 stays at 1024.
            h.assertTrue(restored.insert(iron, 180L, false) == 180L
                    && restored.count(0) == 1024 && restored.count(1) == 100
                    && restored.count(2) == 80,
                    "new entries obey the limit while old quantity remains intact");
            // Extracting 64 from the overfull entry returns a 64-item stack and leaves 1024 − 64 =
            // 960.
            h.assertTrue(restored.extract(0, 64, false).getCount() == 64
                    && restored.count(0) == 960,
                    "old overfull output is still extractable");
        });
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void multiblockFeeAndTimePercentagesApplyWithoutChangingLoot(GameTestHelper h) {
        SimulationStructure structure = new SimulationStructure(
                BlockPos.ZERO, 3, List.of(), List.of(), null, 0, 0, 0, 2, true, true);
        MultiblockData.Policy policy = MultiblockData.policy();
        // The signature is captured before any override, so the later comparison can show that a
        // config change alters it.
        String signature = policy.signature(structure);
        withValue(MachineSettings.MULTIBLOCK_TIME_PERCENT, 150, () ->
                withValue(MachineSettings.MULTIBLOCK_ENERGY_COST_PERCENT, 125, () ->
                        withValue(MachineSettings.MULTIBLOCK_LIGHTNING_COST_PERCENT, 150, () -> {
                            MultiblockRules.Costs costs = policy.cost(2, structure);
                            // Per the message, the time percentage of 150 scales the 90-tick
                            // duration to 90 × 1.5 = 135.
                            h.assertTrue(policy.duration(structure) == 135,
                                    "final overload duration is scaled from 90 to 135 ticks");
                            // Each expected fee is a multiple of the 2 passed to cost, because
                            // per-crystal fees are rounded up before that count multiplies them.
                            // This gives hv 10 = 2 × 5 and ehv 4 = 2 × 2.
                            h.assertTrue(costs.fe() == 2_500L
                                            && costs.hv() == 10L
                                            && costs.ehv() == 4L,
                                    "ceil per-crystal fees before multiplying participant count");
                            // The multiplier stays 4 under these percentages, because fee and time
                            // settings must not change loot outcomes.
                            h.assertTrue(policy.multiplier(structure) == 4L,
                                    "machine fee and time controls preserve recipe outcomes and fortune");
                            h.assertTrue(!signature.equals(policy.signature(structure)),
                                    "unstarted batch signature detects changed configuration");
                        })));
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void coilCapacityReductionAndModuleRemovalKeepPaidEnergy(GameTestHelper h) {
        ItemStack coil = new ItemStack(ModContent.COIL.get());
        CoilModules.install(coil, ModItems.ENERGY_MODULE_T3.toStack());
        // Stores 123,456,789 FE, far above the 2,000 capacity limit set below.
        coil.set(ModContent.COIL_FE.get(), 123_456_789L);
        withValue(MachineSettings.COIL_BASE_CAPACITY, 1_000L, () ->
                withValue(MachineSettings.COIL_CAPACITY_LIMIT, 2_000L, () -> {
                    h.assertTrue(CoilModules.capacity(coil) == 2_000L
                            && CoilEnergy.read(coil) == 123_456_789L,
                            "coil exposes configured capacity and preserves stored excess");
                    h.assertTrue(CoilEnergy.INSTANCE.receiveFe(coil, 100, false) == 0,
                            "overfull coil rejects new FE");
                    // uninstall returns the removed module stack, and capacity falls back to the
                    // 1,000 base, yet the stored FE is kept.
                    h.assertTrue(!CoilModules.uninstall(coil, "energy").isEmpty()
                            && CoilModules.capacity(coil) == 1_000L
                            && CoilEnergy.read(coil) == 123_456_789L,
                            "module removal returns module without deleting prepaid FE");
                    // Spending 89 from the excess leaves 123,456,789 − 89 = 123,456,700. A null
                    // second argument is accepted here.
                    h.assertTrue(CoilEnergy.INSTANCE.tryConsume(coil, null, 89L)
                            && CoilEnergy.read(coil) == 123_456_700L,
                            "old excess remains spendable");
                    // orElseThrow makes a failed parse fail the test instead of yielding an empty
                    // stack.
                    ItemStack restored = ItemStack.parse(h.getLevel().registryAccess(), coil.save(
                            h.getLevel().registryAccess())).orElseThrow();
                    h.assertTrue(CoilEnergy.read(restored) == 123_456_700L,
                            "coil excess survives component serialization");
                }));
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void configuredCoilEffectsKeepPlayersSavedSelections(GameTestHelper h) {
        ItemStack coil = new ItemStack(ModContent.COIL.get());
        CoilModules.setCore(coil, ModItems.ULTIMATE_OVERLOAD_CORE.toStack());
        for (CoilModuleItem.Type type : List.of(
                CoilModuleItem.Type.MIMIC,
                CoilModuleItem.Type.EFFICIENCY,
                CoilModuleItem.Type.FORTUNE)) {
            CoilModules.install(coil, ModContent.COIL_UPGRADES.get(type).toStack());
        }
        // Saves player choices of efficiency 10 and fortune 5, both above the limits of 2 and 1
        // set below.
        coil.set(ModContent.COIL_SETTINGS.get(), new CoilSettings(false, true, 10, 5, false));
        withValue(MachineSettings.COIL_EFFICIENCY_LIMIT, 2, () ->
                withValue(MachineSettings.COIL_FORTUNE_LIMIT, 1, () ->
                        withValue(MachineSettings.COIL_BASE_MINING_SPEED, 4D, () -> {
                            // The expected 9.0 comes from the base speed of 4 with efficiency
                            // clamped from 10 to 2. It matches 4 + (2 × 2 + 1) = 9, the
                            // squared-plus-one efficiency bonus.
                            h.assertTrue(coil.getDestroySpeed(Blocks.STONE.defaultBlockState()) == 9.0F,
                                    "configured base speed plus effective efficiency two gives nine");
                            h.assertTrue(CoilSettings.read(coil).fortuneLevel(coil) == 1,
                                    "effective fortune obeys server ceiling");
                            // The stored settings still read 10 and 5, so the clamp applies only
                            // when the effect is computed.
                            h.assertTrue(CoilSettings.read(coil).efficiency() == 10
                                            && CoilSettings.read(coil).fortune() == 5,
                                    "lower effect limits leave stored player choices unchanged");
                        })));
        h.succeed();
    }

}

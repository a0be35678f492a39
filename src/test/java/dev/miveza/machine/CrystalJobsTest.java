package dev.miveza.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import com.moakiee.ae2lt.api.lightning.collector.CollectorCrystalApi;
import com.moakiee.ae2lt.api.lightning.collector.CollectorCrystalBehavior.Capture;
import com.moakiee.ae2lt.registry.ModItems;

import dev.miveza.ModContent;
import dev.miveza.SimulationConfig;
import dev.miveza.api.CrystalData;
import dev.miveza.api.CrystalDataAccess;
import dev.miveza.config.MachineSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.IntTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.HostLoader;

import org.junit.jupiter.api.Test;

/** The crystal jobs through the mod's own code, where their gametests need what the stand-in lacks. */
class CrystalJobsTest {
    private static final MinecraftServer SERVER = HostLoader.start().server();
    private static final ServerLevel LEVEL = SERVER.overworld();

    private static SimulationChamberBlockEntity chamber(BlockPos pos) {
        LEVEL.setBlockAndUpdate(pos, ModContent.CHAMBER.get().defaultBlockState());
        SERVER.tickServer(() -> true);
        return (SimulationChamberBlockEntity) LEVEL.getBlockEntity(pos);
    }

    @Test
    void collectorBindsAFluoriteRingCultivatesAndTheChamberProducesGems() {
        BlockPos center = new BlockPos(-600, 70, 600);
        Block fluorite = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("mekanism:block_fluorite"));
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                if (x != 0 || z != 0) LEVEL.setBlockAndUpdate(center.offset(x, 0, z), fluorite.defaultBlockState());
            }
        }
        ItemStack blank = new ItemStack(ModContent.BLANK.get());
        ItemStack bound = CollectorCrystalApi.find(blank).onCaptured(new Capture(LEVEL, center, true, 1L, () -> blank), blank);
        CrystalData data = CrystalDataAccess.read(bound).orElseThrow();
        assertTrue(bound.is(ModContent.BOUND.get()) && LEVEL.getBlockState(center.east()).isAir());
        assertEquals(ModContent.id("auto/mineral/c/fluorite"), data.profile());
        ItemStack cultivated = CollectorCrystalApi.find(bound).onCaptured(new Capture(LEVEL, center, false, 1L, () -> bound), bound);
        assertEquals(1, CrystalDataAccess.read(cultivated).orElseThrow().strikes());

        SimulationChamberBlockEntity machine = chamber(center.above());
        machine.inventory().setStackInSlot(0, CrystalDataAccess.perfect(data));
        machine.energy().deserializeNBT(LEVEL.registryAccess(), IntTag.valueOf(1_000_000));
        // No grid holds lightning here, so the batch's HV is configured away.
        MachineSettings.SIMULATION_LIGHTNING_COST_PERCENT.set(0);
        MachineSettings.SIMULATION_LIGHTNING_COST_PERCENT.clearCache();
        try {
            for (int tick = 0; tick < 250; tick++) machine.tick();
        } finally {
            MachineSettings.SIMULATION_LIGHTNING_COST_PERCENT.set(100);
            MachineSettings.SIMULATION_LIGHTNING_COST_PERCENT.clearCache();
        }
        ItemStack gems = machine.inventory().getStackInSlot(4);
        assertTrue(gems.is(BuiltInRegistries.ITEM.get(ResourceLocation.parse("mekanism:fluorite_gem"))) && gems.getCount() >= 2);
        assertTrue(machine.energy().getEnergyStored() < 1_000_000);
    }

    @Test
    void loweredMatrixLimitCapsParallelAndRefusesMoreButKeepsTheRest() {
        SimulationChamberBlockEntity machine = chamber(new BlockPos(-600, 70, 640));
        machine.inventory().setStackInSlot(1, new ItemStack(ModItems.LIGHTNING_COLLAPSE_MATRIX.get(), 32));
        assertEquals(128, machine.maximumParallel());
        SimulationConfig.MATRIX_LIMIT.set(2);
        SimulationConfig.MATRIX_LIMIT.clearCache();
        try {
            assertEquals(8, machine.maximumParallel());
            assertEquals(1, machine.inventory().insertItem(1, ModItems.LIGHTNING_COLLAPSE_MATRIX.toStack(), false).getCount());
            assertEquals(32, machine.inventory().getStackInSlot(1).getCount());
        } finally {
            SimulationConfig.MATRIX_LIMIT.set(32);
            SimulationConfig.MATRIX_LIMIT.clearCache();
        }
    }

    @Test
    void savedLightningDebtIsRepaidExactlyOnceWhenTheGridTakesIt() {
        SimulationChamberBlockEntity machine = chamber(new BlockPos(-600, 70, 680));
        var saved = machine.saveWithoutMetadata(LEVEL.registryAccess());
        saved.putLong("LightningRefund", 7L);
        saved.putString("LightningRefundTier", "hv");
        machine.loadTag(saved, LEVEL.registryAccess());
        machine.tick();
        assertEquals(7L, machine.saveWithoutMetadata(LEVEL.registryAccess()).getLong("LightningRefund"));
        long[] returned = {0L};
        machine.getMainNode().getGrid().getStorageService().addGlobalStorageProvider(mounts -> mounts.mount(new MEStorage() {
            @Override
            public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
                if (mode == Actionable.MODULATE) returned[0] += amount;
                return amount;
            }
        }));
        machine.tick();
        machine.tick();
        assertEquals(0L, machine.saveWithoutMetadata(LEVEL.registryAccess()).getLong("LightningRefund"));
        assertEquals(7L, returned[0]);
    }
}

package dev.miveza.multiblock;

import dev.miveza.api.CrystalData;
import dev.miveza.api.CrystalDataAccess;
import dev.miveza.config.MachineSettings;
import dev.miveza.data.SimulationResolvers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Plans the chamber's next batch from its crystal slots without changing anything: which crystals
 * take part, what they yield and what the batch costs.
 */
public final class SimulationBatchPlanner {
    private SimulationBatchPlanner() {}

    /**
     * Goes through the slots from startSlot round to the one before it, taking up to the
     * configured number of crystals. A crystal whose fees no longer fit in the FE, HV and EHV on
     * hand is skipped and the next one tried. In a primordial chamber a mineral that resolves to an
     * ore yields one ore block instead of its loot and adds the primordial HV fee. Every count is
     * multiplied by the fortune multiplier. Null when nothing takes part or the outputs do not fit
     * the output buffer.
     */
    @Nullable public static SimulationBatch plan(SimulationControllerBlockEntity host, int startSlot) {
        SimulationStructure structure = host.structure();
        if (structure == null || !(host.getLevel() instanceof ServerLevel level)) return null;
        MultiblockData.Policy policy = MultiblockData.policy();
        long multiplier = policy.multiplier(structure);
        long fe = host.availableFe();
        long hv = host.bridge().extract(false, Long.MAX_VALUE, true);
        long ehv = host.bridge().extract(true, Long.MAX_VALUE, true);
        int limit = MachineSettings.MULTIBLOCK_MAX_CRYSTALS.get();
        Map<Integer, ItemStack> inputs = new HashMap<>();
        List<ItemStack> drops = new ArrayList<>();
        int converted = 0;
        int fallback = 0;
        String reason = "";
        int last = -1;
        MultiblockRules.Costs spent = new MultiblockRules.Costs(0L, 0L, 0L);
        int first = Math.floorMod(startSlot, SimulationControllerBlockEntity.CRYSTAL_SLOTS);
        for (int step = 0; step < SimulationControllerBlockEntity.CRYSTAL_SLOTS && inputs.size() < limit; step++) {
            int slot = (first + step) % SimulationControllerBlockEntity.CRYSTAL_SLOTS;
            ItemStack stack = host.crystals().getStackInSlot(slot);
            Optional<CrystalData> data = CrystalDataAccess.read(stack);
            if (data.isEmpty()) continue;
            var production = SimulationResolvers.production(level, data.get());
            if (production.isEmpty()) continue;
            PrimordialOreResolver.Resolution ore = structure.primordial()
                    ? PrimordialOreResolver.resolve(level, data.get()) : null;
            boolean conversion = ore != null && ore.converted();
            MultiblockRules.Costs fee = policy.cost(1, conversion ? 1 : 0, structure);
            if (spent.fe() + fee.fe() > fe || spent.hv() + fee.hv() > hv || spent.ehv() + fee.ehv() > ehv) continue;
            spent = new MultiblockRules.Costs(spent.fe() + fee.fe(), spent.hv() + fee.hv(), spent.ehv() + fee.ehv());
            inputs.put(slot, stack.copy());
            last = slot;
            if (conversion) {
                converted++;
                drops.add(ore.output());
            } else {
                if (ore != null && ore.fallback()) {
                    fallback++;
                    if (reason.isEmpty()) reason = ore.reason();
                }
                drops.addAll(production.get().roll(level, host.getBlockPos(), data.get(), "multiblock"));
            }
        }
        if (inputs.isEmpty()) return null;
        List<SimulationBatch.Output> outputs = new ArrayList<>();
        for (ItemStack drop : drops) {
            long count = drop.getCount() * multiplier;
            int index = 0;
            while (index < outputs.size() && !ItemStack.isSameItemSameComponents(outputs.get(index).prototype(), drop)) {
                index++;
            }
            if (index < outputs.size()) {
                count += outputs.get(index).count();
                outputs.set(index, new SimulationBatch.Output(drop, count));
            } else {
                outputs.add(new SimulationBatch.Output(drop, count));
            }
        }
        SimulationBatch batch = new SimulationBatch(outputs, inputs, policy.duration(structure),
                policy.cost(inputs.size(), converted, structure), structure.overload(), structure.smelting(),
                policy.signature(structure), last + 1, structure.primordial(), converted, fallback, reason);
        return batch.fits(host.outputs()) ? batch : null;
    }
}

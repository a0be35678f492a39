package dev.miveza.data;

import dev.miveza.api.CrystalData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** What a crystal produces, and at what cost, as its profile says. */
public final class SimulationResolvers {
    private SimulationResolvers() {
    }

    /**
     * One crystal's production: the outputs of one operation, its time in ticks, its FE and the HV
     * a batch of it costs.
     */
    public record Production(List<SimulationData.Output> outputs, int time, long fe, long hv) {
        /**
         * The items of one operation, each count rolled from min to max; an output that rolls 0,
         * whose max is below its min or whose item does not exist is left out. operation names the
         * caller (the machine, or a test) and does not change the roll.
         */
        public List<ItemStack> roll(ServerLevel level, BlockPos pos, CrystalData crystal, String operation) {
            List<ItemStack> drops = new ArrayList<>(outputs.size());
            for (SimulationData.Output output : outputs) {
                Item item = BuiltInRegistries.ITEM.getOptional(output.item()).orElse(Items.AIR);
                if (output.max() < output.min()) continue;
                int count = output.min() + level.random.nextInt(output.max() - output.min() + 1);
                if (item != Items.AIR && count > 0) drops.add(new ItemStack(item, count));
            }
            return drops;
        }
    }

    /**
     * Empty when the crystal's profile is unknown in that level, or when it produces nothing for
     * the crystal (a mob profile with neither shared outputs nor outputs for its entity type).
     */
    public static Optional<Production> production(ServerLevel level, CrystalData crystal) {
        return SimulationData.loaded(level, crystal.profile()).flatMap(profile -> {
            List<SimulationData.Output> outputs = crystal.entityType()
                    .map(entity -> Stream.concat(profile.outputs().stream(),
                            profile.entities().getOrDefault(entity, List.of()).stream()).toList())
                    .orElse(profile.outputs());
            return outputs.isEmpty() ? Optional.empty()
                    : Optional.of(new Production(outputs, profile.time(), profile.fe(), profile.hv()));
        });
    }
}

/*
 * Runs one conversion step for a receiver laser: picks a fuel recipe, advances a ParticleClock
 * from the stored fuel, particle and credit counters, lets LaserEvents listeners cancel or adjust
 * the amounts, then commits. Nothing is consumed until the machine, its counters, its stores and
 * the fuel slot are rechecked against a snapshot taken before the event. status records why a step
 * stopped early.
 */
package dev.miveza.laser;

import dev.miveza.api.LaserEvents;
import dev.miveza.core.ParticleClock;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;

/** Converts stored particles into energy in a receiver while fuel burns. */
public final class ParticleConversion {
    private ParticleConversion() {}

    /**
     * A call made while advance is still running on the same host returns at once; finally resets
     * the flag even if advance throws.
     */
    public static void tick(LaserMachineBlockEntity host) {
        if (host.conversionInProgress) return;
        host.conversionInProgress = true;
        try {
            advance(host);
        } finally {
            host.conversionInProgress = false;
        }
    }

    private static void advance(LaserMachineBlockEntity host) {
        if (!(host.getLevel() instanceof ServerLevel level)
                || host.kind() != LaserKind.RECEIVER
                || !host.formed()
                || !host.enabled()
                || host.explosionTriggered()) return;
        ParticleFuelData.Recipe recipe = null;
        int slot = -1;
        // With no fuel burning, take the first slot whose stack matches a recipe; slot remembers
        // it so the clock may start a new item.
        if (host.fuelRemaining <= 0) {
            for (int i = 0; i < host.fuelInput().getSlots(); i++) {
                Optional<ParticleFuelData.Recipe> match = ParticleFuelData.match(
                        host.fuelInput().getStackInSlot(i));
                if (match.isPresent()) {
                    recipe = match.get();
                    slot = i;
                    break;
                }
            }
        } else {
            // With fuel burning, the recipe comes from activeFuel. A fuel countdown longer than
            // the recipe's duration, or a particle countdown above the interval when batches need
            // no input energy, means the rule changed under the burning fuel, so the step stops.
            var activeId = ResourceLocation.tryParse(host.activeFuel);
            if (activeId != null) {
                recipe = ParticleFuelData.resolve(activeId).orElse(null);
            }
            if (recipe == null) {
                host.status = "fuel_rule_missing";
                return;
            }
            if (host.fuelRemaining > recipe.consumableDurationTicks()
                    || recipe.inputEnergyPerBatch() == 0
                            && host.particleRemaining > recipe.particleIntervalTicks()) {
                host.status = "fuel_rule_changed";
                return;
            }
        }
        if (recipe == null) {
            host.status = "no_fuel";
            return;
        }
        if (host.particles().stored() == 0) {
            host.status = "no_particles";
            return;
        }
        // There must be room for at least one particle's energy: capacity 10,000 with 9,950 stored
        // leaves 50, which stops a recipe giving 60 per particle.
        long space = host.energy().capacity() - host.energy().stored();
        if (space < recipe.energyPerParticle()) {
            host.status = "energy_full";
            return;
        }
        // Snapshot compared after the event to detect any change to counters or the slot stack.
        int oldFuel = host.fuelRemaining, oldParticle = host.particleRemaining;
        long oldCredit = host.fuelProcessingCredit;
        var oldItem = slot >= 0
                ? host.fuelInput().getStackInSlot(slot).copy()
                : ItemStack.EMPTY;
        // The clock works on restored copies of the counters; its new state is written back only
        // after the recheck passes.
        var clock = new ParticleClock();
        clock.restore(oldFuel, oldParticle, oldCredit);
        var expected = clock.advance(
                recipe.fuel(),
                slot >= 0,
                host.particles().stored(),
                space);
        long particles = expected.particlesUsed();
        long energy = expected.producedFe();
        // Listeners may cancel the conversion or change its amounts.
        if (particles > 0) {
            var before = new LaserEvents.BeforeParticleConversion(
                    level, host.getBlockPos(), recipe.id(), particles, energy);
            NeoForge.EVENT_BUS.post(before);
            // Zero particles from a listener is treated like a cancel.
            if (before.isCanceled() || before.particles() == 0) {
                host.status = "conversion_cancelled";
                return;
            }
            particles = before.particles();
            energy = before.energy();
        }
        // Listeners may have changed this machine; revalidate before any consumption.
        host.checkStructure();
        // Any mismatch returns with status untouched; the energy room is checked against the
        // amount as listeners left it.
        if (host.isRemoved()
                || level.getBlockEntity(host.getBlockPos()) != host
                || !host.formed()
                || !host.enabled()
                || host.explosionTriggered()
                || host.fuelRemaining != oldFuel
                || host.particleRemaining != oldParticle
                || host.fuelProcessingCredit != oldCredit
                || host.particles().stored() < particles
                || host.energy().capacity() - host.energy().stored() < energy
                || expected.consumedItem()
                        && (!ItemStack.isSameItemSameComponents(
                                oldItem, host.fuelInput().getStackInSlot(slot))
                        || host.fuelInput().getStackInSlot(slot).getCount()
                                != oldItem.getCount())) return;

        // Shrinks a copy and writes it back through setStackInSlot, and records the recipe as the
        // active fuel for later steps.
        if (expected.consumedItem()) {
            var stack = host.fuelInput().getStackInSlot(slot).copy();
            stack.shrink(1);
            host.fuelInput().setStackInSlot(slot, stack);
            host.activeFuel = recipe.id().toString();
        }
        host.particles().consume(particles);
        host.energy().insert(energy, false);
        host.fuelRemaining = clock.state().fuelRemaining();
        host.particleRemaining = clock.state().particleRemaining();
        host.fuelProcessingCredit = clock.state().processingCredit();
        host.status = "converting";
        // Extends activeUntil to at least two ticks from now without shortening a later value.
        host.activeUntil = Math.max(host.activeUntil, level.getGameTime() + 2);
        host.saveChanges();
        // Sync only when energy was produced or an item consumed.
        if (energy > 0 || expected.consumedItem()) host.sync();
    }
}

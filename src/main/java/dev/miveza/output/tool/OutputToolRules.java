/*
 * Pure checks and arithmetic for the output tool, with no world or item access. They cover
 * wrapping a source slot through the player inventory, deciding whether a scroll-wheel request may
 * change it, and planning which requested targets can join a bounded selection.
 */
package dev.miveza.output.tool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Inventory;

public final class OutputToolRules {
    private OutputToolRules() {}

    /**
     * Wraps in both directions with floorMod. With an inventory size of 36, slot 35 plus 2 gives
     * 1, and slot 0 minus 1 gives 35. Zero steps or more than 8 in either direction throws.
     */
    public static int cycle(int current, int steps) {
        if (!validSourceSlot(current) || steps == 0 || steps < -8 || steps > 8) {
            throw new IllegalArgumentException("Invalid source slot or wheel steps");
        }
        return Math.floorMod(current + steps, Inventory.INVENTORY_SIZE);
    }

    public static boolean validSourceSlot(int slot) {
        return slot >= 0 && slot < Inventory.INVENTORY_SIZE;
    }

    /**
     * Unlike `cycle`, this reports false instead of throwing. The requested slot must be a hotbar
     * index from 0 to 8 and equal the slot the player has selected.
     */
    public static boolean canCycle(
            boolean alive,
            boolean spectator,
            boolean sneaking,
            boolean adjustable,
            int requestedSlot,
            int selectedSlot,
            int steps) {
        return alive
                && !spectator
                && sneaking
                && adjustable
                && requestedSlot >= 0
                && requestedSlot <= 8
                && requestedSlot == selectedSlot
                && steps != 0
                && steps >= -8
                && steps <= 8;
    }

    /**
     * `add` lists the targets to add, in request order. The counts give requested targets already
     * present, those skipped because the limit was reached, and those failing the predicate.
     */
    public record AddPlan<T>(List<T> add, int existing, int full, int rejected) {}

    public static <T> AddPlan<T> planAdd(
            Collection<T> current,
            Collection<T> requested,
            int limit,
            Predicate<T> valid) {
        // Duplicates in `requested` are dropped first, keeping first-seen order. Each target is
        // then checked in a fixed order: already present, then limit reached, then the predicate.
        // So once full, even invalid targets count as `full`, and the predicate is not called for
        // them. Example: current {a,b}, requested [b,c,d,c], limit 3. This gives add=[c],
        // existing=1, full=1, rejected=0.
        Set<T> selected = new LinkedHashSet<>(current);
        List<T> add = new ArrayList<>();
        int existing = 0;
        int full = 0;
        int rejected = 0;
        for (T target : new LinkedHashSet<>(requested)) {
            if (selected.contains(target)) {
                existing++;
                continue;
            }
            if (selected.size() >= limit) {
                full++;
                continue;
            }
            if (!valid.test(target)) {
                rejected++;
                continue;
            }
            selected.add(target);
            add.add(target);
        }
        return new AddPlan<>(List.copyOf(add), existing, full, rejected);
    }

    public static <T> AddPlan<T> planAdd(Collection<T> current, Collection<T> requested, int limit) {
        return planAdd(current, requested, limit, target -> true);
    }
}

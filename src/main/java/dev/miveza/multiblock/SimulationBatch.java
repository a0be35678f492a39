/*
 * Holds one simulation run: the crystal inputs it consumed, by slot, the outputs it will deliver,
 * its duration and energy costs, and flags for overload, smelting and primordial conversion.
 * Mutable progress lives in remaining, paid and started. fits tests the outputs against a copy of
 * a BulkOutputBuffer, and flush inserts them only when all fit. save and load round-trip the whole
 * batch through NBT, clamping or rejecting bad values and keeping unreadable output entries
 * verbatim.
 */
package dev.miveza.multiblock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class SimulationBatch {
    /**
     * One output kind, stored as a one-item prototype plus a long count. Counts from 1 to
     * 1,000,000,000 are accepted and an empty prototype is rejected.
     */
    public record Output(ItemStack prototype, long count) {
        public Output {
            if (prototype.isEmpty() || count < 1 || count > 1_000_000_000) {
                throw new IllegalArgumentException("output");
            }
            // Copying to count 1 keeps the stack size from competing with count and detaches the
            // prototype from the caller's stack.
            prototype = prototype.copyWithCount(1);
        }
    }

    public final List<Output> outputs;
    public final Map<Integer, ItemStack> inputs;
    public final int duration;
    public final int nextSlot;
    public int remaining;
    public final MultiblockRules.Costs cost;
    public final boolean overload, smelting;
    public boolean paid, started;

    public final boolean primordial;
    public final int convertedCrystals, fallbackCrystals;
    public final String fallbackReason;
    /**
     * New batches use version 2; load treats a tag without the key as version 1.
     */
    public int settlementVersion = 2;
    public final String policy;
    /**
     * Raw saved output list, kept when some entry could not be read back; while it is set, fits
     * and flush refuse delivery.
     */
    private ListTag unresolvedOutputs;

    public SimulationBatch(List<Output> o, Map<Integer, ItemStack> i, int d,
                           MultiblockRules.Costs c, boolean ol, boolean sm, String p) {
        // Defaults nextSlot to one past the highest input slot. Inputs in slots 0 and 3 give 4,
        // and no inputs give 1.
        this(o, i, d, c, ol, sm, p, i.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1);
    }
    public SimulationBatch(List<Output> o, Map<Integer, ItemStack> i, int d,
                           MultiblockRules.Costs c, boolean ol, boolean sm, String p, int n) {
        // A non-primordial batch with no converted or fallback crystals and an empty reason.
        this(o, i, d, c, ol, sm, p, n, false, 0, 0, "");
    }

    public SimulationBatch(List<Output> o, Map<Integer, ItemStack> i, int d,
                           MultiblockRules.Costs c, boolean ol, boolean sm, String p, int n, boolean primordial, int converted, int fallback, String reason) {
        outputs = List.copyOf(o);
        inputs = Map.copyOf(i);
        duration = d;
        remaining = d;
        cost = c;
        overload = ol;
        smelting = sm;
        policy = p;
        // Clamped into 0..CRYSTAL_SLOTS, so the one-past-last default can equal CRYSTAL_SLOTS.
        nextSlot = Math.clamp(n, 0, SimulationControllerBlockEntity.CRYSTAL_SLOTS);
        // Converted and fallback crystals share the inputs, so together they cannot exceed the
        // input count.
        if (converted < 0 || fallback < 0 || converted + fallback > i.size()) {
            throw new IllegalArgumentException("primordial crystal counts");
        }
        this.primordial = primordial;
        convertedCrystals = converted;
        fallbackCrystals = fallback;
        fallbackReason = Objects.requireNonNull(reason);
    }

    public boolean hasUnresolvedOutputs() { return unresolvedOutputs != null; }

    /**
     * Runs every insertion on a copy, leaving the real buffer untouched; each output must go in
     * fully, in list order.
     */
    public boolean fits(final BulkOutputBuffer buffer) {
        if (hasUnresolvedOutputs()) return false;
        final var copy = buffer.copy();
        for (final var output : outputs) {
            if (copy.insert(output.prototype, output.count, false) != output.count) return false;
        }
        return true;
    }

    public boolean flush(final BulkOutputBuffer buffer) {
        // Inserts into the real buffer only after the same insertions fit in a copy, so delivery
        // is attempted only when every output fit.
        if (!fits(buffer)) return false;
        for (final var output : outputs) buffer.insert(output.prototype, output.count, false);
        return true;
    }

    public CompoundTag save(final HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        var out = new ListTag();
        for (var o : outputs) {
            var t = new CompoundTag();
            t.put("Item", o.prototype.save(registries)); t.putLong("Count", o.count);
            out.add(t);
        }
        // Writes the raw list back while unresolved, so items that failed to parse survive another
        // save and load.
        tag.put("Outputs", hasUnresolvedOutputs() ? unresolvedOutputs.copy() : out);
        var in = new ListTag();
        inputs.forEach((s, i) -> {
            var t = new CompoundTag();
            // saveOptional also writes empty input stacks.
            t.putInt("Slot", s); t.put("Item", i.saveOptional(registries));
            in.add(t);
        });
        tag.put("Inputs", in);
        tag.putBoolean("Primordial", primordial);
        tag.putInt("ConvertedCrystals", convertedCrystals);
        tag.putInt("FallbackCrystals", fallbackCrystals);
        tag.putString("FallbackReason", fallbackReason);
        tag.putInt("SettlementVersion", settlementVersion);
        tag.putBoolean("Started", started);
        tag.putInt("NextSlot", nextSlot); tag.putInt("Duration", duration);
        tag.putInt("Remaining", remaining);
        tag.putLong("Fe", cost.fe()); tag.putLong("Hv", cost.hv());
        tag.putLong("Ehv", cost.ehv()); tag.putBoolean("Paid", paid);
        tag.putBoolean("Overload", overload); tag.putBoolean("Smelting", smelting);
        tag.putString("Policy", policy);
        return tag;
    }

    /**
     * Rebuilds in two steps: the first constructor derives the default nextSlot, and the second
     * applies the saved NextSlot and the primordial fields, whose counts the constructor
     * validates.
     */
    public static SimulationBatch load(CompoundTag tag, HolderLookup.Provider registries) {
        var sourceOutputs = tag.getList("Outputs", Tag.TAG_COMPOUND);
        boolean unresolved = false;
        var outputs = new ArrayList<Output>();
        for (var element : sourceOutputs) {
            var t = (CompoundTag) element;
            var item = ItemStack.parseOptional(registries, t.getCompound("Item"));
            // An output that parses as empty is dropped from outputs and marks the batch
            // unresolved instead of failing the load.
            if (item.isEmpty()) {
                unresolved = true;
                continue;
            }
            outputs.add(new Output(item, t.getLong("Count")));
        }
        var inputs = new HashMap<Integer, ItemStack>();
        for (var element : tag.getList("Inputs", Tag.TAG_COMPOUND)) {
            final var t = (CompoundTag) element;
            final int slot = t.getInt("Slot");
            // One input slot outside 0..CRYSTAL_SLOTS-1 makes the whole load fail.
            if (slot < 0 || slot >= SimulationControllerBlockEntity.CRYSTAL_SLOTS) throw new IllegalArgumentException("batch input");
            inputs.put(slot, ItemStack.parseOptional(registries, t.getCompound("Item")));
        }
        // Duration is clamped to 1..1,000,000 and negative costs become 0.
        var job = new SimulationBatch(
                outputs, inputs, Math.clamp(tag.getInt("Duration"), 1, 1_000_000),
                new MultiblockRules.Costs(
                        Math.max(0, tag.getLong("Fe")), Math.max(0, tag.getLong("Hv")),
                        Math.max(0, tag.getLong("Ehv"))),
                tag.getBoolean("Overload"), tag.getBoolean("Smelting"),
                tag.getString("Policy")
        );
        var restored = new SimulationBatch(
                job.outputs, job.inputs, job.duration, job.cost, job.overload, job.smelting, job.policy,
                tag.contains("NextSlot") ? tag.getInt("NextSlot") : job.nextSlot,
                tag.getBoolean("Primordial"),
                tag.getInt("ConvertedCrystals"), tag.getInt("FallbackCrystals"),
                tag.getString("FallbackReason")
        );
        if (unresolved) restored.unresolvedOutputs = sourceOutputs.copy();
        restored.paid = tag.getBoolean("Paid");
        // Missing SettlementVersion means 1; any value outside 1..2 is rejected.
        restored.settlementVersion = tag.contains("SettlementVersion") ? tag.getInt("SettlementVersion") : 1;
        if (restored.settlementVersion < 1 || restored.settlementVersion > 2) {
            throw new IllegalArgumentException("batch settlement version");
        }
        // Tags without Started take the Paid value.
        restored.started = tag.contains("Started") ? tag.getBoolean("Started") : restored.paid;
        // Remaining is clamped to 0..duration, so a saved 500 with duration 200 loads as 200.
        restored.remaining = Math.clamp(tag.getInt("Remaining"), 0, job.duration);
        return restored;
    }
}

/*
 * Keeps a per-identity FE balance in saved data stored on the overworld, so deposits from any
 * server dimension share one map. deposit adds to an identity's balance and marks the data dirty,
 * while claim removes and returns the whole balance at once. save and load round-trip the map as a
 * list of Identity and Credit compounds, dropping non-positive credits on load. writeItem and
 * readItem carry a single identity and credit under a namespaced key in an item's custom data.
 */
package dev.miveza.compat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved escrow of FE credits owed back to a network, keyed by identity, plus
 * an item form of such a refund.
 */
public final class AppliedFluxRefunds extends SavedData {
    private static final String SAVE_ID = "overload_sim_network_fe_refunds";
    private static final String ITEM_KEY = "overload_sim:network_fe_refund";
    /**
     * New storage starts empty from the constructor; saved storage is rebuilt through load.
     */
    private static final SavedData.Factory<AppliedFluxRefunds> FACTORY =
            new SavedData.Factory<>(AppliedFluxRefunds::new,
                    AppliedFluxRefunds::load);
    private final Map<UUID, Long> pending = new HashMap<>();

    public record ItemRefund(UUID identity, long credit) {}

    private static AppliedFluxRefunds get(ServerLevel level) {
        // Always the overworld's storage, whichever server level was passed in.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(FACTORY, SAVE_ID);
    }

    public static void deposit(Level level, UUID identity, long amount) {
        // Zero or negative amounts are ignored without touching or dirtying the data.
        if (amount <= 0L) {
            return;
        }
        if (level instanceof ServerLevel server) {
            AppliedFluxRefunds refunds = get(server);
            // Adds to any existing balance; addExact throws ArithmeticException on overflow, and
            // merge then leaves the old balance in place.
            refunds.pending.merge(identity, amount, Math::addExact);
            refunds.setDirty();
            return;
        }
        // Unlike claim, which returns 0 off the server, a deposit from a non-server level throws.
        throw new IllegalStateException(
                "FE refund escrow requires a server level");
    }

    public static long claim(Level level, UUID identity) {
        if (!(level instanceof ServerLevel server)) {
            return 0L;
        }
        AppliedFluxRefunds refunds = get(server);
        // Removal means a balance is paid once; a second claim for the same identity returns 0.
        Long amount = refunds.pending.remove(identity);
        if (amount == null) {
            return 0L;
        }
        refunds.setDirty();
        return amount;
    }

    public static void writeItem(DataComponentMap.Builder builder, UUID identity,
            long credit) {
        // Reads the builder's current custom data and edits a copy, so other keys survive and only
        // an earlier refund under this key is replaced.
        CustomData current = builder.build().getOrDefault(DataComponents.CUSTOM_DATA,
                CustomData.EMPTY);
        CompoundTag custom = current.copyTag();
        CompoundTag refund = new CompoundTag();
        refund.putUUID("Identity", identity);
        refund.putLong("Credit", credit);
        custom.put(ITEM_KEY, refund);
        builder.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
    }

    public static ItemRefund readItem(DataComponentMap components) {
        CustomData custom = components.get(DataComponents.CUSTOM_DATA);
        if (custom == null) {
            return null;
        }
        // A missing key yields an empty compound with no Identity, so the method returns null; a
        // negative credit reads as 0.
        CompoundTag refund = custom.copyTag().getCompound(ITEM_KEY);
        return refund.hasUUID("Identity")
                ? new ItemRefund(refund.getUUID("Identity"),
                        Math.max(0L, refund.getLong("Credit")))
                : null;
    }

    private static AppliedFluxRefunds load(CompoundTag tag, HolderLookup.Provider registries) {
        AppliedFluxRefunds refunds = new AppliedFluxRefunds();
        // The list is read with a compound element type, so each element can be cast to
        // CompoundTag.
        for (Tag value : tag.getList("Pending", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) value;
            // Entries without an identity or with a non-positive credit are dropped.
            if (entry.hasUUID("Identity") && entry.getLong("Credit") > 0L) {
                refunds.pending.put(entry.getUUID("Identity"),
                        entry.getLong("Credit"));
            }
        }
        return refunds;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        // Entries are written in HashMap iteration order, which carries no meaning.
        pending.forEach((identity, amount) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Identity", identity);
            entry.putLong("Credit", amount);
            entries.add(entry);
        });
        tag.put("Pending", entries);
        return tag;
    }
}

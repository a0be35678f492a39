// Stand-in for AE2's StackWorldBehaviors: per key type, how AE2 reaches storage in the world; here
// external storage over a block's item and fluid handlers.
package appeng.parts.automation;

import appeng.api.behaviors.ExternalStorageStrategy;
import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public final class StackWorldBehaviors {
    private StackWorldBehaviors() {}

    /** The strategies for the block at pos, reached through its side. */
    public static Map<AEKeyType, ExternalStorageStrategy> createExternalStorageStrategies(ServerLevel level, BlockPos pos,
                                                                                        Direction side) {
        // Only item and fluid strategies are made here; AE2 also adds the strategies that other
        // mods register for their own key types, so keys of any other type find no strategy in
        // this map.
        Map<AEKeyType, ExternalStorageStrategy> strategies = new IdentityHashMap<>();
        // The extractableOnly argument is ignored, so getAvailableStacks lists every stack in the
        // handler; in AE2 a wrapper made with it set to true lists only the stacks that can be
        // extracted.
        strategies.put(AEKeyType.items(), (extractableOnly, callback) -> {
            IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, side);
            return handler == null ? null : new ItemStorage(handler, callback);
        });
        strategies.put(AEKeyType.fluids(), (extractableOnly, callback) -> {
            IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
            return handler == null ? null : new FluidStorage(handler, callback);
        });
        return strategies;
    }

    private record ItemStorage(IItemHandler handler, Runnable callback) implements MEStorage {
        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            if (!(what instanceof AEItemKey item) || amount <= 0) {
                return 0;
            }
            long inserted = 0;
            for (int slot = 0; slot < handler.getSlots() && inserted < amount; slot++) {
                int offered = (int) Math.min(Integer.MAX_VALUE, amount - inserted);
                ItemStack rest = handler.insertItem(slot, item.toStack(offered), mode == Actionable.SIMULATE);
                inserted += offered - rest.getCount();
            }
            if (inserted > 0 && mode == Actionable.MODULATE) {
                callback.run();
            }
            return inserted;
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            if (!(what instanceof AEItemKey item) || amount <= 0) {
                return 0;
            }
            long extracted = 0;
            for (int slot = 0; slot < handler.getSlots() && extracted < amount; slot++) {
                ItemStack held = handler.getStackInSlot(slot);
                if (!held.isEmpty() && item.equals(AEItemKey.of(held))) {
                    extracted += handler.extractItem(slot, (int) Math.min(Integer.MAX_VALUE, amount - extracted),
                            mode == Actionable.SIMULATE).getCount();
                }
            }
            if (extracted > 0 && mode == Actionable.MODULATE) {
                callback.run();
            }
            return extracted;
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack held = handler.getStackInSlot(slot);
                if (!held.isEmpty()) {
                    out.add(AEItemKey.of(held), held.getCount());
                }
            }
        }
    }

    private record FluidStorage(IFluidHandler handler, Runnable callback) implements MEStorage {
        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            if (!(what instanceof AEFluidKey fluid) || amount <= 0) {
                return 0;
            }
            int filled = handler.fill(fluid.toStack((int) Math.min(Integer.MAX_VALUE, amount)),
                    mode == Actionable.SIMULATE ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE);
            if (filled > 0 && mode == Actionable.MODULATE) {
                callback.run();
            }
            return Math.max(0, filled);
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            if (!(what instanceof AEFluidKey fluid) || amount <= 0) {
                return 0;
            }
            FluidStack drained = handler.drain(fluid.toStack((int) Math.min(Integer.MAX_VALUE, amount)),
                    mode == Actionable.SIMULATE ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE);
            if (!drained.isEmpty() && mode == Actionable.MODULATE) {
                callback.run();
            }
            return drained.getAmount();
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            for (int tank = 0; tank < handler.getTanks(); tank++) {
                FluidStack held = handler.getFluidInTank(tank);
                if (!held.isEmpty()) {
                    out.add(AEFluidKey.of(held), held.getAmount());
                }
            }
        }
    }
}

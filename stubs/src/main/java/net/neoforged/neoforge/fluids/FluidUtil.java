// Stand-in for NeoForge's FluidUtil: moves fluid between a held container item and a fluid handler.
// The containers here are buckets: an empty bucket takes one bucket (1000 mB) of a fluid that has a
// filled bucket, and a filled bucket gives its whole fluid.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

public final class FluidUtil {
    private static final int BUCKET_VOLUME = 1000;

    private FluidUtil() {}

    /**
     * Empties one of the held filled containers into the destination, which must take all of it.
     * When more than one is held, the emptied container has to fit into the inventory. A player in
     * creative keeps the held stack as it was. With doTransfer false nothing changes.
     */
    public static FluidActionResult tryEmptyContainerAndStow(ItemStack container, IFluidHandler destination,
            IItemHandler inventory, int maxAmount, Player player, boolean doTransfer) {
        Fluid held = heldFluid(container);
        if (held == null || maxAmount < BUCKET_VOLUME) return FluidActionResult.FAILURE;
        FluidStack contents = new FluidStack(held, BUCKET_VOLUME);
        if (destination.fill(contents, FluidAction.SIMULATE) != BUCKET_VOLUME) return FluidActionResult.FAILURE;
        return change(container, new ItemStack(Items.BUCKET), inventory, player, doTransfer,
                () -> destination.fill(contents, FluidAction.EXECUTE));
    }

    /**
     * Fills one of the held empty containers from the source, which must give a whole bucket of a
     * fluid that has a filled bucket. When more than one is held, the filled container has to fit
     * into the inventory. A player in creative keeps the held stack as it was. With doTransfer
     * false nothing changes.
     */
    public static FluidActionResult tryFillContainerAndStow(ItemStack container, IFluidHandler source,
            IItemHandler inventory, int maxAmount, Player player, boolean doTransfer) {
        if (container.isEmpty() || !container.is(Items.BUCKET) || maxAmount < BUCKET_VOLUME) return FluidActionResult.FAILURE;
        FluidStack offered = source.drain(BUCKET_VOLUME, FluidAction.SIMULATE);
        if (offered.getAmount() != BUCKET_VOLUME || offered.getFluid().getBucket() == Items.AIR) return FluidActionResult.FAILURE;
        return change(container, new ItemStack(offered.getFluid().getBucket()), inventory, player, doTransfer,
                () -> source.drain(offered, FluidAction.EXECUTE));
    }

    /** The fluid whose filled bucket the stack is, or null. */
    private static Fluid heldFluid(ItemStack container) {
        if (container.isEmpty()) return null;
        for (Fluid fluid : BuiltInRegistries.FLUID) {
            if (fluid != Fluids.EMPTY && container.is(fluid.getBucket())) return fluid;
        }
        return null;
    }

    private static FluidActionResult change(ItemStack container, ItemStack changed, IItemHandler inventory,
            Player player, boolean doTransfer, Runnable move) {
        if (player != null && player.getAbilities().instabuild) {
            if (doTransfer) move.run();
            return new FluidActionResult(container.copy());
        }
        if (container.getCount() == 1) {
            if (doTransfer) move.run();
            return new FluidActionResult(changed);
        }
        if (inventory == null || !ItemHandlerHelper.insertItemStacked(inventory, changed, true).isEmpty()) return FluidActionResult.FAILURE;
        if (doTransfer) {
            move.run();
            ItemHandlerHelper.insertItemStacked(inventory, changed, false);
        }
        return new FluidActionResult(container.copyWithCount(container.getCount() - 1));
    }
}

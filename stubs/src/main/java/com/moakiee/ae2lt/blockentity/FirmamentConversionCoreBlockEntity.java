// Stand-in for AE2LT's FirmamentConversionCoreBlockEntity: the starship's conversion core. Its one
// recipe turns four overload alloy, two firmament mixture and four netherite scrap (slots 0 to 2)
// into one firmament alloy ingot (slot 3) over 40 ticks, while canProcessHere allows it.
package com.moakiee.ae2lt.blockentity;

import com.moakiee.ae2lt.registry.ModBlocks;
import com.moakiee.ae2lt.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class FirmamentConversionCoreBlockEntity extends BlockEntity {
    public static final int PROCESS_TICKS = 40;
    private static final int OUTPUT_SLOT = 3;

    private final ItemStackHandler inventory = new ItemStackHandler(4) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    private int progress;

    public FirmamentConversionCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.FIRMAMENT_CONVERSION_CORE_ENTITY.get(), pos, state);
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    /** The inputs of the core's recipe, slot by slot. */
    private static List<ItemStack> recipeInputs() {
        return List.of(new ItemStack(ModItems.OVERLOAD_ALLOY.get(), 4), new ItemStack(ModItems.FIRMAMENT_MIXTURE.get(), 2),
                new ItemStack(Items.NETHERITE_SCRAP, 4));
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, FirmamentConversionCoreBlockEntity core) {
        List<ItemStack> inputs = recipeInputs();
        ItemStack result = new ItemStack(ModItems.FIRMAMENT_ALLOY_INGOT.get());
        boolean ready = core.canProcessHere() && core.inventory.insertItem(OUTPUT_SLOT, result, true).isEmpty();
        for (int slot = 0; ready && slot < inputs.size(); slot++) {
            ItemStack here = core.inventory.getStackInSlot(slot);
            ready = here.is(inputs.get(slot).getItem()) && here.getCount() >= inputs.get(slot).getCount();
        }
        if (!ready) {
            core.progress = 0;
            return;
        }
        if (++core.progress < PROCESS_TICKS) return;
        core.progress = 0;
        for (int slot = 0; slot < inputs.size(); slot++) {
            core.inventory.extractItem(slot, inputs.get(slot).getCount(), false);
        }
        core.inventory.insertItem(OUTPUT_SLOT, result, false);
    }

    /** The core runs only aboard a starship, and this world has none. */
    private boolean canProcessHere() {
        return false;
    }
}

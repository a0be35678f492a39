// Stand-in for Minecraft's ChestBlockEntity: the 27 item slots of a chest, a container of stacks
// of at most 64.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity implements Container {
    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);

    public ChestBlockEntity(BlockPos position, BlockState state) {
        super(BlockEntityType.CHEST, position, state);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // The stack is stored as given, with no cap at the 64 limit. Minecraft's chest trims the
        // count to the stack limit and marks the chest changed.
        items.set(slot, stack);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack here = items.get(slot);
        return here.isEmpty() ? ItemStack.EMPTY : here.split(amount);
    }

    @Override
    public int getMaxStackSize() {
        return 64;
    }
}

// Stand-in for AE2's DriveBlockEntity: a networked block with ten cell slots that mounts the storage
// of each cell it holds into its grid while powered.
package appeng.blockentity.storage;

import appeng.api.inventories.InternalInventory;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.core.definitions.AEBlockEntities;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Mounts every cell at a fixed priority of 0. AE2's drive has a priority that the player sets, and
 * it sends its cell states to clients for the status lights; this stub does neither.
 */
public class DriveBlockEntity extends AENetworkedBlockEntity {
    private final ItemStack[] cells = new ItemStack[10];
    private final InternalInventory inventory = new InternalInventory() {
        @Override
        public ItemStack getStackInSlot(int slot) {
            return cells[slot];
        }

        @Override
        public void setItemDirect(int slot, ItemStack stack) {
            cells[slot] = stack;
            saveChanges();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return StorageCells.getCellInventory(stack.copy(), () -> {}) != null;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack taken = amount > 0 ? cells[slot] : ItemStack.EMPTY;
            if (!simulate && !taken.isEmpty()) {
                setItemDirect(slot, ItemStack.EMPTY);
            }
            return taken;
        }
    };

    public DriveBlockEntity(BlockPos pos, BlockState state) {
        super(AEBlockEntities.DRIVE.get(), pos, state);
        Arrays.fill(cells, ItemStack.EMPTY);
        // An unpowered drive mounts none of its cells.
        getMainNode().addService(IStorageProvider.class, mounts -> {
            if (!getMainNode().isActive()) {
                return;
            }
            for (ItemStack cell : cells) {
                StorageCell storage = StorageCells.getCellInventory(cell, this::saveChanges);
                if (storage != null) {
                    mounts.mount(storage, 0);
                }
            }
        });
    }

    public InternalInventory getInternalInventory() {
        return inventory;
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag list = new ListTag();
        for (ItemStack cell : cells) {
            list.add(cell.isEmpty() ? new CompoundTag() : cell.save(registries));
        }
        tag.put("cells", list);
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        ListTag list = tag.getList("cells", Tag.TAG_COMPOUND);
        for (int slot = 0; slot < cells.length; slot++) {
            cells[slot] = slot < list.size() ? ItemStack.parseOptional(registries, list.getCompound(slot)) : ItemStack.EMPTY;
        }
    }
}

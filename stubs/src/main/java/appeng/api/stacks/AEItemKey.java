// Stand-in for AE2's AEItemKey: an item together with its components, without a count; damaged
// variants of one item match each other fuzzily.
package appeng.api.stacks;

import appeng.api.config.FuzzyMode;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class AEItemKey extends AEKey {
    static final AEKeyType TYPE = new AEKeyType(ResourceLocation.fromNamespaceAndPath("ae2", "i"), 8, 1) {
        @Override
        public AEKey loadKey(HolderLookup.Provider registries, CompoundTag tag) {
            return ItemStack.parse(registries, tag.getCompound("stack")).map(AEItemKey::of).orElse(null);
        }
    };

    /** A one-item copy; never handed out, so it cannot change. */
    private final ItemStack stack;

    private AEItemKey(ItemStack stack) {
        this.stack = stack;
    }

    public static AEItemKey of(ItemLike item) {
        return of(new ItemStack(item));
    }

    /** Null for an empty stack. */
    public static AEItemKey of(ItemStack stack) {
        return stack.isEmpty() ? null : new AEItemKey(stack.copyWithCount(1));
    }

    public Item getItem() {
        return stack.getItem();
    }

    public ItemStack toStack() {
        return toStack(1);
    }

    public ItemStack toStack(int count) {
        return stack.copyWithCount(count);
    }

    public int getMaxStackSize() {
        return stack.getMaxStackSize();
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    protected void writeFields(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("stack", stack.save(registries));
    }

    @Override
    public boolean supportsFuzzyRangeSearch() {
        return stack.isDamageableItem();
    }

    /**
     * Same item, and (unless the mode ignores damage) both on the same side of the mode's split
     * between used and fresh.
     */
    @Override
    public boolean fuzzyEquals(AEKey other, FuzzyMode mode) {
        if (!(other instanceof AEItemKey key) || key.getItem() != getItem()) {
            return false;
        }
        if (!supportsFuzzyRangeSearch() || mode == FuzzyMode.IGNORE_ALL) {
            return supportsFuzzyRangeSearch() || equals(other);
        }
        int breakPoint = mode.calculateBreakPoint(stack.getMaxDamage());
        return stack.getDamageValue() <= breakPoint == key.stack.getDamageValue() <= breakPoint;
    }

    @Override
    public Component getDisplayName() {
        return stack.getHoverName();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AEItemKey key && ItemStack.isSameItemSameComponents(stack, key.stack);
    }

    @Override
    public int hashCode() {
        return stack.getItem().hashCode();
    }

    @Override
    public String toString() {
        return "AEItemKey[" + stack + "]";
    }
}

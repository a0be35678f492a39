// Stand-in for AE2's InteractionUtil: whether a held item works as a wrench (the common wrench
// item tag).
package appeng.util;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class InteractionUtil {
    private static final TagKey<Item> WRENCHES =
            TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "tools/wrench"));

    private InteractionUtil() {}

    public static boolean canWrenchDisassemble(ItemStack stack) {
        return stack.is(WRENCHES);
    }

    public static boolean canWrenchRotate(ItemStack stack) {
        return stack.is(WRENCHES);
    }
}

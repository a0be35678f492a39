/*
 * Places the block registered as ae2lt:firmament_conversion_core in the test level, fills input
 * slots 0 to 2, and drives its serverTick directly 41 times, one more than the 40-tick recipe the
 * assertion message names. It then sums firmament alloy ingots across every slot from 3 up and
 * requires exactly one, with all three input slots empty afterwards.
 */
package dev.miveza.gametest;

import com.moakiee.ae2lt.blockentity.FirmamentConversionCoreBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class FirmamentRecoveryGameTests {
    @GameTest(template = "empty")
    public static void placedOverworldCoreProcessesOriginalRecipeWithoutStarship(GameTestHelper helper) {
        var pos = helper.absolutePos(new BlockPos(3, 1, 3));
        var block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("ae2lt:firmament_conversion_core"));
        helper.getLevel().setBlockAndUpdate(pos, block.defaultBlockState());
        // The cast throws if the placed block creates a different block entity, so a wrong block
        // id fails the test here.
        var core = (FirmamentConversionCoreBlockEntity) helper.getLevel().getBlockEntity(pos);
        core.getInventory().setStackInSlot(0, stack("ae2lt:overload_alloy", 4));
        core.getInventory().setStackInSlot(1, stack("ae2lt:firmament_mixture", 2));
        core.getInventory().setStackInSlot(2, stack("minecraft:netherite_scrap", 4));
        for (int i = 0; i < 41; i++) {
            FirmamentConversionCoreBlockEntity.serverTick(helper.getLevel(), pos,
                    block.defaultBlockState(), core);
        }
        int output = 0;
        for (int i = 3; i < core.getInventory().getSlots(); i++) {
            // Only the item is compared, so matching stacks in any output slot count regardless of
            // their components.
            if (core.getInventory().getStackInSlot(i).is(stack("ae2lt:firmament_alloy_ingot", 1).getItem())) {
                output += core.getInventory().getStackInSlot(i).getCount();
            }
        }
        helper.assertTrue(output == 1,
                "a recovered core placed outside a starship in the overworld completes the native 40-tick recipe");
        for (int i = 0; i < 3; i++) {
            helper.assertTrue(core.getInventory().getStackInSlot(i).isEmpty(),
                    "native materials consumed exactly once");
        }
        helper.succeed();
    }

    /**
     * The id is looked up in the item registry at call time, so the mod providing these items must
     * be loaded.
     */
    private static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), count);
    }
}

/*
 * Game test that walks three retired workstation part names and asserts that none of them is still
 * registered as an item or block, and that no loaded recipe path starts with that name followed by
 * _to_.
 */
package dev.miveza.gametest;

import dev.miveza.ModContent;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Checks that the retired high-energy workstation parts and their recovery recipes are gone. */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class RetiredWorkstationPartsGameTests {
    @GameTest(template = "laser_empty")
    public static void removedWorkstationPartsHaveNoItemOrBlockRegistryEntry(GameTestHelper h) {
        for (String name : new String[] {
                "high_energy_workstation_frame",
                "high_energy_workstation_glass",
                "high_energy_workstation_receiver"
        }) {
            ResourceLocation id = ModContent.id(name);
            h.assertTrue(!BuiltInRegistries.ITEM.containsKey(id), "removed item is absent: " + id);
            h.assertTrue(!BuiltInRegistries.BLOCK.containsKey(id), "removed block is absent: " + id);
            // Recipes are matched by path prefix alone, so a recipe in any namespace whose path
            // begins with a retired name plus _to_ fails the test.
            h.assertTrue(h.getLevel().getRecipeManager().getRecipes().stream()
                    .noneMatch(recipe -> recipe.id().getPath().startsWith(name + "_to_")),
                    "removed recovery recipe is absent: " + id);
        }
        h.succeed();
    }

}

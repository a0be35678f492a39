// Stand-in for Minecraft's Bootstrap: makes the game's own registry content before any mod loads.
package net.minecraft.server;

import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluids;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {}

    public static void bootStrap() {
        if (done) return;
        done = true;
        // This only loads these classes, unlike Minecraft, which also freezes registries and
        // registers dispenser behaviours.
        Fluids.EMPTY.getClass();
        Blocks.AIR.getClass();
        Items.AIR.getClass();
        BlockEntityType.CHEST.getClass();
        RecipeType.CRAFTING.getClass();
        RecipeSerializer.SHAPED_RECIPE.getClass();
        Enchantments.FORTUNE.getClass();
    }
}

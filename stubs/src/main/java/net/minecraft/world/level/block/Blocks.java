// Stand-in for Minecraft's Blocks: the game's own blocks that the mod names.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air().noCollission().replaceable().noLootTable()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    /**
     * Water here is a plain Block that only reports a water fluid state. In Minecraft it is a
     * liquid block with a fluid level property.
     */
    public static final Block WATER = register("water", new Block(BlockBehaviour.Properties.of().strength(100.0F).noCollission().replaceable().noLootTable()) {
        @Override
        protected FluidState getFluidState(BlockState state) {
            return Fluids.WATER.defaultFluidState();
        }
    });
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block SHORT_GRASS = register("short_grass", new Block(BlockBehaviour.Properties.of().noCollission().replaceable()));
    public static final Block PINK_GLAZED_TERRACOTTA = register("pink_glazed_terracotta", new Block(BlockBehaviour.Properties.of().strength(1.4F)));
    /**
     * Glazed terracotta has no facing property in this stub, so it has a single state. In
     * Minecraft it can be placed in four orientations.
     */
    public static final Block LIME_GLAZED_TERRACOTTA = register("lime_glazed_terracotta", new Block(BlockBehaviour.Properties.of().strength(1.4F)));
    public static final Block NETHERITE_BLOCK = register("netherite_block", new Block(BlockBehaviour.Properties.of().strength(50.0F, 1200.0F)));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of().strength(2.5F)));
    /** The natural ores a primordial chamber gives. */
    public static final Block IRON_ORE = register("iron_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F)));
    /**
     * The strength is 3.0 here, the same as iron ore. Minecraft gives deepslate ores a hardness of
     * 4.5.
     */
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F)));
    public static final Block COPPER_ORE = register("copper_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F)));
    public static final Block GOLD_ORE = register("gold_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F)));
    public static final Block COAL_ORE = register("coal_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F)));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F)));
    public static final Block EMERALD_ORE = register("emerald_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F)));
    public static final Block REDSTONE_ORE = register("redstone_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F)));
    public static final Block LAPIS_ORE = register("lapis_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F)));
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", new Block(BlockBehaviour.Properties.of().strength(3.0F, 3.0F)));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(BlockBehaviour.Properties.of().strength(30.0F, 1200.0F)));

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}

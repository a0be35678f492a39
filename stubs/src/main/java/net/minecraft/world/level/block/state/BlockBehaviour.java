// Stand-in for Minecraft's BlockBehaviour: what a block does in the world, and its properties.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    protected boolean skipRendering(BlockState state, BlockState neighbor, Direction direction) {
        return false;
    }

    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos position) {
        // Here only canOcclude decides the value, giving 15 or 0. Minecraft gives 15 only to
        // blocks with a solid render shape. Other blocks get 0 or 1, depending on whether skylight
        // passes down through them.
        return properties.canOcclude ? 15 : 0;
    }

    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos position) {
        return !properties.canOcclude;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected void onRemove(BlockState state, Level level, BlockPos position, BlockState replacement, boolean moved) {
        if (state.hasBlockEntity() && !state.is(replacement.getBlock())) level.removeBlockEntity(position);
    }

    protected void onPlace(BlockState state, Level level, BlockPos position, BlockState old, boolean moved) {}

    /** The fluid standing in the block: none, but in a fluid's own block. */
    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos position, Block neighbor, BlockPos neighborPosition, boolean moved) {}

    protected void tick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {}

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return properties.hasCollision ? getShape(state, level, position, context) : Shapes.empty();
    }

    /** The block's loot table (blocks/<its id>) when the data has one, else the block's own item. */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        if (properties.noDrops) return List.of();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        LootTable table = LootTable.read(params.getLevel().getServer().getResourceManager(),
                ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "blocks/" + id.getPath()));
        if (table != null) return table.getRandomItems(params);
        // With no loot table, the block drops one of its own item. In Minecraft, a block whose
        // loot table is missing drops nothing.
        return state.getBlock().asItem() == net.minecraft.world.item.Items.AIR ? List.of() : List.of(new ItemStack(state.getBlock()));
    }

    // The settings a block is built with.
    public static class Properties {
        public float destroyTime;
        public float explosionResistance;
        public boolean hasCollision = true;
        public boolean canOcclude = true;
        public boolean isAir;
        public boolean replaceable;
        public boolean noDrops;
        public SoundType soundType = SoundType.STONE;
        public ToIntFunction<BlockState> lightEmission = state -> 0;

        public static Properties of() {
            return new Properties();
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties noOcclusion() {
            canOcclude = false;
            return this;
        }

        public Properties noCollission() {
            hasCollision = false;
            canOcclude = false;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties noLootTable() {
            noDrops = true;
            return this;
        }

        public Properties air() {
            isAir = true;
            return this;
        }

        public Properties replaceable() {
            replaceable = true;
            return this;
        }
    }
}

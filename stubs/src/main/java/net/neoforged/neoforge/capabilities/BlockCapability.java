// Stand-in for NeoForge's BlockCapability: a kind of handler that blocks expose, looked up through
// the providers registered for each block (a block entity type's provider is registered for each
// block it is valid on).
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Map<Block, List<IBlockCapabilityProvider<T, C>>> providers = new HashMap<>();

    private BlockCapability(ResourceLocation name) {
        this.name = name;
    }

    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> type) {
        return new BlockCapability<>(name);
    }

    public static <T> BlockCapability<T, Void> createVoid(ResourceLocation name, Class<T> type) {
        return new BlockCapability<>(name);
    }

    public ResourceLocation name() {
        return name;
    }

    @SuppressWarnings("unchecked")
    <B extends BlockEntity> void register(BlockEntityType<B> entityType, ICapabilityProvider<? super B, C, T> provider) {
        for (Block block : entityType.getValidBlocks()) {
            providers.computeIfAbsent(block, ignored -> new ArrayList<>()).add((level, pos, state, entity, context) ->
                    entity != null && entity.getType() == entityType ? provider.getCapability((B) entity, context) : null);
        }
    }

    /** The first capability that a provider of the block at pos gives, or null. */
    public T getCapability(Level level, BlockPos pos, C context) {
        BlockState state = level.getBlockState(pos);
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity != null && entity.isRemoved()) entity = null;
        for (IBlockCapabilityProvider<T, C> provider : providers.getOrDefault(state.getBlock(), List.of())) {
            T found = provider.getCapability(level, pos, state, entity, context);
            if (found != null) return found;
        }
        return null;
    }
}
